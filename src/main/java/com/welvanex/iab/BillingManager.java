package com.welvanex.iab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.R;
import com.welvanex.bible_memory.view_controllers.BibleListFragment;
import com.welvanex.fenvomex.SubscriptionStatusManager;
import com.welvanex.fenvomex.Utilities;
import com.welvanex.fenvomex.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Wraps BillingClient for in-app products and subscriptions. It caches their details, launches
 * purchase flows, and grants, acknowledges or consumes the results.
 */
public class BillingManager {
    // Bible translations that have per-translation products
    private static final String[] BIBLE_TRANSLATIONS = {
        "csb", "esv", "lsb", "nasb", "nasb2020", "niv", "nkjv"
    };

    // In-app product IDs
    private final String[] productIDs = createProductIds();
    
    // Subscription IDs array
    private final String[] subscriptionIDs = {
        "sub_bible_memory_pro",
        "sub_bible_intelligence",
        "sub_bible_memory_pro_bible_intelligence"
    };
    /**
     * There is a single shared instance, so mListener and mProductDetailsListener hold one
     * screen's callback at a time.
     */
    private static BillingManager mManager;
    private final Context mContext;
    private final BillingClient mBillingClient;
    private ProductDetailsListener mProductDetailsListener;
    private PurchaseListener mListener;
    private List<ProductDetails> mProductDetails;
    private List<ProductDetails> mSubscriptionDetails;
    private String mPurchasedSku;
    private boolean mInBillingFlow;
    private ConnectionState mConnectionState = ConnectionState.CONNECTING;
    private boolean mShouldPopOnError = true;
    private boolean mQueryInProgress = false;

    private boolean mIsRestoring = false;
    private int mRestorationCount = 0;
    private int mProcessedCount = 0;

    private boolean mIsUserInitiatedQuery = false;
    private boolean mJustCompletedPurchase = false;

    private enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
    
    /**
     * Builds 34 in-app IDs. These are two legacy and two current IDs for each of the 7
     * translations (28), the two smb_ultimate7 variants, lifetime2, and three current lifetime
     * products. All of them are queried as INAPP in a single request.
     */
    private static String[] createProductIds() {
        // Create a dynamic product IDs array based on Bible translations
        java.util.List<String> productList = new java.util.ArrayList<>();
        
        // Legacy products (smb_ prefix)
        for (String translation : BIBLE_TRANSLATIONS) {
            productList.add("smb_" + translation);
            productList.add("smb_" + translation + "_pro");
        }
        
        // Legacy ultimate products
        productList.add("smb_ultimate7");
        productList.add("smb_ultimate7_pro");
        
        // Legacy lifetime product
        productList.add("lifetime2");
        
        // Current products (bmb_ prefix) and lifetime products
        for (String translation : BIBLE_TRANSLATIONS) {
            productList.add("bmb_" + translation);
            productList.add("bmb_" + translation + "_discounted");
        }
        productList.add("bible_memory_pro_lifetime");
        productList.add("bible_memory_pro_bible_intelligence_lifetime");
        productList.add("bible_intelligence_lifetime");
        
        return productList.toArray(new String[0]);
    }

    public boolean isBillingAvailable() {
        return mConnectionState == ConnectionState.CONNECTED && mBillingClient != null;
    }

    /**
     * Only the first call creates the instance. Its context is kept for the process lifetime, and
     * contexts passed in later calls are ignored.
     */
    public static BillingManager init(Context context) {
        if (mManager == null) {
            mManager = new BillingManager(context);
        }

        return mManager;
    }

    private BillingManager(Context context) {
        mContext = context;

        mBillingClient = BillingClient.newBuilder(context)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection() // Automatically reconnect if service disconnects
                .build();
        connectToPlayBillService();
    }

