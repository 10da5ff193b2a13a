/*
 * Tests BaseIapPlugin in two forms: the plugin booted under "stubiap", and an anonymous subclass
 * whose isIapAvailable() is false. The test class is its own IapPluginListener. reported records
 * the SDK_ERROR name for a failure, and "success" or "canceled" for the other reports. request()
 * always starts a transaction in Init with appStore "stub" and NO_ERROR, so the states and errors
 * asserted here come from the plugin.
 */
package galnofen.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.core.Galnofen;
import galnofen.android.core.exception.GalnofenException;

import org.junit.Test;

public class BaseIapPluginTest extends IapTestBase implements IapPluginListener
{
    private final List<String> reported = new ArrayList<String>();

    public void onIapSuccess(IapRequest iapRequest)
    {
        reported.add("success");
    }

    public void onIapFailed(IapRequest iapRequest, GalnofenException exception)
    {
        // The error name is read from the transaction, so the plugin must set it on the
        // transaction before reporting the failure.
        reported.add(iapRequest.getIapTransaction().getSdkError().name());
    }

    public void onIapCanceled(IapRequest iapRequest)
    {
        reported.add("canceled");
    }

    private IapRequest request(String txId, String appSku, String appStoreSku)
    {
        return new IapRequest(new IapTransaction(txId, appSku, appStoreSku, IapTransaction.TransactionState.Init,
                "stub", "", IapTransaction.SDK_ERROR.NO_ERROR), this, iap, activity);
    }

    @Test
    public void storeSkuComesFromTheTransactionElseTheEnvarsMapping()
    {
        BaseIapPlugin plugin = (BaseIapPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("stubiap");

        // An empty store SKU falls back to the envars mapping: coins_10 becomes stub.coins_10.
        assertEquals("stub.coins_10", plugin.getAppStoreSku(request("a", "coins_10", "")));
        // A store SKU already on the transaction is kept, even when the mapping names another.
        assertEquals("other.coins_10", plugin.getAppStoreSku(request("b", "coins_10", "other.coins_10")));
        assertTrue(plugin.hasSku("gems_5"));
        assertFalse(plugin.hasSku("gold_1"));
    }

    @Test
    public void prepareIapSavesTheCheckoutOrReportsWhyNot()
    {
        BaseIapPlugin plugin = (BaseIapPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("stubiap");
        BaseIapPlugin unavailable = new BaseIapPlugin()
        {
            public void requestPurchase(IapRequest iapRequest)
            {
            }

            public boolean isIapAvailable()
            {
                return false;
            }
        };

        // A null store SKU also falls back to the mapping, and a prepare that succeeds reports
        // nothing.
        assertTrue(plugin.prepareIap(request("ready", "coins_10", null)));
        assertFalse(plugin.prepareIap(request("unmapped", "gold_1", null)));
        assertFalse(unavailable.prepareIap(request("closed", "gems_5", "stub.gems_5")));

        // Only the two refusals report, in call order: gold_1 has no mapping, and the anonymous
        // plugin is not available.
        assertEquals(List.of("MISSING_SKU", "IAP_NOT_AVAILABLE"), reported);
        // The prepared transaction is stored with its store SKU filled in and moved to Checkout.
        IapTransaction ready = iap.getIapStore().get("ready");
        assertEquals("stub.coins_10", ready.getAppStoreSku());
        assertEquals(IapTransaction.TransactionState.Checkout, ready.getTransactionState());
        assertNull(iap.getIapStore().get("unmapped"));
        // The unavailable plugin's transaction is stored but left in Init.
        assertEquals(IapTransaction.TransactionState.Init, iap.getIapStore().get("closed").getTransactionState());

        // In-flight requests come back from the store by store and state.
        plugin.loadIapRequests("stub", IapTransaction.TransactionState.Checkout);
        // Only records with store "stub" in state Checkout become requests, so "closed", still in
        // Init, is not loaded.
        assertNotNull(plugin.getIapRequest("ready"));
        assertNull(plugin.getIapRequest("closed"));
    }

    @Test
    public void packageIsAvailableOnlyWhenInstalled()
    {
        BaseIapPlugin plugin = (BaseIapPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("stubiap");

        // Under Robolectric the activity's own package counts as installed, while an unknown
        // package name does not.
        assertTrue(plugin.isPackageAvailable(activity.getPackageName()));
        assertFalse(plugin.isPackageAvailable("no.such.store"));
    }
}
