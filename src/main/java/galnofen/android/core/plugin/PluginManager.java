/*
 * Filled once by load() during boot. Afterwards getPlugin finds a plugin by its galnofen.json
 * name, and getPlugins filters by class or interface. Both keep the order in which keys() gave the
 * names.
 */
package galnofen.android.core.plugin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import galnofen.android.core.plugin.interfaces.Plugin;

import org.json.JSONObject;

/**
 * Creates the plugins that galnofen.json lists and finds them by name or type.
 */
public class PluginManager
{
    private PluginContext pluginContext;
    /**
     * LinkedHashMap keeps insertion order, so getPlugins lists plugins in the order they were
     * loaded.
     */
    private LinkedHashMap<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();

    public PluginManager(PluginContext pluginContext)
    {
        this.pluginContext = pluginContext;
    }

    /**
     * Settings are name -> {"class": "...", "envars": {...}}. Every plugin is created and handed its
     * name, envars and the plugin context before the first init() runs.
     */
    public void load(JSONObject pluginSettings) throws Exception
    {
        Iterator<String> names = pluginSettings.keys();
        while (names.hasNext())
        {
            String name = names.next();
            JSONObject settings = pluginSettings.getJSONObject(name);
            // The class must extend BasePlugin, or a ClassCastException is thrown. Any failure
            // here ends load(), and boot() wraps it.
            BasePlugin plugin = (BasePlugin) Class.forName(settings.getString("class")).getDeclaredConstructor()
                    .newInstance();
            // envars is null when the entry has none.
            plugin.attach(name, settings.optJSONObject("envars"), pluginContext);
            plugins.put(name, plugin);
        }

        // A second loop, so that every plugin exists and is attached before any init() runs; an
        // init() can then find any other plugin by name. An exception from one init() stops the
        // ones after it.
        for (Plugin plugin : plugins.values())
        {
            plugin.init();
        }
    }

    public Plugin getPlugin(String name)
    {
        return plugins.get(name);
    }

    public <T> LinkedList<T> getPlugins(Class<T> type)
    {
        // Always a new list; it is empty when no plugin matches. BootTest, for example, takes
        // getPlugins(IapPlugin.class).getFirst().
        LinkedList<T> found = new LinkedList<T>();
        for (Plugin plugin : plugins.values())
        {
            if (type.isInstance(plugin))
            {
                found.add(type.cast(plugin));
            }
        }
        return found;
    }

    public PluginContext getPluginContext()
    {
        return pluginContext;
    }
}
