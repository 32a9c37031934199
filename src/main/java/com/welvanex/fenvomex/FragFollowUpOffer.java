package com.welvanex.fenvomex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.ProductDetails;
import com.welvanex.AppController;
import com.welvanex.iab.PurchaseListener;
import com.welvanex.fenvomex.onboarding.FragOnboardingSignIn;
import com.welvanex.fenvomex.util.Logger;
import com.fenvomex.bibleintelligence.BibleIntelligenceFragment;

/**
 * Follow-Up Offer Fragment shown during onboarding.
 * 
 * Offers a 7-day free trial of the yearly Pro + Intelligence subscription,
 * or lets the user continue with Lite.
 */
public class FragFollowUpOffer extends STFragment {
    private static final String TAG = "FragFollowUpOffer";
    
    private FragmentActivity context;
    
    // UI Components
    private ImageView closeButton;
    private ImageView waveformIcon;
    private TextView titleText;
    private TextView subtitleText1;
    private TextView subtitleText2;
    private Button freeTrialButton;
    private Button continueLiteButton;
    
    // IAP functionality fields
    private boolean billingSetupComplete = false;
    
    // Constants for error messages
    private static final String ERROR_BILLING_UNAVAILABLE = "Billing service is not available. Please try again later.";
    private static final String ERROR_STORE_UNAVAILABLE = "Store is not available. Please check your connection and try again.";
    
    /**
     * Factory method
     */
    public static FragFollowUpOffer newInstance() {
        return new FragFollowUpOffer();
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The conflict and success dialogs use this activity, captured at creation. showError
        // instead looks up the activity each time and shows nothing when detached.
        context = getActivity();
        Logger.log(TAG, "FragFollowUpOffer created - mirrors iOS FollowUpOfferView");
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_follow_up_offer, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        initializeViews(view);
        setupContent();
        setupClickListeners();
        initializeBilling();
        
        Logger.log(TAG, "Follow-up offer view created");
    }
    
    // ========== INITIALIZATION METHODS ========== //
    
    private void initializeViews(@NonNull View view) {
        closeButton = view.findViewById(R.id.btn_close);
        waveformIcon = view.findViewById(R.id.iv_waveform);
        titleText = view.findViewById(R.id.tv_title);
        subtitleText1 = view.findViewById(R.id.tv_subtitle1);
        subtitleText2 = view.findViewById(R.id.tv_subtitle2);
        freeTrialButton = view.findViewById(R.id.btn_free_trial);
        continueLiteButton = view.findViewById(R.id.btn_continue_lite);
    }
    
    private void setupContent() {
        titleText.setText("Try Pro + Intelligence");
        subtitleText1.setText("We've just met, so no commitment required.");
        subtitleText2.setText("Try every feature free for 7 days and decide later.");
        
        // Set button texts
        String intelligencePrice = getYearlyIntelligencePrice();
        // The text is built once, in onViewCreated. A price that becomes available later is not
        // shown until the view is recreated.
        freeTrialButton.setText("Start Free Trial — 7 Days\nThen " + intelligencePrice + "/year");
        continueLiteButton.setText("Continue with Lite");
    }
    
    private void setupClickListeners() {
        // Close button - treated same as continue lite
        closeButton.setOnClickListener(v -> {
            Logger.log(TAG, "Close button pressed - proceeding with lite");
            handleLiteSelection();
        });
        
        // Free trial button - starts actual purchase flow
        freeTrialButton.setOnClickListener(v -> {
            Logger.log(TAG, "Free trial button pressed - starting Intelligence yearly purchase");
            startPurchaseFlow("sub_bible_memory_pro_bible_intelligence:yearly2");
        });
        
        // Continue lite button - proceed with normal onboarding flow
        continueLiteButton.setOnClickListener(v -> {
            Logger.log(TAG, "Continue lite button pressed - proceeding with lite");
            handleLiteSelection();
        });
    }
    
