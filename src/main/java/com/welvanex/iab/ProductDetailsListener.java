/*
 * Notified once product details arrive; also supplies the activity.
 */
package com.welvanex.iab;

public interface ProductDetailsListener extends ActivityProvider {
    void onProductDetailsReceived();
}
