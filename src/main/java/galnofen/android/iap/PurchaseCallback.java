package galnofen.android.iap;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.listener.GalnofenCallback;

/**
 * A callback interface to be notified when the digital purchase finishes.
 *
 */
public interface PurchaseCallback extends GalnofenCallback {

  /**
   * Triggered when the purchase has completed.
   *
   * @param productId the in-app product id
   */
  void onPurchaseComplete(String productId);

  /**
   * Triggered when the purchase has failed.
   *
   * @param productId the in-app product id
   * @param e the exception describing the failure
   */
  void onPurchaseFail(String productId, GalnofenException e);
  
  /**
   * Triggered when the purchase has been cancelled.
   *
   * @param productId the in-app product id
   */
  void onPurchaseCancel(String productId);
  

}
