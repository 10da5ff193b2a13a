/*
 * Drives an in-app purchase from request to completion through a process-wide singleton.
 * requestPurchase asks the server (iapBeginTx) to open a transaction, persists it in IapStore,
 * picks the app-store plugin and hands it an IapRequest whose listener reports the store outcome
 * back. Each outcome sets a Pending state, saves it and queues the transaction in
 * PostPurchaseProcessor. The processor walks a state machine: Pending states are reported with
 * iapEndTx, Verified/Failed/Canceled are acknowledged with iapAckEndTx, a verified purchase fires
 * the success callback, and Complete deletes the stored record. init reloads stored transactions,
 * so interrupted purchases resume on the next launch.
 */
package galnofen.android.iap;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.core.Galnofen;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHeader;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Iap
{

    /**
     * The names of these values are sent to the server as purchaseStatus; getPurchaseStatus
     * derives them from the transaction state.
     */
    public static enum API_PURCHASE_STATUS
    {
        COMPLETED, FAILED, CANCELED
    }

    private static Logger log = new Logger(Iap.class);

    private static final Iap INSTANCE = new Iap();
    /**
     * Set at the end of init and checked by getInstance, so init runs only while it is still
     * false.
     */
    private static boolean initialized = false;
    private IapStore iapStore;
    private PostPurchaseProcessor postPurchaseProcessor;

    /**
     * Failures are reported through fail rather than thrown: a missing PurchaseCallback, a server
     * error or a plugin error all end in onPurchaseFail. The server call is asynchronous, so this
     * returns before the plugin is invoked.
     */
    public static void requestPurchase(final String appSku, final Activity activity)
    {
        try
        {

            Galnofen.logEvent("galnofen:iap:purchaseRequested", new HashMap<String, String>()
            {
                {
                    put("appSku", appSku);
                }
            });

            // Boots Galnofen and initializes the singleton before INSTANCE's fields are used
            // below.
            Iap.getInstance(activity);
            if (Galnofen.hasCallback(PurchaseCallback.class) == false)
            {
                throw new GalnofenException("iapListener is not set");
            }

            // Restarts any queued transactions that are not already running before a new purchase
            // begins.
            INSTANCE.postPurchaseProcessor.run();

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("appSku", appSku);
            Galnofen.INSTANCE.getApiManager().Api().withMethod("iapBeginTx").withParams(params)
                    .withListeners(new ApiListener[] { new ApiListener()
                    {
                        public void apiSuccess(Api api)
                        {
                            IapTransaction iapTransaction = null;
                            try
                            {
                                //json format {"appStore":"...", "txId":"..."}
                                JSONObject params = api.getApiResponse().getParams();
                                // Absent keys become null. A null appStore is resolved later by
                                // getIapPlugin, and a null appStoreSku by the plugin's envars
                                // mapping.
                                String transactionId = params.optString("txId", null);
                                String appStore = params.optString("appStore", null);
                                String appStoreSku = params.optString("appStoreSku", null);
                                iapTransaction = new IapTransaction(transactionId, appSku, appStoreSku,
                                        IapTransaction.TransactionState.Init, appStore, "",
                                        IapTransaction.SDK_ERROR.NO_ERROR);
                                // Persisted in Init before any store is involved; if the app stops
                                // here, loadTransactions turns it into PendingCancel on the next
                                // launch.
                                INSTANCE.iapStore.save(iapTransaction);
                                log.i(iapTransaction.toString());
                                // Throws after marking MISSING_APPSTORE when no app store can be
                                // determined; that exception, or any from the plugin call, is
                                // handled below.
                                IapPlugin iapPlugin = INSTANCE.getIapPlugin(iapTransaction);
                                IapRequest iapRequest = new IapRequest(iapTransaction, new IapPluginListener(), INSTANCE,
                                        activity);
                                iapPlugin.requestPurchase(iapRequest);
                            }
                            catch (Exception e)
                            {
                                // Once the transaction object exists, it is queued as PendingFail
                                // so iapEndTx reports the failure to the server. It is only queued
                                // here, so it is processed on the next run call, such as the next
                                // purchase or listener outcome. Before the object exists, only the
                                // callback and event fire.
                                if (iapTransaction != null)
                                {
                                    Iap.fail(new GalnofenException("failed to get Iap plugin"), appSku, iapTransaction.getTransactionId());
                                    // getIapPlugin may have recorded MISSING_APPSTORE already.
                                    if (iapTransaction.getSdkError() == IapTransaction.SDK_ERROR.NO_ERROR)
                                    {
                                        iapTransaction.setSdkError(IapTransaction.SDK_ERROR.MISSING_PLUGIN);
                                    }
                                    iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingFail);
                                    INSTANCE.iapStore.save(iapTransaction);
                                    INSTANCE.postPurchaseProcessor.add(iapTransaction);
                                }
                                else
                                {
                                    Iap.fail(new GalnofenException("failed to get Iap plugin"), appSku, "");
                                }
                            }
                        }

                        public void apiFailed(Api api, List<GalnofenException> e)
                        {
                            // The transaction id is empty because iapBeginTx failed before the
                            // server assigned one.
                            logIapServerError(api, e, appSku, "");
                            Iap.fail(new GalnofenException("failed to connect to galnofen server to init transaction"),
                                    appSku, "");
                        }
                    } }).execute();
        }
        catch (Exception e)
        {
            // Catches errors raised before the request is sent, such as the missing-callback check
            // above.
            fail(new GalnofenException(e), appSku, "");
        }

    }

    /**
     * The store must exist before the processor starts, because resume loads stored transactions
     * and may start server calls right away.
     */
    public void init()
    {
        this.iapStore = new IapStore(Galnofen.INSTANCE.getStore());
        this.postPurchaseProcessor = this.new PostPurchaseProcessor();
        this.postPurchaseProcessor.resume();
        initialized = true;
    }

    /**
     * fail, cancel and success share one shape: log, post the PurchaseCallback call to Galnofen's
     * callback handler, then log an analytics event carrying sku and txId.
     */
    private static void fail(final GalnofenException e, final String appSku, final String transactionId)
    {

        log.d("iapFailed sku:%s exception:%s", appSku, e);
        Galnofen.INSTANCE.getCallbackHandler().post(new Runnable()
        {

            public void run()
            {
                Galnofen.getCallback(PurchaseCallback.class).onPurchaseFail(appSku, e);
            }
        });

        Galnofen.logEvent("galnofen:iap:purchaseFailed", new HashMap<String, String>()
        {
            {
                put("sku", appSku);
                put("txId", transactionId);
            }
        });
    }

    private static void cancel(final String appSku, final String transactionId)
    {
        log.d("iapCanceled sku:%s", appSku);
        Galnofen.INSTANCE.getCallbackHandler().post(new Runnable()
        {

            public void run()
            {
                Galnofen.getCallback(PurchaseCallback.class).onPurchaseCancel(appSku);
            }
        });

        Galnofen.logEvent("galnofen:iap:purchaseCanceled", new HashMap<String, String>()
        {
            {
                put("sku", appSku);
                put("txId", transactionId);
            }
        });
    }

    private static void success(final String appSku, final String transactionId)
    {
        log.d("iapSuccess sku:%s", appSku);
        Galnofen.INSTANCE.getCallbackHandler().post(new Runnable()
        {

            public void run()
            {
                Galnofen.getCallback(PurchaseCallback.class).onPurchaseComplete(appSku);
            }
        });

        Galnofen.logEvent("galnofen:iap:purchaseCompleted", new HashMap<String, String>()
        {
            {
                put("sku", appSku);
                put("txId", transactionId);
            }
        });
    }

    /**
     * Logs at most one srvError event. The first exception that is, or wraps, an IOException wins.
     * Otherwise only a 5xx status is logged: a 503 gives error "HTTP 503", while a 404 logs
     * nothing.
     */
    private static void logIapServerError(Api api, List<GalnofenException> exceptionList, final String appSku,
            final String transactionId)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sku", appSku);
        params.put("txId", transactionId);

        for (GalnofenException e : exceptionList)
        {
            // Unwraps the cause so a network IOException wrapped in GalnofenException is still
            // detected.
            Throwable apiException = (e.hasEncapsulatedException()) ? e.getEncapsulatedException() : e;

            if (apiException instanceof IOException)
            {
                params.put("error", apiException.getClass().getName());
                Galnofen.logEvent("galnofen:iap:srvError", params);
                // Returns early so a network error is not also reported as an HTTP status.
                return;
            }
        }

        if (api != null && api.getApiResponse() != null)
        {
            int statusCode = api.getApiResponse().getStatusCode();
            if (statusCode >= 500 && statusCode < 600)
            {
                params.put("error", "HTTP " + Integer.toString(statusCode));
                Galnofen.logEvent("galnofen:iap:srvError", params);
            }
        }
    }

    public List<IapRequest> getIapRequests(String iapPluginName, IapTransaction.TransactionState transactionState)
    {

        ArrayList<IapRequest> iapRequests = new ArrayList<IapRequest>();

        List<IapTransaction> iapTransactions = this.iapStore.getTransactions(iapPluginName, transactionState);
        for (IapTransaction iapTransaction : iapTransactions)
        {
            // Requests rebuilt from storage carry a null Activity.
            iapRequests.add(new IapRequest(iapTransaction, new IapPluginListener(), this, null));
        }
        return iapRequests;
    }

    /**
     * Shares the simple name of the interface it implements, hence the fully qualified name. Each
     * outcome sets a Pending state, saves it before queuing, then runs the processor. Failure and
     * cancellation notify the app at once, while success waits for server verification in the
     * processor.
     */
    public static class IapPluginListener implements galnofen.android.iap.IapPluginListener
    {
        public void onIapSuccess(IapRequest iapRequest)
        {
            IapTransaction iapTransaction = iapRequest.getIapTransaction();
            iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingVerify);

            INSTANCE.iapStore.save(iapTransaction);
            // Saved before queuing, so a stop before the server call still resumes from
            // PendingVerify on the next launch.
            INSTANCE.postPurchaseProcessor.add(iapTransaction);
            INSTANCE.postPurchaseProcessor.run();
        }

        public void onIapFailed(IapRequest iapRequest, GalnofenException e)
        {
            IapTransaction iapTransaction = iapRequest.getIapTransaction();
            iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingFail);
            INSTANCE.iapStore.save(iapTransaction);
            fail(e, iapRequest.getIapTransaction().getAppSku(), iapTransaction.getTransactionId());
            INSTANCE.postPurchaseProcessor.add(iapTransaction);
            INSTANCE.postPurchaseProcessor.run();
        }

        public void onIapCanceled(IapRequest iapRequest)
        {
            IapTransaction iapTransaction = iapRequest.getIapTransaction();
            iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingCancel);
            INSTANCE.iapStore.save(iapTransaction);
            cancel(iapRequest.getIapTransaction().getAppSku(), iapTransaction.getTransactionId());
            INSTANCE.postPurchaseProcessor.add(iapTransaction);
            INSTANCE.postPurchaseProcessor.run();
        }
    }

    /**
     * Plugins are looked up by appStore + "iap", so app store "foo" resolves plugin "fooiap". The
     * resolved name is written back to the transaction, so later server calls include it.
     */
    public IapPlugin getIapPlugin(IapTransaction iapTransaction) throws GalnofenException
    {
        String appStoreName = getAppStoreName(iapTransaction);
        if (appStoreName == null || appStoreName.equals(""))
        {
            iapTransaction.setSdkError(IapTransaction.SDK_ERROR.MISSING_APPSTORE);
            throw new GalnofenException("no valid appStore");
        }
        iapTransaction.setAppStore(appStoreName);
        return (IapPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin(appStoreName + "iap");
    }

    /**
     * Resolution order: the transaction's own appStore, then the only registered IapPlugin, then
     * app.appStore from the API header JSON. Any exception yields null.
     */
    private String getAppStoreName(IapTransaction iapTransaction)
    {
        String appStore = iapTransaction.getAppStore();

        try
        {
            if (appStore == null || appStore.equals(""))
            {
                LinkedList<IapPlugin> iapPlugins = Galnofen.INSTANCE.getPluginManager().getPlugins(IapPlugin.class);
                if (iapPlugins.size() == 1)
                {
                    // Takes the part of the plugin name before the first "iap"; a plugin named
                    // "fooiap" gives "foo".
                    appStore = iapPlugins.get(0).getName().split("iap")[0];
                }
                else
                {
                    JSONObject obj = new JSONObject(new ApiHeader(Galnofen.INSTANCE.getPluginManager().getPluginContext()
                            .getGalnofenContext()).get());
                    // With zero or several plugins, the app store comes from the header's app
                    // section; a missing app object throws, and the catch returns null.
                    appStore = obj.optJSONObject("app").optString("appStore", null);
                }
            }
            return appStore;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public class PostPurchaseProcessor
    {
        CopyOnWriteArrayList<IapTransaction> todoList = new CopyOnWriteArrayList<IapTransaction>();
        CopyOnWriteArrayList<IapTransaction> runningList = new CopyOnWriteArrayList<IapTransaction>();

        public void resume()
        {
            loadTransactions();
            PostPurchaseProcessor.this.run();
        }

        /**
         * Synchronized so two callers cannot both see a transaction as idle and start it. The
         * CopyOnWriteArrayList iterator walks a snapshot, so entries added during the loop wait
         * for the next run. goToNextState calls run from inside a step, which re-enters this lock
         * on the same thread.
         */
        public synchronized void run()
        {

            for (IapTransaction iapTransaction : todoList)
            {
                if (runningList.contains(iapTransaction) == false)
                {
                    // Marked running before the step starts, because a step can finish
                    // synchronously and call run again.
                    runningList.add(iapTransaction);
                    processIapTransaction(iapTransaction);
                }
            }
        }

        public void add(IapTransaction iapTransaction)
        {
            todoList.add(iapTransaction);
        }

        /**
         * Each state does one step, and the API listeners advance the state on success. On a
         * retryable API failure, the transaction leaves both lists but stays stored, so it resumes
         * only after a later reload. A non-retryable failure deletes the stored record, except in
         * PendingVerify, where the transaction becomes Failed and the app is told.
         */
        public void processIapTransaction(final IapTransaction iapTransaction)
        {
            log.i(iapTransaction.toString());
            try
            {
                switch (iapTransaction.getTransactionState())
                {
                case PendingVerify:
                    Galnofen.INSTANCE.getApiManager().Api().withMethod("iapEndTx")
                            .withParams(Iap.this.getApiParams(iapTransaction))
                            .withListeners(new ApiListener[] { new ApiListener()
                            {
                                public void apiSuccess(Api api)
                                {
                                    goToNextState(iapTransaction, IapTransaction.TransactionState.Verified);
                                }

                                public void apiFailed(Api api, List<GalnofenException> e)
                                {
                                    logIapServerError(api, e, iapTransaction.getAppSku(),
                                            iapTransaction.getTransactionId());
                                    // shouldRetry comes from the API response; the stored state
                                    // stays PendingVerify.
                                    if (api.getApiResponse().shouldRetry())
                                    {
                                        remove(iapTransaction, false);
                                    }
                                    else
                                    {
                                        fail(new GalnofenException("verification failed"), iapTransaction.getAppSku(),
                                                iapTransaction.getTransactionId());
                                        goToNextState(iapTransaction, IapTransaction.TransactionState.Failed);
                                    }
                                }
                            } }).execute();
                    break;

                case Verified:
                case Failed:
                case Canceled:
                    Galnofen.INSTANCE.getApiManager().Api().withMethod("iapAckEndTx")
                            .withParams(Iap.this.getApiParams(iapTransaction))
                            .withListeners(new ApiListener[] { new ApiListener()
                            {
                                public void apiSuccess(Api api)
                                {
                                    // Verified moves to PendingSuccessCallback; Failed and
                                    // Canceled move to Complete, which deletes the record on the
                                    // next run.
                                    goToNextState(iapTransaction);
                                }

                                public void apiFailed(Api api, List<GalnofenException> e)
                                {
                                    logIapServerError(api, e, iapTransaction.getAppSku(),
                                            iapTransaction.getTransactionId());
                                    if (api.getApiResponse().shouldRetry())
                                    {
                                        remove(iapTransaction, false);
                                    }
                                    else
                                    {
                                        remove(iapTransaction, true);
                                    }
                                }
                            } }).execute();
                    break;

                case PendingFail:
                case PendingCancel:
                    // Reports the store failure or cancellation; purchaseStatus FAILED or CANCELED
                    // tells the server which.
                    Galnofen.INSTANCE.getApiManager().Api().withMethod("iapEndTx")
                            .withParams(Iap.this.getApiParams(iapTransaction))
                            .withListeners(new ApiListener[] { new ApiListener()
                            {
                                public void apiSuccess(Api api)
                                {
                                    goToNextState(iapTransaction);
                                }

                                public void apiFailed(Api api, List<GalnofenException> e)
                                {
                                    logIapServerError(api, e, iapTransaction.getAppSku(),
                                            iapTransaction.getTransactionId());
                                    if (api.getApiResponse().shouldRetry())
                                    {
                                        remove(iapTransaction, false);
                                    }
                                    else
                                    {
                                        remove(iapTransaction, true);
                                    }
                                }
                            } }).execute();
                    break;

                case PendingSuccessCallback:
                    if (Galnofen.hasCallback(PurchaseCallback.class))
                    {
                        success(iapTransaction.getAppSku(), iapTransaction.getTransactionId());
                        // Null lets the route table pick Complete.
                        goToNextState(iapTransaction, null);
                    }
                    else
                    {
                        runningList.remove(iapTransaction);
                    }
                    break;

                case Complete:
                    // Final state: the stored record is deleted and the transaction leaves both
                    // lists.
                    remove(iapTransaction, true);
                    break;
                }
            }
            catch (Exception e)
            {
            }
        }

        /**
         * A false removeStoreRecord keeps the persisted transaction, so loadTransactions picks it
         * up on the next init; true deletes it from the store.
         */
        private synchronized void remove(final IapTransaction iapTransaction, boolean removeStoreRecord)
        {
            if (todoList.contains(iapTransaction))
            {
                todoList.remove(iapTransaction);
            }

            if (runningList.contains(iapTransaction))
            {
                runningList.remove(iapTransaction);
            }

            if (removeStoreRecord)
            {
                iapStore.remove(iapTransaction);
            }
        }

        private void goToNextState(IapTransaction iapTransaction)
        {
            this.goToNextState(iapTransaction, null);
        }

        /**
         * A null target uses stateRoutes. A state with no route, such as Complete or Checkout,
         * drops the transaction from both lists without saving. Otherwise the new state is saved,
         * and run takes the transaction up for its next step. Example: PendingFail, then iapEndTx
         * success gives Failed, then the iapAckEndTx success gives Complete, then the record is
         * removed.
         */
        private void goToNextState(IapTransaction iapTransaction, IapTransaction.TransactionState transactionState)
        {

            IapTransaction.TransactionState nextState = null;
            if (transactionState == null)
            {
                nextState = stateRoutes.get(iapTransaction.getTransactionState());
            }
            else
            {
                nextState = transactionState;
            }

            if (nextState == null)
            {
                remove(iapTransaction, false);
                return;
            }

            iapTransaction.setTransactionState(nextState);
            iapStore.save(iapTransaction);
            // Released from runningList only after the save, so run sees the new state when it
            // restarts the transaction.
            runningList.remove(iapTransaction);
            run();
        }

        private void retry(IapTransaction iapTransaction)
        {
            runningList.remove(iapTransaction);
            run();
        }

        /**
         * Default successor of each state after a successful step; a state missing here ends
         * processing.
         */
        private HashMap<IapTransaction.TransactionState, IapTransaction.TransactionState> stateRoutes = new HashMap<IapTransaction.TransactionState, IapTransaction.TransactionState>()
        {
            {
                put(IapTransaction.TransactionState.PendingCancel, IapTransaction.TransactionState.Canceled);
                put(IapTransaction.TransactionState.PendingFail, IapTransaction.TransactionState.Failed);
                put(IapTransaction.TransactionState.PendingVerify, IapTransaction.TransactionState.Verified);
                put(IapTransaction.TransactionState.Verified, IapTransaction.TransactionState.PendingSuccessCallback);
                put(IapTransaction.TransactionState.Canceled, IapTransaction.TransactionState.Complete);
                put(IapTransaction.TransactionState.Failed, IapTransaction.TransactionState.Complete);
                put(IapTransaction.TransactionState.PendingSuccessCallback, IapTransaction.TransactionState.Complete);
            }
        };

        /**
         * Rewrites transactions that were interrupted before the store reported. Init always
         * becomes PendingCancel. Checkout becomes PendingCancel unless its app store equals the
         * one value excluded below. processIapTransaction has no case for Checkout, so a
         * transaction left in Checkout gets no step here.
         */
        public void loadTransactions()
        {
            List<IapTransaction> iapTransactions = iapStore.getAll();
            for (IapTransaction iapTransaction : iapTransactions)
            {
                if (iapTransaction.getTransactionState() == IapTransaction.TransactionState.Init)
                {
                    iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingCancel);
                }

                if (iapTransaction.getTransactionState() == IapTransaction.TransactionState.Checkout
                        && !iapTransaction.getAppStore().equals("google"))
                {
                    iapTransaction.setTransactionState(IapTransaction.TransactionState.PendingCancel);
                }
            }
            // The rewritten states exist only in memory; the store keeps the old state until a
            // later step saves the transaction.
            todoList.addAll(iapTransactions);
        }
    }

    /**
     * Boots Galnofen on every call, but initializes the singleton only once.
     */
    static Iap getInstance(Context context)
    {
        Galnofen.boot(context);
        if (initialized == false)
        {
            Iap.INSTANCE.init();
        }

        return INSTANCE;
    }

    public IapStore getIapStore()
    {
        return this.iapStore;
    }

    /**
     * Builds the body for iapEndTx and iapAckEndTx. txId and appSku are always sent. appStore and
     * appStoreSku are sent only when set, and purchaseResponse only when it parses as a JSON
     * object. purchaseStatus is sent only for states that getPurchaseStatus maps, and sdkError
     * only when it is not NO_ERROR. For example, a PendingFail transaction with MISSING_SKU sends
     * purchaseStatus FAILED and sdkError MISSING_SKU.
     */
    private Map<String, Object> getApiParams(IapTransaction iapTransaction)
    {
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("txId", iapTransaction.getTransactionId());
        if(iapTransaction.getAppStore() != null){
            params.put("appStore", iapTransaction.getAppStore());
        }

        if(iapTransaction.getAppStoreSku() != null){
            params.put("appStoreSku", iapTransaction.getAppStoreSku());
        }

        params.put("appSku", iapTransaction.getAppSku());
        try
        {
            params.put("purchaseResponse", new JSONObject(iapTransaction.getPurchaseResponse()));
        }
        catch (JSONException e)
        {
        }

        if (getPurchaseStatus(iapTransaction.getTransactionState()) != null)
        {
            params.put("purchaseStatus", getPurchaseStatus(iapTransaction.getTransactionState()));
        }

        if (iapTransaction.getSdkError() != IapTransaction.SDK_ERROR.NO_ERROR)
        {
            params.put("sdkError", iapTransaction.getSdkError().name());
        }

        return params;
    }

    /**
     * States not listed, such as Init, Checkout and Complete, return null, so no purchaseStatus is
     * sent for them.
     */
    private String getPurchaseStatus(IapTransaction.TransactionState transactionState)
    {
        switch (transactionState)
        {
        case PendingVerify:
        case Verified:
        case PendingSuccessCallback:
            return API_PURCHASE_STATUS.COMPLETED.name();
        case PendingFail:
        case Failed:
            return API_PURCHASE_STATUS.FAILED.name();
        case PendingCancel:
        case Canceled:
            return API_PURCHASE_STATUS.CANCELED.name();
        default:
            return null;
        }
    }
}
