/*
 * Checks that Iap.getInstance boots Galnofen from galnofen.json. The plugin listed as "stubiap"
 * must be a StubIapPlugin, be the first IapPlugin found by type and map gems_5 to stub.gems_5 from
 * its envars. The IapStore must start empty.
 */
package galnofen.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import galnofen.android.core.Galnofen;
import galnofen.android.core.plugin.interfaces.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubIapPlugin;

@RunWith(RobolectricTestRunner.class)
public class BootTest
{
    @Test
    public void getInstanceBootsFromSettingsAndCreatesTheListedPlugin()
    {
        Iap iap = Iap.getInstance(RuntimeEnvironment.getApplication());

        Plugin plugin = Galnofen.INSTANCE.getPluginManager().getPlugin("stubiap");
        assertTrue(plugin instanceof StubIapPlugin);
        assertEquals("stubiap", plugin.getName());
        assertEquals("stub.gems_5", ((StubIapPlugin) plugin).getAppStoreSku("gems_5"));
        assertEquals(plugin, Galnofen.INSTANCE.getPluginManager().getPlugins(IapPlugin.class).getFirst());
        assertTrue(iap.getIapStore().getAll().isEmpty());
    }
}
