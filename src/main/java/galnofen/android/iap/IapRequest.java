/*
 * Passed from Iap to a store plugin and back through IapPluginListener, so a listener can read the
 * transaction and the manager from the request it is told about. The fields are set only in the
 * constructor.
 */
package galnofen.android.iap;

import android.app.Activity;

/**
 * A purchase handed to a store plugin: the transaction, the listener for its outcome, the Iap
 * manager and the activity that asked for it (none for a request rebuilt from the store).
 */
public class IapRequest
{
    private IapTransaction iapTransaction;
    private IapPluginListener iapPluginListener;
    private Iap manager;
    private Activity activity;

    public IapRequest(IapTransaction iapTransaction, IapPluginListener iapPluginListener, Iap manager,
            Activity activity)
    {
        this.iapTransaction = iapTransaction;
        this.iapPluginListener = iapPluginListener;
        this.manager = manager;
        this.activity = activity;
    }

    public IapTransaction getIapTransaction()
    {
        return iapTransaction;
    }

    public IapPluginListener getIapPluginListener()
    {
        return iapPluginListener;
    }

    public Iap getManager()
    {
        return manager;
    }
}
