/*
 * Contract for an app-store purchase plugin: start a purchase and report availability.
 */
package galnofen.android.iap;

import galnofen.android.core.plugin.interfaces.Plugin;

public interface IapPlugin extends Plugin
{
    void requestPurchase(IapRequest iapRequest);

    boolean isIapAvailable();

}
