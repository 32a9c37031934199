/*
 * Handles Amazon In-App Purchasing callbacks for a single "lifetime" entitlement. A successful
 * product data response passes that product's price to the setup listener given to the
 * constructor. Purchase and purchase-update responses record the current user in userIapData and
 * send each receipt through handleReceipt to grantEntitlementPurchase, which upgrades the user and
 * then reports fulfillment back to PurchasingService. User-facing failures appear as alert dialogs
 * built on the stored context. The only request this class sends itself is the follow-up page of
 * purchase updates.
 */
package com.welvanex.fenvomex.util;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.welvanex.fenvomex.AlertStacked;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.Utilities;

import java.util.Map;

public class AmazonHelper implements PurchasingListener {
    private static final String TAG = "SampleIAPManager";

    /**
     * Used for the alert dialogs and cast to FragmentActivity when granting. If it is not a
     * FragmentActivity, that cast fails inside the catch-all in grantEntitlementPurchase, so the
     * failure is only logged and no fulfillment is reported.
     */
    private final Context context;
    /**
     * Null while no Amazon user is known. A new instance is made only when the user id changes;
     * see setAmazonUserId.
     */
    private UserIapData userIapData;
    /**
     * Called once for each product data response that is SUCCESSFUL, FAILED or NOT_SUPPORTED. Any
     * other status does not call it.
     */
    private OnAmazonSetupFinishedListener _setupFinishedListener;
    private boolean bProAvailable;

    // Called when the user data request returns.
    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final UserData userData = response.getUserData();
                setAmazonUserId(userData.getUserId(), userData.getMarketplace());
                break;
            case FAILED:
            case NOT_SUPPORTED:
            default:
                // Any status other than SUCCESSFUL alerts the user and forgets the stored user.
                new AlertStacked(context)
                        .setTitle(R.string.amazon_not_logged_in)
                        .setMessage(R.string.amazon_not_logged_in_msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                setAmazonUserId(null, null);
                break;
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:

                response.getUnavailableSkus();

                final Map<String, Product> productData = response.getProductData();
                // The product map is looked up by the same "lifetime" SKU that
                // grantEntitlementPurchase accepts, and its price is forwarded together with true.
                _setupFinishedListener.onAmazonSetupFinished(true, productData.get("lifetime").getPrice());

                break;
            case FAILED:
                _setupFinishedListener.onAmazonSetupFinished(false, null);
                break;
            case NOT_SUPPORTED:
                _setupFinishedListener.onAmazonSetupFinished(false, null);
                break;
            default:
                break;
        }
    }

    // Called when the purchase updates request returns.
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final UserData userData = response.getUserData();
                // The user is refreshed before the receipts are handled, so userIapData matches
                // the user whose receipts follow.
                setAmazonUserId(userData.getUserId(), userData.getMarketplace());
                //Process receipts
                for (final Receipt receipt : response.getReceipts()) {
                    // Every receipt in one page shares the response's request id. Only the
                    // receipt's product type decides what happens to it.
                    handleReceipt(response.getRequestId().toString(), receipt, response.getUserData());
                }
                if (response.hasMore()) {
                    // Passing false asks for the updates after those already returned rather than
                    // the full history. The next page arrives through this same callback, which
                    // repeats until hasMore is false.
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
            // Failed or unsupported update requests are dropped silently, with no alert and no
            // change to the user.
            default:
                break;
        }
    }

    // Called when a product purchase request returns.
    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();

        //Get the response status and handle it.
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                final Receipt receipt = response.getReceipt();
                setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                handleReceipt(response.getRequestId().toString(), receipt, response.getUserData());
                break;
            // An earlier purchase is only reported to the user here. Granting it is left to
            // receipts that come through purchase updates.
            case ALREADY_PURCHASED:
                alreadyPurchased();
                break;
            case INVALID_SKU:
                purchaseFailed();
                break;
            case FAILED:
                purchaseFailed();
                break;
            case NOT_SUPPORTED:
                purchaseFailed();
                break;
            default:
                break;
        }
    }

    public AmazonHelper(Context c, OnAmazonSetupFinishedListener listener) {
        context = c;
        _setupFinishedListener = listener;
    }

    /**
     * A null id clears the user. An id equal to the stored one keeps the existing object, even
     * when the marketplace differs. Example: stored ("A","US") and then called with ("A","DE")
     * still holds "US", while ("B","DE") replaces it.
     */
    public void setAmazonUserId(final String amazonUserId, final String marketplace) {
        if (null == amazonUserId) {
            if (userIapData != null) {
                userIapData = null;
            }
        } else if (null == userIapData || !amazonUserId.equals(userIapData.getAmazonUserId())) {
            userIapData = new UserIapData(amazonUserId, marketplace);
        }
    }

    public void handleReceipt(final String requestId, final Receipt receipt, final UserData userData) {
        // Only ENTITLED receipts are granted. Every other product type is ignored, and no
        // fulfillment is reported for it.
        switch (receipt.getProductType()) {
            case ENTITLED:
                grantEntitlementPurchase(receipt, userData);
                break;
            default:
                break;
        }
    }

    public void alreadyPurchased() {
        new AlertStacked(context)
                .setTitle(R.string.amazon_purchase_failed)
                .setMessage(R.string.amazon_purchase_failed_already)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void purchaseFailed() {
        new AlertStacked(context)
                .setTitle(R.string.amazon_purchase_failed)
                .setMessage(R.string.amazon_purchase_failed_try)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void grantEntitlementPurchase(final Receipt receipt, final UserData userData) {
        // A receipt for any other SKU is reported as UNAVAILABLE and grants nothing.
        if (!receipt.getSku().equals("lifetime")) {
            Log.w(TAG, "The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
            return;
        }

        try {
            // FULFILLED is reported only after upgradeUser returns normally. If it throws, nothing
            // is reported to PurchasingService.
            Utilities.upgradeUser((FragmentActivity) context);
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        } catch (Throwable th) {
            Log.e(TAG, "Failed to grant entitlement purchase, with error " + th.getMessage());
        }
    }

    /**
     * Internal data of the current user.
     */
    public class UserIapData {

        private final String amazonUserId;

        private final String amazonMarketplace;

        public String getAmazonUserId() {
            return amazonUserId;
        }

        public String getAmazonMarketplace() {
            return amazonMarketplace;
        }

        public UserIapData(final String amazonUserId, final String amazonMarketplace) {
            this.amazonUserId = amazonUserId;
            this.amazonMarketplace = amazonMarketplace;
        }
    }


    /**
     * bProAvailable is true only together with a price from a successful product response.
     * Otherwise the price is null.
     */
    public interface OnAmazonSetupFinishedListener {
        void onAmazonSetupFinished(boolean bProAvailable, String proPrice);
    }

}