    // ========== IAP FUNCTIONALITY ========== //
    
    /**
     * Gets yearly Intelligence price from Google Play Store, falling back to a fixed price.
     */
    private String getYearlyIntelligencePrice() {
        if (AppController.mBillingManager != null) {
            String sku = "sub_bible_memory_pro_bible_intelligence:yearly2";
            
            // Try to get base plan price first
            String basePlanPrice = AppController.mBillingManager.getBasePlanPrice(sku);
            // Price lookup order: base plan price, then the one-time price, then the first pricing
            // phase of the first subscription offer, then the fixed string. An empty base plan
            // price is treated as missing.
            if (basePlanPrice != null && !basePlanPrice.isEmpty()) {
                return basePlanPrice;
            }
            
            // Fallback to product details price
            ProductDetails productDetails = AppController.mBillingManager.getProductOrSubscription(sku);
            if (productDetails != null) {
                if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                    return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                } else if (productDetails.getSubscriptionOfferDetails() != null && 
                          !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                    // For subscriptions, get the first offer's first pricing phase
                    ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
                    if (offerDetails.getPricingPhases() != null
                            && !offerDetails.getPricingPhases().getPricingPhaseList().isEmpty()) {
                        // The formatted price string is used as given by the billing library,
                        // already localized.
                        return offerDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                    }
                }
            }
        }
        // Used when the manager is null or none of the lookups produce a price.
        return "$49.99";
    }
    
    /**
     * Starts purchase flow for Google Play Store.
     * 
     * @param productId Product or subscription ID to purchase
     */
    private void startPurchaseFlow(@NonNull String productId) {
        // Runs only from the free trial button. Each check below returns early with its own
        // message.
        Logger.log(TAG, "[IAP] Starting purchase flow for product: " + productId);
        
        // Check if billing is ready
        if (!isBillingReady()) {
            Logger.log(TAG, "[IAP] Billing not ready - BillingManager available: " + 
                (AppController.mBillingManager != null));
            showError(ERROR_STORE_UNAVAILABLE);
            return;
        }
        
        // Check for existing subscription conflict
        if (SubscriptionStatusManager.hasActiveSubscription(getContext())) {
            Logger.log(TAG, "[IAP] User has active subscription - showing conflict dialog");
            showSubscriptionConflictDialog(productId);
            return;
        }
        
        // Start purchase flow
        if (AppController.mBillingManager == null) {
            Logger.log(TAG, "[IAP] BillingManager is null");
            showError(ERROR_BILLING_UNAVAILABLE);
            return;
        }
        
        try {
            // Check if this is a subscription or consumable product
            if (SubscriptionStatusManager.isSubscriptionProduct(productId)) {
                AppController.mBillingManager.initSubscriptionFlow(mPurchaseListener, productId);
            } else {
                AppController.mBillingManager.initPurchaseFlow(mPurchaseListener, productId);
            }
        } catch (Exception e) {
            // Only exceptions thrown while starting the flow are caught here. Later purchase
            // results arrive through mPurchaseListener.
            showError("Failed to start purchase. Error: " + e.getMessage());
        }
    }
    
    /**
     * Checks if billing is ready for purchases.
     */
    private boolean isBillingReady() {
        // This is true only if the manager existed when the view was created. If it is created
        // later, this stays false until the view is recreated.
        return AppController.mBillingManager != null && billingSetupComplete;
    }
    
    /**
     * Shows subscription conflict dialog when user already has an active subscription.
     */
    private void showSubscriptionConflictDialog(@NonNull String productId) {
        new AlertStacked(context)
            .setTitle("Subscription Change")
            .setMessage("You already have an active subscription. Would you like to change to Intelligence yearly plan?")
            .setPositiveButton("Change", (dialog, which) -> {
                // Allow purchase after user confirms - handle subscription vs consumable
                if (SubscriptionStatusManager.isSubscriptionProduct(productId)) {
                    // The purchase starts only after the user presses Change. Cancel closes the
                    // dialog without a purchase.
                    AppController.mBillingManager.initSubscriptionFlow(mPurchaseListener, productId);
                } else {
                    AppController.mBillingManager.initPurchaseFlow(mPurchaseListener, productId);
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    /**
     * Shows error message to user.
     */
    private void showError(@NonNull String message) {
        // With no attached activity the error is dropped silently.
        if (getActivity() != null) {
            new AlertStacked(getActivity())
                    .setTitle("Error")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }
    
    /**
     * Registers the purchase listener with the billing manager.
     */
    private void initializeBilling() {
        // This is the only place billingSetupComplete becomes true, and it is never reset. It runs
        // on every view creation, so the listener is registered again each time.
        if (AppController.mBillingManager != null) {
            AppController.mBillingManager.registerPurchaseListener(mPurchaseListener);
            billingSetupComplete = true;
            Logger.log(TAG, "[IAP] Billing manager initialized successfully");
        } else {
            Logger.log(TAG, "[IAP] Warning: BillingManager is null during initialization");
        }
    }
    
    /**
     * Purchase listener that refreshes the UI and routes to the post-purchase flow.
     */
    private final PurchaseListener mPurchaseListener = new PurchaseListener() {
        // requireActivity throws IllegalStateException if the billing callback arrives after this
        // fragment is detached.
        @Override
        public FragmentActivity getFragmentActivity() {
            return requireActivity();
        }
        
        @Override
        public void onPurchaseSuccess(@NonNull String productId) {
            Logger.log(TAG, "[IAP] Purchase success callback received for SKU: " + productId);
            Logger.log(TAG, "[IAP] Has Intelligence access: " + 
                SubscriptionStatusManager.hasIntelligenceAccess(getContext()));
            
            // Both refresh steps run before the success dialog, so ads and Intelligence status are
            // already updated when the user sees it.
            try {
                // Force refresh all relevant UI components
                Logger.log(TAG, "[IAP] Refreshing UI components...");
                
                // Refresh BibleIntelligence fragment if it exists
                refreshBibleIntelligenceStatus();
                
                // Refresh any main activity banners
                refreshMainActivityBanners();
                
                // Show success dialog then handle post-purchase flow
                Logger.log(TAG, "[IAP] Showing success dialog");
                // Navigation waits for the user to press OK. Until then the user stays on this
                // screen.
                new AlertStacked(context)
                    .setTitle("License Activated")
                    .setMessage("Thank you for purchasing! Your new features are now available.")
                    .setPositiveButton("OK", (dialog, which) -> {
                        Logger.log(TAG, "[IAP] User acknowledged success - handling post-purchase flow");
                        handlePostPurchaseFlow();
                    })
                    .show();
                    
            } catch (Exception e) {
                Logger.log(TAG, "[IAP] Error in purchase success handler: " + 
                    e.getClass().getSimpleName() + " - " + e.getMessage());
                // Fallback dialog if UI updates fail
                new AlertStacked(context)
                    .setTitle("Purchase Complete")
                    .setMessage("Your purchase was successful! Please restart the app to activate new features.")
                    .setPositiveButton("OK", (dialog, which) -> handlePostPurchaseFlow())
                    .show();
            }
        }
    };
    
    // ========== POST-PURCHASE FLOW ========== //
    
    /**
     * Handles post-purchase flow - always in onboarding context.
     * 
     * - Not logged in -> onboarding sign-in screen
     * - Logged in -> finish onboarding
     */
    private void handlePostPurchaseFlow() {
        Logger.log(TAG, "[IAP] Post-purchase flow - always in onboarding context");
        
        // Logged in means a user name is set and the user is a web user
        String userName = ScriptureBrain.getInstance(getContext()).sUserName;
        boolean isWebUser = Utilities.isWebUser(getContext());
        // A user name alone is not enough. Without web-user status the user counts as logged out
        // and is sent to the sign-in screen.
        boolean isLoggedIn = userName != null && !userName.isEmpty() && isWebUser;
        
        // Only whether a name is set is logged, never the name itself.
        Logger.log(TAG, "[IAP] Onboarding flow - isLoggedIn: " + isLoggedIn + ", userName: " + (userName != null ? "[set]" : "null"));
        
        if (!isLoggedIn) {
            // User not logged in -> navigate to sign-in screen
            Logger.log(TAG, "[IAP] Navigating to login screen");
            navigateToLogin();
        } else {
            // User already logged in -> finish onboarding flow
            Logger.log(TAG, "[IAP] User already logged in - finishing onboarding");
            finishOnboarding();
        }
    }
    
    // ========== BUTTON HANDLERS ========== //
    
    /**
     * Handles lite selection - same as purchase completion but without purchase.
     */
    private void handleLiteSelection() {
        // Close, back and Continue with Lite all take the same route as a finished purchase. Where
        // the user lands depends only on login state.
        Logger.log(TAG, "[IAP] Handling lite version selection during onboarding");
        // For lite/continue, always use the same onboarding flow
        handlePostPurchaseFlow();
    }
    
    /**
     * Navigates to the onboarding sign-in screen.
     */
    private void navigateToLogin() {
        Logger.log(TAG, "[IAP] Navigating to onboarding sign-in screen (with Continue without signup option)");
        
        try {
            Utilities.transact(new FragOnboardingSignIn());
            Logger.log(TAG, "[IAP] Onboarding sign-in navigation successful");
        } catch (Exception e) {
            Logger.log(TAG, "[IAP] Error navigating to onboarding sign-in: " + 
                e.getClass().getSimpleName() + " - " + e.getMessage());
            // Fallback - go back
            requireActivity().onBackPressed();
        }
    }
    
    /**
     * Finishes onboarding.
     */
    private void finishOnboarding() {
        Logger.log(TAG, "[IAP] Finishing onboarding flow");
        
        try {
            // Any exception here falls back to a back press rather than leaving the user on this
            // screen.
            OnboardingState.finish(requireActivity());
            Logger.log(TAG, "[IAP] Onboarding finished successfully");
        } catch (Exception e) {
            Logger.log(TAG, "[IAP] Error finishing onboarding: " + 
                e.getClass().getSimpleName() + " - " + e.getMessage());
            // Fallback - go back
            requireActivity().onBackPressed();
        }
    }
    
    /**
     * Safely removes this fragment, popping the back stack when there is one.
     */
    private void closeFragment() {
        try {
            FragmentManager fm = getParentFragmentManager();
            
            // Check if this fragment is part of a back stack
            if (fm.getBackStackEntryCount() > 0) {
                // If part of back stack, pop it
                fm.popBackStack();
                Logger.log(TAG, "[Navigation] Popped follow-up offer fragment from back stack");
            } else {
                // If not in back stack, remove directly
                fm.beginTransaction()
                    .remove(this)
                    .commit();
                Logger.log(TAG, "[Navigation] Removed follow-up offer fragment directly");
            }
        } catch (Exception e) {
            Logger.log(TAG, "[Navigation] Error closing fragment gracefully: " + e.getMessage());
            // Fallback - go back via the activity
            requireActivity().onBackPressed();
        }
    }
    
    /**
     * Refreshes BibleIntelligence fragment status after purchase.
     */
    private void refreshBibleIntelligenceStatus() {
        Logger.log(TAG, "[IAP] Refreshing BibleIntelligence subscription status");
        
        try {
            // This uses the activity's fragment manager, not this fragment's parent manager,
            // because the panes live in the activity frames.
            androidx.fragment.app.FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            
            // Look for BibleIntelligence fragment in the left and right frames
            androidx.fragment.app.Fragment leftFragment = fragmentManager.findFragmentById(R.id.frameLeft);
            androidx.fragment.app.Fragment rightFragment = fragmentManager.findFragmentById(R.id.frameRight);
            
            BibleIntelligenceFragment intelligenceFragment = null;
            
            // Check left pane first
            if (leftFragment instanceof BibleIntelligenceFragment) {
                intelligenceFragment = (BibleIntelligenceFragment) leftFragment;
                Logger.log(TAG, "[IAP] Found BibleIntelligence fragment in left panel");
            }
            // Check right pane if not found in left
            else if (rightFragment instanceof BibleIntelligenceFragment) {
                intelligenceFragment = (BibleIntelligenceFragment) rightFragment;
                Logger.log(TAG, "[IAP] Found BibleIntelligence fragment in right panel");
            }
            
            // Refresh if fragment found
            if (intelligenceFragment != null) {
                intelligenceFragment.refreshSubscriptionStatus();
                Logger.log(TAG, "[IAP] BibleIntelligence refresh triggered");
            } else {
                Logger.log(TAG, "[IAP] BibleIntelligence fragment not found - skipping refresh");
            }
            
        } catch (Exception e) {
            Logger.log(TAG, "[IAP] Error refreshing BibleIntelligence status: " + 
                e.getClass().getSimpleName() + " - " + e.getMessage());
        }
    }
    
    /**
     * Refreshes main activity banners after purchase.
     * Updates ad visibility based on the new license status.
     */
    private void refreshMainActivityBanners() {
        Logger.log(TAG, "[IAP] Refreshing main activity banners");
        
        try {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity instanceof com.welvanex.fenvomex.ActivityMain) {
                com.welvanex.fenvomex.ActivityMain mainActivity = 
                    (com.welvanex.fenvomex.ActivityMain) activity;
                
                // Update ads visibility based on new license status
                boolean isLicensed = Utilities.isLicensed(getContext());
                Logger.log(TAG, "[IAP] User license status: " + (isLicensed ? "Licensed" : "Unlicensed"));
                
                if (isLicensed) {
                    // Hide ads for licensed users
                    mainActivity.hideAds();
                    Logger.log(TAG, "[IAP] Hiding ads for licensed user");
                } else {
                    // Show ads for unlicensed users
                    mainActivity.showAds();
                    Logger.log(TAG, "[IAP] Showing ads for unlicensed user");
                }
                
            } else {
                Logger.log(TAG, "[IAP] Activity is not ActivityMain - banner refresh skipped");
            }
            
        } catch (Exception e) {
            Logger.log(TAG, "[IAP] Error refreshing main activity banners: " + 
                e.getClass().getSimpleName() + " - " + e.getMessage());
        }
    }
    
    // ========== LIFECYCLE METHODS ========== //
    
    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "Follow-up offer fragment resumed");
        
        // Hide the action bar and toolbar title for a full-screen view
        if (getActivity() != null) {
            // The host must be ActivityMain. Any other activity makes this cast throw.
            ActivityMain activityMain = (ActivityMain) getActivity();
            if (activityMain.getSupportActionBar() != null) {
                activityMain.getSupportActionBar().hide();
            }
            
            View toolbarTitle = activityMain.findViewById(R.id.toolbar_title);
            if (toolbarTitle != null) {
                toolbarTitle.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG, "Follow-up offer fragment paused");
    }
    
    /**
     * The listener is removed here, not when the view is destroyed. It stays registered while the
     * fragment lives without a view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "Follow-up offer fragment destroyed");
        
        // IAP cleanup - unregister purchase listener
        if (AppController.mBillingManager != null) {
            AppController.mBillingManager.unregisterPurchaseListener();
            Logger.log(TAG, "[IAP] Billing manager listener unregistered");
        }
    }
    
    /**
     * Handle system back button - should continue with lite.
     */
    public boolean onBackPressed() {
        Logger.log(TAG, "Back button pressed - treating as lite selection");
        handleLiteSelection();
        // Returning true reports the press as handled after routing.
        return true;
    }
}
