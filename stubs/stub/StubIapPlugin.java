// STAND-IN for an app store, which cannot be had here: the store plugin "stubiap" (store "stub").
// It answers unpaid, so every purchase is cancelled, until a test's own call sets it to paid; then
// it issues a receipt naming the transaction id and store SKU and reports success.
package stub;

import java.util.Map;

import galnofen.android.iap.BaseIapPlugin;
import galnofen.android.iap.IapRequest;
import galnofen.android.iap.IapTransaction;

import org.json.JSONObject;

public class StubIapPlugin extends BaseIapPlugin
{
    private boolean paid = false;

    public void setPaid(boolean paid)
    {
        this.paid = paid;
    }

    public boolean isIapAvailable()
    {
        return true;
    }

    public void requestPurchase(IapRequest iapRequest)
    {
        if (!prepareIap(iapRequest))
        {
            return;
        }

        if (!paid)
        {
            iapRequest.getIapPluginListener().onIapCanceled(iapRequest);
            return;
        }

        IapTransaction iapTransaction = iapRequest.getIapTransaction();
        iapTransaction.setPurchaseResponse(new JSONObject(
                Map.of("txId", iapTransaction.getTransactionId(), "sku", iapTransaction.getAppStoreSku())).toString());
        iapRequest.getIapPluginListener().onIapSuccess(iapRequest);
    }
}
