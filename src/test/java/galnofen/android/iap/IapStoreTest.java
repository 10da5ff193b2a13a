/*
 * Tests IapStore over a real Store. Some entries are written straight through Store with the
 * IapStore as owner, so they land in the preferences file that IapStore reads. Saved transactions
 * must come back unchanged, including the store and the error. The three hand-written entries, one
 * not JSON and two whose fields differ from what save writes, must be skipped.
 */
package galnofen.android.iap;

import static org.junit.Assert.assertEquals;

import java.util.List;

import galnofen.android.core.services.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IapStoreTest
{
    private final Store store = new Store(RuntimeEnvironment.getApplication());
    /**
     * Being the Store owner, this IapStore instance names the preferences file that both direct
     * writes and IapStore calls use.
     */
    private final IapStore iapStore = new IapStore(store);

    private IapTransaction save(String txId, IapTransaction.TransactionState state, String appStore)
    {
        // The null store SKU and MISSING_SKU check that a null value and an error round-trip
        // through storage.
        IapTransaction iapTransaction = new IapTransaction(txId, "coins_10", null, state, appStore,
                "{\"receipt\":1}", IapTransaction.SDK_ERROR.MISSING_SKU);
        iapStore.save(iapTransaction);
        return iapTransaction;
    }

    @Test
    public void transactionsComeBackAsSavedAndUnreadableEntriesAreSkipped()
    {
        save("tx1", IapTransaction.TransactionState.PendingVerify, "stub");
        store.save("tx2", "not json", iapStore);
        store.save("tx3", "{\"transactionState\":\"Init\",\"appSku\":\"a\",\"purchaseResponse\":\"\","
                + "\"sdkError\":\"NO_ERROR\"}", iapStore);
        store.save("tx4", "{\"appStore\":\"stub\",\"transactionState\":\"Lost\",\"appSku\":\"a\","
                + "\"purchaseResponse\":\"\",\"sdkError\":\"NO_ERROR\"}", iapStore);

        List<IapTransaction> all = iapStore.getAll();
        assertEquals(1, all.size());
        // Each label follows three spaces, and a null store SKU prints as "null".
        assertEquals("   TransactionId: tx1   AppSku: coins_10   AppStoreSku: null   TransactionState: PendingVerify"
                + "   SdkError: MISSING_SKU   PurchaseResponse: {\"receipt\":1}", all.get(0).toString());
        assertEquals("stub", all.get(0).getAppStore());

        // Only tx1 is removed; the three unreadable entries stay, so three keys remain.
        iapStore.remove(all.get(0));
        assertEquals(3, store.getKeys(iapStore).size());
    }

    @Test
    public void transactionsAreFoundByStoreAndState()
    {
        save("tx1", IapTransaction.TransactionState.Checkout, "stub");
        save("tx2", IapTransaction.TransactionState.Checkout, "google");
        save("tx3", IapTransaction.TransactionState.Init, "stub");

        // Both filters must match: tx2 has the wrong store and tx3 the wrong state.
        List<IapTransaction> found = iapStore.getTransactions("stub", IapTransaction.TransactionState.Checkout);
        assertEquals(1, found.size());
        assertEquals("tx1", found.get(0).getTransactionId());
    }
}
