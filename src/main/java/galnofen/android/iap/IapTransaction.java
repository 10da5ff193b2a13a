/*
 * Holds one purchase's id, SKUs, store name, lifecycle state, raw purchase response and SDK error,
 * and converts it to and from org.json objects for storage. toJson writes each enum by name and
 * getFromJson reads it back with valueOf, so a saved record returns with the same states.
 * transactionId and appSku have no setters, which keeps the id stable as a storage key.
 */
package galnofen.android.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class IapTransaction {

  /**
   * States are persisted by name, so renaming a constant makes previously saved records fail
   * valueOf when read.
   */
  public enum TransactionState {
    Init,
    Checkout,
    PendingVerify,
    Verified,
    PendingSuccessCallback,
    PendingFail,
    Failed,
    PendingCancel,
    Canceled,
    Complete
  }
  /**
   * Persisted by name like TransactionState, with the same effect on renaming.
   */
  public enum SDK_ERROR {
    UNDEFINED, OFFLINE, MISSING_PLUGIN, MISSING_SKU, MISSING_APPSTORE, 
    IAP_NOT_AVAILABLE, NO_ERROR
  }

  private String transactionId;
  private String appSku;
  private String appStoreSku;
  private TransactionState transactionState;
  private String appStore;
  private String purchaseResponse;
  private SDK_ERROR sdkError;
  
  public IapTransaction(String transactionId, String appSku, String appStoreSku, 
      TransactionState transactionState, String appStore,
      String purchaseResponse, SDK_ERROR sdkError) {
    this.transactionId = transactionId;
    this.appSku = appSku;
    this.appStoreSku = appStoreSku;
    this.transactionState = transactionState;
    this.appStore = appStore;
    this.purchaseResponse = purchaseResponse;
    this.sdkError = sdkError;
  }
 
  public static IapTransaction getFromJson(JSONObject jsonObject) {
    // The null fallback turns a missing key into null, which the check below uses to detect
    // incomplete records.
    String transactionId = jsonObject.optString("transactionId", null);
    String appStore = jsonObject.optString("appStore", null);
    String transactionState = jsonObject.optString("transactionState", null);
    String appSku = jsonObject.optString("appSku", null);
    String appStoreSku = jsonObject.optString("appStoreSku", null);
    String purchaseResponse = jsonObject.optString("purchaseResponse", null);
    String sdkError = jsonObject.optString("sdkError", null);
    
    // transactionId and appStoreSku are optional and may come back null; if any other field is
    // absent the whole record is rejected with null.
    if(appStore == null || transactionState == null || 
        appSku == null || purchaseResponse == null || sdkError == null ) {
      return null;
    }
    
    // valueOf throws IllegalArgumentException for a name not in the enum, for example "Pending"
    // instead of "PendingVerify"; IapStore.get catches and logs it.
    return new IapTransaction(transactionId, appSku, appStoreSku, 
        TransactionState.valueOf(transactionState), appStore, purchaseResponse, SDK_ERROR.valueOf(sdkError));
  }
  
  public JSONObject toJson() {
    try {
      JSONObject jsonObject = new JSONObject();
      // org.json removes a key when put is given null, so a null transactionId or appStoreSku is
      // simply absent from the output and reads back as null.
      jsonObject.put("transactionId", this.transactionId);
      jsonObject.put("appSku", this.appSku);
      jsonObject.put("appStoreSku", this.appStoreSku);
      jsonObject.put("transactionState", this.transactionState.toString());
      jsonObject.put("appStore", this.appStore);
      jsonObject.put("purchaseResponse", this.purchaseResponse);
      jsonObject.put("sdkError", this.sdkError.toString());
      return jsonObject;
    } catch (JSONException e) {
      return null;
    }
  }
  
  @Override
  public String toString() {
    // Builds a single-line debug string, each field prefixed by three spaces.
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("   TransactionId: " + this.getTransactionId());
    stringBuilder.append("   AppSku: " + this.getAppSku());
    stringBuilder.append("   AppStoreSku: " + this.getAppStoreSku());
    stringBuilder.append("   TransactionState: " + this.getTransactionState().name());
    stringBuilder.append("   SdkError: " + this.getSdkError());
    stringBuilder.append("   PurchaseResponse: " + this.getPurchaseResponse());
    return stringBuilder.toString();
  }

  public SDK_ERROR getSdkError() {
    return sdkError;
  }

  public void setSdkError(SDK_ERROR sdkError) {
    this.sdkError = sdkError;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public String getAppSku() {
    return appSku;
  }

  public String getAppStoreSku() {
    return appStoreSku;
  }

  public TransactionState getTransactionState() {
    return transactionState;
  }
  
  public String getAppStore() {
    return appStore;
  }
  
  public String getPurchaseResponse() {
    return purchaseResponse;
  }
  
  public void setAppStore(String appStore) {
    this.appStore = appStore;
  }
  
  public void setTransactionState(TransactionState transactionState) {
    this.transactionState = transactionState;
  }
  
  public void setAppStoreSku(String appStoreSku) {
    this.appStoreSku = appStoreSku;
  }
  public void setPurchaseResponse(String purchaseResponse) {
    this.purchaseResponse = purchaseResponse;
  }
}
