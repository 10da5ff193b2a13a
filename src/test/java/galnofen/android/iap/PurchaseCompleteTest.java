/*
 * With the stub plugin set to pay, one request for coins_10 must end in exactly one complete
 * callback and an empty IapStore. It must also log one purchaseRequested event and one
 * purchaseCompleted event, the latter under the first server transaction id, tx1.
 */
package galnofen.android.iap;

import static org.junit.Assert.assertEquals;

import java.util.List;

import galnofen.android.core.Galnofen;

import org.junit.Test;

import stub.StubIapPlugin;

public class PurchaseCompleteTest extends IapTestBase
{
    @Test
    public void paidPurchaseIsVerifiedCompletedAndItsRecordRemoved() throws Exception
    {
        ((StubIapPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin("stubiap")).setPaid(true);

        Iap.requestPurchase("coins_10", activity);

        // The store check matters as well as the callback, because the record is removed as part
        // of completing.
        await(() -> !outcomes.isEmpty() && iap.getIapStore().getAll().isEmpty());
        assertEquals(List.of("complete coins_10"), outcomes);
        assertEquals(List.of("purchaseRequested {appSku=coins_10}"), events("purchaseRequested"));
        assertEquals(List.of("purchaseCompleted {txId=tx1, sku=coins_10}"), events("purchaseCompleted"));
    }
}
