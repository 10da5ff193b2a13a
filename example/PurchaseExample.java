/*
 * Registers a PurchaseCallback that records and prints each outcome, then requests each SKU in
 * turn and waits for an outcome before the next one. Under Robolectric the main looper runs posted
 * work only when idled, so the wait loop sleeps and idles it together. Each SKU gets at most 100
 * rounds of 50 ms, about five seconds, and the loop moves on even if no outcome came.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.core.Galnofen;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.iap.Iap;
import galnofen.android.iap.PurchaseCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: requests each SKU named by -Dskus (comma separated) against the server that
 * galnofen.json names, and prints each outcome. Run by the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample
{
    /**
     * Grows by one per outcome; the wait loop compares its size with the size taken before each
     * request.
     */
    private final List<String> outcomes = new ArrayList<String>();

    @Test
    public void purchase() throws InterruptedException
    {
        Galnofen.setCallback(PurchaseCallback.class, new PurchaseCallback()
        {
            public void onPurchaseComplete(String productId)
            {
                print("completed " + productId);
            }

            public void onPurchaseFail(String productId, GalnofenException e)
            {
                print("failed " + productId + ": " + e.getMessage());
            }

            public void onPurchaseCancel(String productId)
            {
                print("canceled " + productId);
            }
        });

        Activity activity = Robolectric.setupActivity(Activity.class);
        // Without -Dskus only coins_10 is requested; -Dskus=a,b gives two requests in that order.
        for (String sku : System.getProperty("skus", "coins_10").split(","))
        {
            int before = outcomes.size();
            Iap.requestPurchase(sku, activity);
            // Stops as soon as this SKU's outcome is recorded or after 100 rounds.
            for (int i = 0; i < 100 && outcomes.size() == before; i++)
            {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Gives work still running off the main thread a short while before the method returns.
        Thread.sleep(500);
    }

    private void print(String outcome)
    {
        outcomes.add(outcome);
        System.out.println("purchase " + outcome);
    }
}
