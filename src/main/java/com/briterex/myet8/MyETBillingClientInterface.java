/*
 * Completion hands over the order id, signature and original JSON; an abort carries nothing.
 */
package com.briterex.myet8;

/**
 * Answers of the billing client to a purchase started by the page.
 */
public interface MyETBillingClientInterface {
    void OnPurchaseCompleted(String orderId, String signature, String origJson);

    void OnPurchaseAborted();
}
