/*
 * PluginManager creates a subclass through its no-argument constructor and only then calls
 * attach(). Until attach() has run, the getters return null and getGalnofenContext() throws
 * NullPointerException.
 */
package galnofen.android.core.plugin;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.plugin.interfaces.Plugin;

import org.json.JSONObject;

/**
 * Base for plugins: keeps the name, envars and plugin context handed over by the plugin manager.
 */
public abstract class BasePlugin implements Plugin
{
    private String name;
    private JSONObject envars;
    private PluginContext pluginContext;

    /**
     * Package-private, so only code in this package, such as PluginManager, can set these values.
     */
    void attach(String name, JSONObject envars, PluginContext pluginContext)
    {
        this.name = name;
        this.envars = envars;
        this.pluginContext = pluginContext;
    }

    public String getName()
    {
        return name;
    }

    public JSONObject getEnvars()
    {
        return envars;
    }

    public GalnofenContext getGalnofenContext()
    {
        return pluginContext.getGalnofenContext();
    }
}
