/*
 * boot() builds one PluginContext and the same object goes to every plugin, so all plugins share
 * one GalnofenContext.
 */
package galnofen.android.core.plugin;

import galnofen.android.core.GalnofenContext;

/**
 * What the plugin manager hands to every plugin.
 */
public class PluginContext
{
    private GalnofenContext galnofenContext;

    public PluginContext(GalnofenContext galnofenContext)
    {
        this.galnofenContext = galnofenContext;
    }

    public GalnofenContext getGalnofenContext()
    {
        return galnofenContext;
    }
}
