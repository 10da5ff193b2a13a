/*
 * Before each test it starts StubServer on PORT, registers the test as the PurchaseCallback,
 * builds an Activity and gets Iap, which boots Galnofen; after each test it stops the server.
 * Callbacks append "complete X", "fail X: message" or "cancel X" to outcomes. await() polls a
 * condition while idling the main looper, events() reads logged analytics back from ShadowLog, and
 * beginTx() opens a server transaction through Api directly.
 */
package galnofen.android.iap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import galnofen.android.core.Galnofen;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.exception.GalnofenException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stub.StubServer;

/**
 * Shared by the purchase tests: the stand-in server on the port that galnofen.json names, the app
 * registered as PurchaseCallback, Galnofen booted, and waiting for the calls made off the main
 * thread. Each test class runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class IapTestBase implements PurchaseCallback
{
    protected static final int PORT = 18080;
    protected StubServer server;
    /**
     * CopyOnWriteArrayList lets the test thread read the list while callbacks append from any
     * thread.
     */
    protected final List<String> outcomes = new CopyOnWriteArrayList<String>();
    protected Activity activity;
    protected Iap iap;

    @Before
    public void start() throws IOException
    {
        server = new StubServer(PORT);
        Galnofen.setCallback(PurchaseCallback.class, this);
        activity = Robolectric.setupActivity(Activity.class);
        iap = Iap.getInstance(activity);
    }

    @After
    public void stop()
    {
        // Frees the port so the next test, or a test that rebinds PORT, can use it.
        server.stop();
    }

    public void onPurchaseComplete(String productId)
    {
        outcomes.add("complete " + productId);
    }

    public void onPurchaseFail(String productId, GalnofenException e)
    {
        outcomes.add("fail " + productId + ": " + e.getMessage());
    }

    public void onPurchaseCancel(String productId)
    {
        outcomes.add("cancel " + productId);
    }

    protected void await(BooleanSupplier done) throws InterruptedException
    {
        // At most 400 rounds of 25 ms, about ten seconds; the condition is checked first, so one
        // already true returns at once.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true.
        assertTrue(done.getAsBoolean());
    }

    /** The events logged so far under galnofen:iap:NAME, each as "NAME {param=value, ...}". */
    protected static List<String> events(String name)
    {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Galnofen"))
        {
            // The trailing space keeps one event name from matching a longer name that starts with
            // it. "galnofen:iap:purchaseFailed {txId=tx2, sku=gold_1}" yields "purchaseFailed
            // {txId=tx2, sku=gold_1}".
            if (item.msg.startsWith("galnofen:iap:" + name + " "))
            {
                events.add(item.msg.substring("galnofen:iap:".length()));
            }
        }
        return events;
    }

    /** Opens a transaction on the server through the library's Api and returns its id. */
    protected static String beginTx(String appSku) throws Exception
    {
        // Api tells its listeners on its executor thread, so the test thread waits on this latch;
        // both outcomes release it.
        final CountDownLatch done = new CountDownLatch(1);
        Api api = Galnofen.INSTANCE.getApiManager().Api().withMethod("iapBeginTx")
                .withParams(Map.<String, Object>of("appSku", appSku)).withListeners(new ApiListener[] { new ApiListener()
                {
                    public void apiSuccess(Api api)
                    {
                        done.countDown();
                    }

                    public void apiFailed(Api api, List<GalnofenException> exceptions)
                    {
                        done.countDown();
                    }
                } });
        api.execute();
        done.await(10, TimeUnit.SECONDS);
        return api.getApiResponse().getParams().getString("txId");
    }
}
