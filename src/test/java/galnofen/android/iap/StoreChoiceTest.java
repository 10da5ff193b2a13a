/*
 * Checks the order in which the IAP layer picks a transaction's store: the name the transaction
 * already carries, else the store of the only loaded store plugin, else the header's app.appStore,
 * else failure. Each step removes the previous source from shared plugin or config state, so the
 * steps must run in this order.
 */
package galnofen.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import galnofen.android.core.Galnofen;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.services.Store;

import org.json.JSONObject;
import org.junit.Test;

public class StoreChoiceTest extends IapTestBase
{
    private static IapTransaction transaction(String appStore)
    {
        // Builds a fresh Init transaction for coins_10 with the given store name; null and the
        // empty string both count as unnamed below.
        return new IapTransaction("tx", "coins_10", null, IapTransaction.TransactionState.Init, appStore, "",
                IapTransaction.SDK_ERROR.NO_ERROR);
    }

    @Test
    public void storeIsTheServersElseTheSinglePluginsElseTheHeadersElseThePurchaseFails() throws Exception
    {
        PluginManager pluginManager = Galnofen.INSTANCE.getPluginManager();
        IapPlugin stubiap = (IapPlugin) pluginManager.getPlugin("stubiap");

        IapTransaction named = transaction("google");
        // A named store is kept even though no plugin for it is loaded, so no plugin comes back.
        assertNull(iap.getIapPlugin(named));
        assertEquals("google", named.getAppStore());

        IapTransaction unnamed = transaction(null);
        // With stubiap the only plugin loaded, it is returned and its store "stub" is written onto
        // the transaction.
        assertSame(stubiap, iap.getIapPlugin(unnamed));
        assertEquals("stub", unnamed.getAppStore());

        // No store plugin at all: the header's app.appStore.
        Field plugins = PluginManager.class.getDeclaredField("plugins");
        // Empties the manager's private plugin map in place, so every later step sees no plugins.
        plugins.setAccessible(true);
        ((Map<?, ?>) plugins.get(pluginManager)).clear();
        IapTransaction fromHeader = transaction("");
        assertNull(iap.getIapPlugin(fromHeader));
        assertEquals("stub", fromHeader.getAppStore());

        // Nor any app.appStore: the server names none either, and the purchase fails.
        pluginManager.getPluginContext().getGalnofenContext().getConfig().remove("app");
        IapTransaction none = transaction(null);
        try
        {
            iap.getIapPlugin(none);
            fail();
        }
        catch (GalnofenException e)
        {
            // The error is recorded on the transaction as well as thrown.
            assertEquals(IapTransaction.SDK_ERROR.MISSING_APPSTORE, none.getSdkError());
        }

        Iap.requestPurchase("coins_10", activity);
        await(() -> !outcomes.isEmpty());
        assertEquals(List.of("fail coins_10: failed to get Iap plugin"), outcomes);
        // Kept without a store, so read raw.
        Store store = Galnofen.INSTANCE.getStore();
        JSONObject record = new JSONObject((String) store.get("tx1", iap.getIapStore()));
        assertEquals("PendingFail", record.getString("transactionState"));
        assertEquals("MISSING_APPSTORE", record.getString("sdkError"));
    }
}
