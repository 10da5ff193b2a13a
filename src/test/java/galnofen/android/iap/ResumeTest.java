/*
 * Checks what iap.init() does with records left in the IapStore. In the first test the stub
 * records in Init and Checkout are ended without a callback, and the Checkout record for "google"
 * is kept. The stub PendingVerify record with a matching receipt completes. In the second, a
 * PendingCancel record survives a refused connection and a 503, and is dropped once the server
 * answers 404 for an id it does not know.
 */
package galnofen.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;

import stub.StubServer;

public class ResumeTest extends IapTestBase
{
    private IapTransaction save(String txId, IapTransaction.TransactionState state, String appStore,
            String purchaseResponse)
    {
        // Every saved record uses the SKU pair gems_5 and stub.gems_5, matching the plugin's
        // mapping.
        IapTransaction iapTransaction = new IapTransaction(txId, "gems_5", "stub.gems_5", state, appStore,
                purchaseResponse, IapTransaction.SDK_ERROR.NO_ERROR);
        iap.getIapStore().save(iapTransaction);
        return iapTransaction;
    }

    @Test
    public void pendingTransactionsAreEndedOrVerifiedAtTheNextStart() throws Exception
    {
        save(beginTx("gems_5"), IapTransaction.TransactionState.Init, "stub", "");
        save(beginTx("gems_5"), IapTransaction.TransactionState.Checkout, "stub", "");
        String google = save(beginTx("gems_5"), IapTransaction.TransactionState.Checkout, "google", "")
                .getTransactionId();
        String paid = beginTx("gems_5");
        save(paid, IapTransaction.TransactionState.PendingVerify, "stub",
                "{\"txId\":\"" + paid + "\",\"sku\":\"stub.gems_5\"}");

        iap.init();

        // Waits until one outcome exists and only one record remains, the one that init() leaves
        // alone.
        await(() -> !outcomes.isEmpty() && iap.getIapStore().getAll().size() == 1);
        assertEquals(List.of("complete gems_5"), outcomes);
        IapTransaction kept = iap.getIapStore().getAll().get(0);
        assertEquals(google, kept.getTransactionId());
        assertEquals(IapTransaction.TransactionState.Checkout, kept.getTransactionState());
    }

    @Test
    public void retryableFailureKeepsTheRecordAndA4xxDropsIt() throws Exception
    {
        save("tx9", IapTransaction.TransactionState.PendingCancel, "stub", "");

        // With no server listening, the call fails with a ConnectException, status 0, which counts
        // as retryable.
        server.stop();
        iap.init();
        await(() -> events("srvError").size() == 1);

        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        // Answers every path with 503 and no body; -1 tells HttpServer that no response body
        // follows.
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        iap.init();
        await(() -> events("srvError").size() == 2);
        failing.stop(0);
        // The record survives both retryable failures, in line with ApiResponse.shouldRetry for 0
        // and 5xx.
        assertNotNull(iap.getIapStore().get("tx9"));

        // The server does not know tx9: 404.
        server = new StubServer(PORT);
        iap.init();
        await(() -> iap.getIapStore().get("tx9") == null);
        // Exactly two srvError events: the 404 that drops the record logs none.
        assertEquals(List.of("srvError {txId=tx9, sku=gems_5, error=java.net.ConnectException}",
                "srvError {txId=tx9, sku=gems_5, error=HTTP 503}"), events("srvError"));
    }
}
