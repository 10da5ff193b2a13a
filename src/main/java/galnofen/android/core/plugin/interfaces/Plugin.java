/*
 * PluginManager calls init() once per plugin, after every listed plugin exists.
 */
package galnofen.android.core.plugin.interfaces;

/**
 * A module listed under "plugins" in galnofen.json.
 */
public interface Plugin
{
    String getName();

    void init();
}
