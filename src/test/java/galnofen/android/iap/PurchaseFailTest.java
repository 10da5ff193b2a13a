/*
 * Runs five purchases that do not complete and checks that each reports exactly one outcome, one
 * event and no leftover record. coins_10 is canceled, gold_1 has no store SKU, and the empty SKU
 * fails with an empty txId. A gems_5 receipt fails verification at init(), and coins_10 fails with
 * the server down. Only the last logs srvError.
 */
package galnofen.android.iap;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class PurchaseFailTest extends IapTestBase
{
    private void purchase(String appSku) throws InterruptedException
    {
        int before = outcomes.size();
        Iap.requestPurchase(appSku, activity);
        // Waits for a new outcome and an empty store, so each purchase starts with no leftover
        // record.
        await(() -> outcomes.size() > before && iap.getIapStore().getAll().isEmpty());
    }

    @Test
    public void eachPurchaseThatDoesNotCompleteIsReportedOnce() throws Exception
    {
        purchase("coins_10");
        purchase("gold_1");
        purchase("");

        // A receipt that the store did not issue for this transaction, found at the next start.
        String txId = beginTx("gems_5");
        iap.getIapStore().save(new IapTransaction(txId, "gems_5", "stub.gems_5",
                IapTransaction.TransactionState.PendingVerify, "stub", "{\"txId\":\"tx1\",\"sku\":\"stub.gems_5\"}",
                IapTransaction.SDK_ERROR.NO_ERROR));
        iap.init();
        // init() resumes the PendingVerify record, which must yield the fourth outcome and leave
        // the store empty.
        await(() -> outcomes.size() == 4 && iap.getIapStore().getAll().isEmpty());

        server.stop();
        purchase("coins_10");

        // Leaves time for any late duplicate callback to arrive before the list is compared.
        Thread.sleep(200);
        assertEquals(List.of("cancel coins_10", "fail gold_1: no appStore sku",
                "fail : failed to connect to galnofen server to init transaction", "fail gems_5: verification failed",
                "fail coins_10: failed to connect to galnofen server to init transaction"), outcomes);
        assertEquals(List.of("purchaseCanceled {txId=tx1, sku=coins_10}"), events("purchaseCanceled"));
        assertEquals(List.of("purchaseFailed {txId=tx2, sku=gold_1}", "purchaseFailed {txId=, sku=}",
                "purchaseFailed {txId=tx3, sku=gems_5}", "purchaseFailed {txId=, sku=coins_10}"), events("purchaseFailed"));
        // Only the server that did not answer counts as a server error, not its 400 or 403.
        assertEquals(List.of("srvError {txId=, sku=coins_10, error=java.net.ConnectException}"), events("srvError"));
    }
}
