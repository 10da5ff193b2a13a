/*
 * Shared base for app-store purchase plugins: it keeps an in-memory map of purchase requests keyed
 * by id, maps app SKUs to store SKUs through the plugin's envars, and runs the checks before a
 * store purchase starts. Subclasses call prepareIap before contacting the store. It records the
 * store SKU, persists the transaction through the request's manager store, and moves it to
 * Checkout only when isIapAvailable reports true; otherwise it reports failure through the
 * request's listener. loadIapRequests refills the map from persisted transactions of one plugin
 * and state.
 */
package galnofen.android.iap;

import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;

public abstract class BaseIapPlugin extends BasePlugin implements IapPlugin
{
    private static final String KEY_SKU = "sku";
    private static final String KEY_SKU_MAPPINGS = "mappings";
    /**
     * The reference is only read with get() here, so every accessor mutates the same HashMap in
     * place.
     */
    private AtomicReference<HashMap<String, IapRequest>> iapRequests = new AtomicReference<HashMap<String, IapRequest>>(
            new HashMap<String, IapRequest>());

    public void init()
    {
        // Boots Galnofen and initializes the Iap singleton, which reloads stored transactions and
        // resumes their processing.
        Iap.getInstance(getGalnofenContext().getContext());
    }

    public boolean hasSku(String sku)
    {
        return getAppStoreSku(sku) != null;
    }

    protected void addIapRequest(String requestId, IapRequest iapRequest)
    {
        this.iapRequests.get().put(requestId, iapRequest);
    }

    protected void removeIapRequest(String requestId)
    {
        this.iapRequests.get().remove(requestId);
    }

    protected IapRequest getIapRequest(String requestId)
    {
        return this.iapRequests.get().get(requestId);
    }

    protected Map<String, IapRequest> getIapRequestMap()
    {
        return this.iapRequests.get();
    }

    /**
     * Entries loaded here are keyed by transaction id, so a later addIapRequest with the same id
     * replaces them, while entries under other keys stay.
     */
    protected synchronized void loadIapRequests(String iapPluginName, IapTransaction.TransactionState transactionState)
    {
        final List<IapRequest> iapReqs = Iap.getInstance(getGalnofenContext().getContext()).getIapRequests(iapPluginName,
                transactionState);

        for (IapRequest iapRequest : iapReqs)
        {
            iapRequests.get().put(iapRequest.getIapTransaction().getTransactionId(), iapRequest);
        }
    }

    /**
     * Reads envars sku.mappings[appSku]. A missing sku or mappings object makes optJSONObject
     * return null and the chained call throw, which the catch turns into null; a missing key also
     * gives null. Example: mappings {"coins":"store_coins"} gives "store_coins" for "coins" and
     * null for "gems".
     */
    public String getAppStoreSku(String appSku)
    {
        try
        {
            return getEnvars().optJSONObject(KEY_SKU).optJSONObject(KEY_SKU_MAPPINGS).optString(appSku, null);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    protected String getAppStoreSku(IapRequest iapRequest)
    {
        IapTransaction iapTransaction = iapRequest.getIapTransaction();
        String appStoreSku = iapTransaction.getAppStoreSku();
        String appSku = iapTransaction.getAppSku();
        // A store SKU already on the transaction, such as one returned by iapBeginTx or set by an
        // earlier prepareIap, wins; a null or empty one falls back to the envars mapping.
        if (appStoreSku != null && !appStoreSku.equals(""))
        {
            return appStoreSku;
        }
        else
        {
            return getAppStoreSku(appSku);
        }
    }

    protected boolean prepareIap(IapRequest iapRequest)
    {
        IapPluginListener iapPluginListener = iapRequest.getIapPluginListener();
        IapTransaction iapTransaction = iapRequest.getIapTransaction();

        // Null means neither the transaction nor the envars mapping supplied a store SKU. The
        // listener then decides what follows; Iap's listener moves the transaction to PendingFail
        // and queues it for the server.
        String appStoreSku = this.getAppStoreSku(iapRequest);
        if (appStoreSku == null)
        {
            iapTransaction.setSdkError(IapTransaction.SDK_ERROR.MISSING_SKU);
            iapPluginListener.onIapFailed(iapRequest, new GalnofenException("no appStore sku"));
            return false;
        }
        iapTransaction.setAppStoreSku(appStoreSku);
        // Saved before the availability check, so the resolved store SKU is persisted even when
        // the purchase cannot go ahead.
        iapRequest.getManager().getIapStore().save(iapTransaction);

        if (isIapAvailable())
        {
            // Checkout marks that the store purchase is about to start. When Iap reloads stored
            // transactions, it keeps Checkout for one app store value and turns the rest into
            // PendingCancel.
            iapRequest.getIapTransaction().setTransactionState(IapTransaction.TransactionState.Checkout);
            iapRequest.getManager().getIapStore().save(iapTransaction);
            return true;
        }
        else
        {
            iapTransaction.setSdkError(IapTransaction.SDK_ERROR.IAP_NOT_AVAILABLE);
            iapPluginListener.onIapFailed(iapRequest, new GalnofenException("Iap is not available"));
            return false;
        }
    }

    protected boolean isPackageAvailable(String packageName)
    {
        // Package manager query
        final PackageManager packageManager = getGalnofenContext().getContext().getPackageManager();

        try
        {
            // getApplicationInfo throws when the package is not installed, so any exception maps
            // to false.
            packageManager.getApplicationInfo(packageName, 0);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
