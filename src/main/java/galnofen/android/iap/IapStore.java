/*
 * Keeps IAP transactions in a Store as JSON text under each transaction's id, passing itself to
 * every Store call. get parses one record back through IapTransaction.getFromJson, getAll runs
 * every stored key through get, and getTransactions filters that full list, so each query reparses
 * all records.
 */
package galnofen.android.iap;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.core.services.Store;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Persists IAP transactions as JSON in a {@link Store}, keyed by transaction id.
 *
 */
public class IapStore {

  private Store store;
  public IapStore(Store store) {
    this.store = store;
  }

  public void save(IapTransaction iapTransaction) {
    store.save(iapTransaction.getTransactionId(), 
        iapTransaction.toJson().toString(), this);
  }

  public void remove(IapTransaction iapTransaction) {
    store.remove(iapTransaction.getTransactionId(), this);
  }
  
  public IapTransaction get(String transactionId) {
    try {
      // Any failure here, such as a missing or non-String value, bad JSON or an unknown enum name,
      // is logged as a warning and gives null instead of throwing.
      String value = (String) store.get(transactionId, this);
      JSONObject jsonObject = new JSONObject(value);
      return IapTransaction.getFromJson(jsonObject);
    } catch (Exception e) {
      new Logger(this.getClass()).w(e);
      return null;
    }
  }
  
  public List<IapTransaction> getAll() {
    List<IapTransaction> iapTransactions = new ArrayList<IapTransaction>();
    List<String> keys =store.getKeys(this);
    for (String key : keys) {
      IapTransaction iapTransaction = this.get(key);
      // Unreadable or incomplete records are skipped, so the list can be shorter than the key
      // list.
      if(iapTransaction != null) {
        iapTransactions.add(iapTransaction);
      }
    }
      return iapTransactions;
  }

  public List<IapTransaction> getTransactions(String iapPluginName,
      IapTransaction.TransactionState transactionState) {    
      List<IapTransaction> iapTransactions = new ArrayList<IapTransaction>();
      List<IapTransaction> iapTxs = getAll();
      for (IapTransaction iapTx : iapTxs) {
        // getAppStore is non-null here because getFromJson rejects records without an appStore.
        if (iapTx.getAppStore().equals(iapPluginName) 
            && iapTx.getTransactionState() == transactionState) {
          iapTransactions.add(iapTx);
        }
      }
      return iapTransactions;
  }
  
}
