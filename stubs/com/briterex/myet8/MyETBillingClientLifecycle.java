/*
 * Stand-in for the app-store billing client (no billing service can be had here). It takes the
 * order the page starts and always answers unpaid: OnPurchaseAborted.
 */
package com.briterex.myet8;

import android.util.Log;

public class MyETBillingClientLifecycle {
    private String m_strOrderId;
    private String m_strPurchaseKind;

    public void setMyETOrderId(String orderId, String purchaseKind) {
        m_strOrderId = orderId;
        m_strPurchaseKind = purchaseKind;
    }

    public void queryProdDetails(String productId, String purchaseKind, MyETBillingClientInterface callback) {
        Log.i("MyETBilling", "order " + m_strOrderId + " (" + m_strPurchaseKind + "), product " + productId + ": not paid");
        callback.OnPurchaseAborted();
    }
}
