/*
 * Notified with the product name after a purchase succeeds; also supplies the activity.
 */
package com.welvanex.iab;

public interface PurchaseListener extends ActivityProvider {
    void onPurchaseSuccess(String productName);
}