    private void connectToPlayBillService() {
        // Set before startConnection so that a query arriving during setup returns and waits
        // instead of opening a second connection.
        mConnectionState = ConnectionState.CONNECTING;
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mConnectionState = ConnectionState.CONNECTED;
                    // If there was a listener waiting, execute the query now
                    if (mProductDetailsListener != null && !mQueryInProgress) {
                        // Marked before querying so that overlapping calls see a query already
                        // under way.
                        mQueryInProgress = true;
                        queryProductDetailsAsync(mProductDetailsListener);
                        // Also query subscription details
                        querySubscriptionDetailsAsync(mProductDetailsListener);
                    }
                } else {
                    // Leaving the state DISCONNECTED makes the next queryProductDetailsAsync call
                    // start a new connection.
                    mConnectionState = ConnectionState.DISCONNECTED;
                    mQueryInProgress = false;
                    onProductDetailsInaccessible(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mConnectionState = ConnectionState.DISCONNECTED;
            }
        });
    }

    /**
     * This fetches the product details from the server. It is important to note that fetching
     * product items requires receiving a response from the server. It is therefore best to try
     * to cache/persist this data when possible. Future interactions should be made with this
     * cached data so as to reduce server interaction and possible delays by informing the user
     * that the item is unavailable at this time.
     *
     * @param listener The interface through which to return the response
     */
    public void queryProductDetailsAsync(ProductDetailsListener listener) {
        mProductDetailsListener = listener;

        // While still CONNECTING, the call only stores the listener and returns. The setup
        // callback is then responsible for running the query.
        if (mConnectionState != ConnectionState.CONNECTED) {
            if (mConnectionState != ConnectionState.CONNECTING) {
                // It's not in the process of connecting, start the
                // connection process and set this to execute when
                // the connection completes.
                mQueryInProgress = true;
                connectToPlayBillService();
            }

            return;
        }
        
        // Show loading dialog before querying products
        if (mProductDetailsListener != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            Intent localIntent = new Intent("msg_ShowLoadingPopup");
            localBroadcastManager.sendBroadcast(localIntent);
        }

        List<QueryProductDetailsParams.Product> productList = Arrays.asList(productIDs).stream()
                .map(productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()).collect(Collectors.toList());
                                
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
               .setProductList(productList)
               .build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsResult) -> {
                    // A null result becomes an empty list. An OK response then stores an empty
                    // list, and getProduct returns null for every ID.
                    List<ProductDetails> result = productDetailsResult != null
                            ? productDetailsResult.getProductDetailsList()
                            : new ArrayList<>();
                    onProductDetailsResponse(billingResult, result);
                });
        
        // Also query subscription details
        querySubscriptionDetailsAsync(mProductDetailsListener);
    }
    
    /**
     * The flag is reset once the subscription response arrives. While it is true, a
     * SERVICE_DISCONNECTED failure is shown instead of being suppressed.
     */
    public void queryProductDetailsAsync(ProductDetailsListener listener, boolean userInitiated) {
        mIsUserInitiatedQuery = userInitiated;
        queryProductDetailsAsync(listener);
    }
    
    /**
     * Returns without notifying anyone when not connected. The request goes through
     * mProductDetailsListener, not the passed listener.
     */
    public void querySubscriptionDetailsAsync(ProductDetailsListener listener) {
        if (mConnectionState != ConnectionState.CONNECTED) {
            return;
        }
        
        List<QueryProductDetailsParams.Product> productList = Arrays.asList(subscriptionIDs).stream()
                .map(productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()).collect(Collectors.toList());
                                
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
               .setProductList(productList)
               .build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsResult) -> {
                    List<ProductDetails> result = productDetailsResult != null
                            ? productDetailsResult.getProductDetailsList()
                            : new ArrayList<>();
                    onSubscriptionProductDetailsResponse(billingResult, result);
                });
    }

    private void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> details) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mProductDetails = details;
        } else {
            onProductDetailsInaccessible(billingResult);
        }
    }
    
    /**
     * Runs on failure as well as success. A non-OK result keeps whatever subscription details were
     * stored before, and the listener is still notified and cleared.
     */
    private void onSubscriptionProductDetailsResponse(BillingResult billingResult, List<ProductDetails> details) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mSubscriptionDetails = details;
        }
        
        // Notify the listener that product details are ready
        if (mProductDetailsListener != null) {
            mProductDetailsListener.onProductDetailsReceived();
        }
        
        // Clear the listener since we've completed the query
        mProductDetailsListener = null;
        mQueryInProgress = false;
        mIsUserInitiatedQuery = false;
        
        // Hide loading dialog after products are loaded
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent localIntent = new Intent("msg_HideLoadingPopup");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The outcome depends on three checks. A SERVICE_DISCONNECTED result on a query the user did
     * not start is silent. The Bible list screen carries on as if the details had arrived. Any
     * other screen gets an error dialog. The stored listener is not cleared here.
     */
    private void onProductDetailsInaccessible(BillingResult billingResult) {
        mQueryInProgress = false;
        
        // If billing service is disconnected and it's NOT a user-initiated query,
        // just log it and don't show errors - the service will reconnect automatically
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED && !mIsUserInitiatedQuery) {
            Logger.log("BillingManager", "Suppressing SERVICE_DISCONNECTED error for automatic query");
            // Still notify the listener so the app can continue
            if (mProductDetailsListener != null) {
                mProductDetailsListener.onProductDetailsReceived();
                // Hide loading dialog since we're done with the query
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                Intent localIntent = new Intent("msg_HideLoadingPopup");
                localBroadcastManager.sendBroadcast(localIntent);
            }
            return;
        }
        
        if (mProductDetailsListener != null) {
            FragmentActivity fragmentActivity = mProductDetailsListener.getFragmentActivity();

            if (fragmentActivity != null) {
                // If the Bible list is showing, carry on as if the details had arrived
                // instead of showing an error.
                Fragment fragment = fragmentActivity.getSupportFragmentManager()
                        .findFragmentById(R.id.container);

                if (fragment instanceof BibleListFragment) {
                    mProductDetailsListener.onProductDetailsReceived();
                    // Hide loading dialog since we're done with the query (even if failed)
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                    Intent localIntent = new Intent("msg_HideLoadingPopup");
                    localBroadcastManager.sendBroadcast(localIntent);
                    return;
                } else {
                    // mShouldPopOnError is handed to the dialog unchanged as its third argument.
                    if (mShouldPopOnError) {
                        new BillingErrorDialog(fragmentActivity, billingResult, true);
                    } else {
                        new BillingErrorDialog(fragmentActivity, billingResult, false);
                    }
                }
            }
        }
        
        // Clear the flag even on error
        mIsUserInitiatedQuery = false;
    }

    /**
     * This initiates the process of purchasing the specified item. The result of this attempt
     * is reported through the PurchaseListener or an error dialog.
     *
     * @param listener The interface through which to return the response
     * @param sku The product to purchase
     */
    @ParametersAreNonnullByDefault
    public void initPurchaseFlow(PurchaseListener listener, String sku) {
        // Needs in-app details already loaded by queryProductDetailsAsync; otherwise it fails with
        // ITEM_UNAVAILABLE. The orientation locked here is unlocked by onPurchaseFailed or by
        // onPurchaseProcessedWithSku.
        mListener = listener;
        ProductDetails productDetails = getProduct(sku);

        if (productDetails != null) {
            FragmentActivity fragmentActivity = mListener.getFragmentActivity();
            Utilities.LockOrientation(fragmentActivity);
            // Recorded so that the asynchronous purchase callbacks can map the result back to what
            // the user chose.
            mPurchasedSku = sku;

            // Check if the product has one-time purchase offer details
            if (productDetails.getOneTimePurchaseOfferDetails() == null) {
                onPurchaseFailed(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                    .setDebugMessage("No purchase offer available")
                    .build());
                return;
            }

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Arrays.asList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                );

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

            // OK only means the Play purchase screen opened. The actual outcome arrives later
            // through onPurchasesUpdated.
            BillingResult billingResult = mBillingClient.launchBillingFlow(fragmentActivity, flowParams);

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                mInBillingFlow = true;
            } else {
                onPurchaseFailed(billingResult);
            }
        } else {
            onPurchaseFailed(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                .setDebugMessage("Failed to load product details")
                .build());
        }
    }
    
    @ParametersAreNonnullByDefault
    public void initSubscriptionFlow(PurchaseListener listener, String productIdOrBasePlan) {
        mListener = listener;
        
        // First try to parse as productId:basePlanId format
        if (productIdOrBasePlan.contains(":") && mSubscriptionDetails != null) {
            String[] parts = productIdOrBasePlan.split(":");
            // A string with more than one colon, such as "a:b:c", skips the exact match. It then
            // falls back to a lookup on "a" alone.
            if (parts.length == 2) {
                String productId = parts[0];
                String basePlanId = parts[1];
                
                // Find the specific subscription with the specified base plan
                for (ProductDetails pd : mSubscriptionDetails) {
                    if (pd.getProductId().equals(productId) && 
                        pd.getSubscriptionOfferDetails() != null) {
                        
                        for (ProductDetails.SubscriptionOfferDetails offer : pd.getSubscriptionOfferDetails()) {
                            if (offer.getBasePlanId().equals(basePlanId)) {
                                // Found the right product and base plan combination
                                launchBillingFlowWithProductDetails(pd, offer, productIdOrBasePlan);
                                return;
                            }
                        }
                    }
                }
            }
        }
        
        // Fallback to original behavior if not in productId:basePlanId format
        // or if the specific combination wasn't found
        ProductDetails productDetails;
        
        // Try to handle the case where productId might contain a basePlanId
        if (productIdOrBasePlan.contains(":")) {
            // Extract just the product ID from "productId:basePlanId" format
            String productId = productIdOrBasePlan.split(":")[0];
            productDetails = getSubscription(productId);
        } else {
            // It's just a product ID
            // First try to get from regular products (for lifetime/one-time purchases)
            productDetails = getProduct(productIdOrBasePlan);
            
            // If not found in regular products, try subscriptions
            if (productDetails == null) {
                productDetails = getSubscription(productIdOrBasePlan);
            }
        }
        
        if (productDetails != null) {
            // For subscriptions, we need the offer token
            if (productDetails.getSubscriptionOfferDetails() != null && 
                !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                // This is a subscription with offer details
                ProductDetails.SubscriptionOfferDetails offerDetails = 
                    productDetails.getSubscriptionOfferDetails().get(0);
                launchBillingFlowWithProductDetails(productDetails, offerDetails, productIdOrBasePlan);
            } else {
                // No subscription offer details available
                onPurchaseFailed(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                    .setDebugMessage("No subscription offers available for: " + productIdOrBasePlan)
                    .build());
            }
        } else {
            onPurchaseFailed(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                .setDebugMessage("Failed to load product details for: " + productIdOrBasePlan)
                .build());
        }
    }
    
    private void launchBillingFlowWithProductDetails(ProductDetails productDetails,
                                                   ProductDetails.SubscriptionOfferDetails offerDetails,
                                                   String productIdOrBasePlan) {
        FragmentActivity fragmentActivity = mListener.getFragmentActivity();
        Utilities.LockOrientation(fragmentActivity);
        
        String selectedOfferToken = offerDetails.getOfferToken();
        
        // The full string, including any base plan suffix, is kept and is what the listener
        // receives on success.
        mPurchasedSku = productIdOrBasePlan;
        
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
            Arrays.asList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(selectedOfferToken)
                    .build()
            );
        
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build();
        
        BillingResult billingResult = mBillingClient.launchBillingFlow(fragmentActivity, flowParams);
        
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mInBillingFlow = true;
        } else {
            onPurchaseFailed(billingResult);
        }
    }

    public void onResume() {
        if (mInBillingFlow) mInBillingFlow = false;
    }
    
    /**
     * Restore purchases from Google Play cache.
     * This should be called when user explicitly taps "Restore Purchases" button.
     */
    public void restorePurchases() {
        mIsRestoring = true;
        mRestorationCount = 0;
        mProcessedCount = 0;
        processCachedPurchases();
    }
    
    /**
     * Check for cached purchases without the restoration dialog.
     */
    public void checkForCachedPurchases() {
        processCachedPurchases();
    }
    
    /**
     * Process cached purchases from Google Play.
     */
    private void processCachedPurchases() {
        if (mConnectionState != ConnectionState.CONNECTED) {
            return;
        }
        
        // Query purchases for both in-app products and subscriptions
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build(),
                this::onQueryPurchasesResponse);
        
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build(),
                this::onQuerySubscriptionsResponse);
    }
    
    /**
     * The purchase list is read without a null check. The toast is shown only for cache checks,
     * never during a restore.
     */
    private void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        // Count all purchases when restoring
        if (mIsRestoring) {
            mRestorationCount += purchases.size();
        }
        
        // Only show toast for non-restoration checks
        if (!purchases.isEmpty() && !mIsRestoring) {
            toast("Cached purchases: " + purchases.size());
        }
        // Cached results go through the same path as live purchase updates, so a non-OK query
        // result also shows an error.
        onPurchasesUpdated(billingResult, purchases);
    }
    
    private void onQuerySubscriptionsResponse(BillingResult billingResult, List<Purchase> subscriptions) {
        // Count all subscriptions when restoring
        if (mIsRestoring) {
            mRestorationCount += subscriptions.size();
        }
        
        // Only show toast for non-restoration checks
        if (!subscriptions.isEmpty() && !mIsRestoring) {
            toast("Cached subscriptions: " + subscriptions.size());
        }
        onPurchasesUpdated(billingResult, subscriptions);
    }

    /**
     * ITEM_ALREADY_OWNED does both things: its purchases are processed and granted, and it is also
     * reported through onPurchaseFailed because it is not OK.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int response = billingResult.getResponseCode();

        if (response == BillingClient.BillingResponseCode.OK ||
            response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            processPurchases(purchases);
        }

        if (response != BillingClient.BillingResponseCode.OK) {
            onPurchaseFailed(billingResult);
        }
    }

    /**
     * Only PURCHASED entries are handled. Pending purchases are enabled on the client, so PENDING
     * entries do reach this loop, but they are skipped until a later update reports them as
     * purchased.
     */
    private void processPurchases(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }

        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // When the purchase contains the product the user launched, the full launched
                // string is kept, including any ":basePlanId" suffix. Any other purchase is
                // reported under its first product ID.
                String sku = isPurchasedSku(purchase) ? mPurchasedSku : purchase.getSkus().get(0);
                
                // Process purchase through subscription manager and check if it was accepted
                if (SubscriptionStatusManager.processPurchase(mContext, purchase, sku)) {
                    // ACKNOWLEDGE IS ONLY REQUIRED FOR SUBSCRIPTIONS
                    // Other products get consumed instead
                    if (SubscriptionStatusManager.isSubscriptionProduct(sku)) {
                        // Subscriptions MUST be acknowledged
                        if (!purchase.isAcknowledged()) {
                            // Play refunds purchases that are neither acknowledged nor consumed
                            // within three days. The flow reaches onPurchaseProcessed only after
                            // the acknowledge call returns OK.
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this::onAcknowledgeResponse);
                        } else {
                            // Already acknowledged - consider it complete
                            if (!sku.equals(mPurchasedSku)) {
                                // Restored purchase - report its own SKU
                                onPurchaseProcessedWithSku(sku);
                            } else {
                                onPurchaseProcessed();
                            }
                        }
                    } else {
                        // The grant is recorded by processPurchase before consuming. A consumed
                        // purchase no longer appears in later queryPurchasesAsync results, so it
                        // cannot be recovered through a cache check afterwards.
                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                        mBillingClient.consumeAsync(consumeParams, this::onConsumeResponse);
                    }
                } else {
                    // Purchase was rejected by the subscription manager
                    onPurchaseFailed(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                        .setDebugMessage("Failed to process purchase: " + sku)
                        .build());
                }
            }
        }
    }

    /**
     * The base plan suffix is stripped before comparing. For example, "sub_bible_memory_pro:b"
     * matches a purchase whose products include "sub_bible_memory_pro".
     */
    private boolean isPurchasedSku(Purchase purchase) {
        if (mPurchasedSku == null) {
            return false;
        }
        String productId = mPurchasedSku.split(":")[0];
        return purchase.getSkus().contains(productId);
    }

    private void consumeAllAsync(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }

        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                mBillingClient.consumeAsync(consumeParams, this::onConsumeResponse);
            }
        }
    }

    private void onAcknowledgeResponse(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            onPurchaseProcessed();
        } else {
            onPurchaseFailed(billingResult);
        }
    }

    private void onConsumeResponse(BillingResult billingResult, String s) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            onPurchaseProcessed();
        } else {
            onPurchaseFailed(billingResult);
        }
    }

    private void onPurchaseProcessed() {
        onPurchaseProcessedWithSku(mPurchasedSku);
    }
    
    /**
     * Restoration finishes only when the processed count catches up with the count added by the
     * query responses. For example, two in-app purchases and one subscription give a count of 3,
     * so the dialog appears after the third successful acknowledge, consume or
     * already-acknowledged callback. Rejected or failed purchases go to onPurchaseFailed and are
     * never counted here.
     */
    private void onPurchaseProcessedWithSku(String processedSku) {
        if (mIsRestoring) {
            // During restoration, we need to track when ALL purchases have been processed
            mProcessedCount++;
            
            // Only complete restoration when we've processed all purchases
            if (mProcessedCount >= mRestorationCount) {
                mIsRestoring = false;
                
                if (mListener != null && mListener.getFragmentActivity() != null) {
                    Utilities.UnlockOrientation(mListener.getFragmentActivity());
                    
                    // Show restoration complete dialog
                    mListener.getFragmentActivity().runOnUiThread(() -> {
                        String title;
                        String message;
                        
                        // A count of 0 here means a purchase was processed before either query
                        // response had added to the count.
                        if (mRestorationCount > 0) {
                            title = "Purchases Restored";
                            message = "Your purchases are active now (" + mRestorationCount + " items restored)";
                        } else {
                            title = "Purchase Confirmed";
                            message = "Your subscription is now active!";
                        }
                        
                        // Checked again because the runnable runs later, and the listener may have
                        // been unregistered in the meantime.
                        if (mListener != null && mListener.getFragmentActivity() != null) {
                            new AlertDialog.Builder(mListener.getFragmentActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton("OK", (dialog, which) -> {
                                    if (mListener != null) {
                                        // Reports a fixed marker rather than a product ID when the
                                        // restore finishes.
                                        mListener.onPurchaseSuccess("restoration_complete");
                                    }
                                })
                                .show();
                        }
                    });
                }
            }
            // Don't unlock anything during restoration - just process silently
        } else {
            // Handle normal purchase completion
            if (mListener != null) {
                // The normal path assumes the listener still has an activity; there is no null
                // check as in the restore path.
                Utilities.UnlockOrientation(mListener.getFragmentActivity());
                // Switch to UI thread to ensure dialogs can be shown
                mListener.getFragmentActivity().runOnUiThread(() -> {
                    mListener.onPurchaseSuccess(processedSku);
                });
            }
        }
    }

    /**
     * With a listener registered, the error appears as a dialog and the orientation is unlocked.
     * Without one, only a toast is shown.
     */
    private void onPurchaseFailed(BillingResult billingResult) {
        if (mListener != null) {
            Utilities.UnlockOrientation(mListener.getFragmentActivity());
            new BillingErrorDialog(mListener.getFragmentActivity(), billingResult);
        } else {
            toast(BillingErrorDialog.error(billingResult.getResponseCode()));
        }
    }

    /**
     * Posts to the main looper, so it can be called from any thread that delivers billing
     * callbacks.
     */
    private void toast(CharSequence text) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> Toast.makeText(mContext, text, Toast.LENGTH_LONG).show());
    }

    /**
     * While no listener is registered, successes are not delivered to any screen and failures only
     * produce a toast.
     */
    public void unregisterPurchaseListener() {
        mListener = null;
    }

    public void registerPurchaseListener(PurchaseListener listener) {
        mListener = listener;
    }
    
    /**
     * Get the price of a product by its SKU.
     * @param sku The SKU/product ID to look up
     * @return The formatted price string, or empty string if not found
     */
    public String getPrice(String sku) {
        ProductDetails productDetails = getProduct(sku);
        if (productDetails != null && productDetails.getOneTimePurchaseOfferDetails() != null) {
            return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        return "";
    }
    
    // if mProductDetails is currently null or empty this will also be null
    private ProductDetails getProduct(String productId) {
        if (mProductDetails == null || mProductDetails.isEmpty()) {
            return null;
        }

        for (ProductDetails productDetails : mProductDetails) {
            if (productDetails.getProductId().equals(productId)) {
                return productDetails;
            }
        }

        return null;
    }
    
    private ProductDetails getSubscription(String productId) {
        if (mSubscriptionDetails == null || mSubscriptionDetails.isEmpty()) {
            return null;
        }

        for (ProductDetails subscriptionDetails : mSubscriptionDetails) {
            if (subscriptionDetails.getProductId().equals(productId)) {
                return subscriptionDetails;
            }
        }

        return null;
    }
    
    /**
     * Get product or subscription details by product ID
     * This method handles both regular products and subscriptions
     */
    public ProductDetails getProductOrSubscription(String productId) {
        // Try regular products first
        ProductDetails productDetails = getProduct(productId);
        if (productDetails == null) {
            // If not found, check if it has a base plan ID suffix (e.g., "productId:basePlanId")
            if (productId.contains(":")) {
                // Strip off the base plan ID portion and find the base product
                productId = productId.split(":")[0];
            }
            productDetails = getSubscription(productId);
        }
        return productDetails;
    }
    
    /**
     * Get the price for a specific subscription base plan
     */
    public String getBasePlanPrice(String productIdAndBasePlanId) {
        if (mSubscriptionDetails == null || !productIdAndBasePlanId.contains(":")) {
            return null;
        }
        
        // Parse the productIdAndBasePlanId format: "productId:basePlanId"
        String[] parts = productIdAndBasePlanId.split(":");
        if (parts.length != 2) {
            return null;
        }
        
        String productId = parts[0];
        String basePlanId = parts[1];
        
        // Find the product details
        for (ProductDetails pd : mSubscriptionDetails) {
            if (pd.getProductId().equals(productId) && pd.getSubscriptionOfferDetails() != null) {
                for (ProductDetails.SubscriptionOfferDetails offer : pd.getSubscriptionOfferDetails()) {
                    if (offer.getBasePlanId().equals(basePlanId)) {
                        // Return the first pricing phase
                        if (offer.getPricingPhases() != null && !offer.getPricingPhases().getPricingPhaseList().isEmpty()) {
                            // Pricing phases are listed in order. For an offer with a free trial
                            // or introductory price, the first phase is that price, not the
                            // recurring one.
                            return offer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                        }
                    }
                }
            }
        }
        
        return null;
    }

    public ProductDetails getProductForPROLifetime() {
        return getProduct("lifetime2");
    }

    public ProductDetails getProductForUltimate() {
        return getProduct("smb_ultimate7");
    }

    public ProductDetails getProductForProPlusUltimate() {
        return getProduct("smb_ultimate7_pro");
    }

    /**
     * The licensed flag selects the discounted ID. For example, "esv" with a licensed user looks
     * up "bmb_esv_discounted".
     */
    public ProductDetails getProductForTranslation(String translation) {
        String purchaseId = getBibleProductId(translation, Utilities.isLicensed(mContext));

        return getProduct(purchaseId);
    }

    public ProductDetails getProductBundleForTranslation(String translation) {
        // Bundles map to the single translation product.
        return getProductForTranslation(translation);
    }

    public void setShouldPopOnError(boolean shouldPopOnError) {
        mShouldPopOnError = shouldPopOnError;
    }
    
    /**
     * Check if a product is a legacy (smb_) product
     */
    public boolean isLegacyProduct(String productId) {
        // "lifetime2" lacks the smb_ prefix, so it is listed explicitly.
        return productId.startsWith("smb_") || productId.equals("lifetime2");
    }
    
    /**
     * Check if a product is a current (bmb_) product
     */
    public boolean isCurrentProduct(String productId) {
        // The three lifetime IDs lack the bmb_ prefix and are matched exactly.
        return productId.startsWith("bmb_") || 
               productId.equals("bible_memory_pro_lifetime") ||
               productId.equals("bible_memory_pro_bible_intelligence_lifetime") ||
               productId.equals("bible_intelligence_lifetime");
    }
    
    /**
     * Check if a product grants lifetime Pro status
     */
    public boolean isLifetimePro(String productId) {
        // "bible_intelligence_lifetime" is not included here; it only appears in
        // isLifetimeIntelligence.
        return productId.equals("lifetime2") || 
               productId.equals("bible_memory_pro_lifetime") ||
               productId.equals("bible_memory_pro_bible_intelligence_lifetime");
    }
    
    /**
     * Check if a product grants lifetime Bible Intelligence
     */
    public boolean isLifetimeIntelligence(String productId) {
        // The combined lifetime product is true both here and in isLifetimePro.
        return productId.equals("bible_memory_pro_bible_intelligence_lifetime") ||
               productId.equals("bible_intelligence_lifetime");
    }
    
    /**
     * Get the product ID for a Bible translation
     * @param translation Bible translation code (e.g., "esv", "nkjv")
     * @param isLegacyUser Whether to use the discounted product
     * @return The bmb_ product ID, with a "_discounted" suffix when isLegacyUser is true
     */
    public String getBibleProductId(String translation, boolean isLegacyUser) {
        // Example: ("NKJV", false) gives "bmb_nkjv", and ("NKJV", true) gives
        // "bmb_nkjv_discounted".
        String baseId = "bmb_" + translation.toLowerCase();
        return isLegacyUser ? baseId + "_discounted" : baseId;
    }
}
