/*
 * Callbacks a plugin uses to report a store purchase's outcome: success, failure or cancellation.
 */
package galnofen.android.iap;

import galnofen.android.core.exception.GalnofenException;

public interface IapPluginListener
{
    public void onIapSuccess(IapRequest iapRequest);

    public void onIapFailed(IapRequest iapRequest, GalnofenException exception);

    public void onIapCanceled(IapRequest iapRequest);

}
