package com.welvanex.fenvomex;

import static android.graphics.Typeface.BOLD;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.ProductDetails;
import com.welvanex.AppController;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.iab.ProductDetailsListener;
import com.welvanex.iab.PurchaseListener;
import com.welvanex.fenvomex.onboarding.FragOnboardingSignIn;
import com.welvanex.fenvomex.util.Logger;
import com.fenvomex.bibleintelligence.BibleIntelligenceFragment;
import com.fenvomex.bibleintelligence.BibleIntelligenceHelper;
import com.fenvomex.bibleintelligence.BibleIntelligencePrivacyFragment;
import com.fenvomex.bibleintelligence.BibleIntelligenceTermsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscription Upgrade Fragment - New UI Design
 * Offers the Pro plan, the Pro + Bible Intelligence plan and, during onboarding, the Lite version
 * Features segmented control for Yearly/Lifetime billing cycles
 */
public class FragSubscriptionUpgrade extends STFragment {
    private static final String TAG = "FragSubscriptionUpgrade";

    // Error messages
    private static final String ERROR_STORE_UNAVAILABLE = "Store is not available. Please check your connection and try again.";
    private static final String ERROR_NO_PLAN_SELECTED = "Please select a subscription plan first.";
    private static final String ERROR_BILLING_UNAVAILABLE = "Billing service is not available. Please try again later.";

    private FragmentActivity context;
    /**
     * Overwritten in onCreate. The display mode may then force it: COMPACT turns MONTHLY into
     * YEARLY, and PAID_ONLY forces LIFETIME.
     */
    private BillingCycle selectedBillingCycle = BillingCycle.LIFETIME;
    
    public enum PlanType {
        PRO("Bible Memory PRO"),
        INTELLIGENCE("Bible Memory PRO + Intelligence"),
        LITE("Bible Memory Lite Version");

        private final String displayName;
        PlanType(String displayName) {
            this.displayName = displayName;
        }
        public String getDisplayName() {
            return displayName;
        }
    }
    
    // UI Components
    private LinearLayout segmentedControl;
    private TextView segmentMonthly, segmentYearly, segmentLifetime;
    private LinearLayout planCardsContainer;
    private LinearLayout proPlanCardContainer, intelligencePlanCardContainer, litePlanCardContainer;
    
    // PRO Plan Card Views
    private CardView proPlanCard;
    private TextView proPlanTitle, proPlanSubtitle, proPlanPrice;
    private LinearLayout proBasicFeaturesContainer, proAdditionalFeaturesContainer;
    private LinearLayout proViewFeaturesButton;
    private TextView proViewFeaturesText;
    private ImageView proViewFeaturesArrow;
    
    // Intelligence Plan Card Views
    private CardView intelligencePlanCard;
    private TextView intelligencePlanTitle, intelligencePlanSubtitle, intelligencePlanPrice, intelligencePlanPricing;
    private LinearLayout intelligenceFeaturesHeader, intelligenceFeaturesContainer, intelligenceBestValueChip;
    private ImageView intelligenceFeaturesArrow;
    
    // LITE Plan Card Views
    private CardView litePlanCard;
    private TextView litePlanTitle, litePlanSubtitle, litePlanPrice;
    
    private LinearLayout seeOtherPlansButton, loadingContainer;
    
    private Button actionButton;
    private TextView termsButton, privacyButton, restoreButton;
    
    // Header Views
    private ImageButton backButton;
    private TextView onboardingTitleText;
    

    // Data
    private List<SubscriptionPlan> subscriptionPlans = new ArrayList<>();
    private boolean isOnboarding = false;
    private boolean showBackButton = false; // Controls whether to show back button in onboarding mode
    private DisplayMode displayMode = DisplayMode.FULL; // Controls what UI elements to show
    private String callingScreen = null; // Tracks which screen launched this fragment
    private boolean showFollowUpOffer = false; // Controls whether to show follow-up offer after main onboarding
    private boolean shouldProceedWithLiteOnDismiss = false; // Track if we should proceed with lite when follow-up offer is dismissed

    // UI state flags
    private boolean showAllProFeatures = false;
    private boolean showAllIntelligenceFeatures = false;
    /**
     * Read by onActionButtonClick to decide what to buy. The select* methods keep it in step with
     * the button label.
     */
    private PlanType selectedPlan = PlanType.INTELLIGENCE; // Default to Intelligence plan
    /**
     * true only after a store reply produced at least one real price. It gates the fallback
     * product callback and the timeout.
     */
    private boolean billingSetupComplete = false; // Track if billing data is loaded
    
    
    /**
     * Display modes for different contexts
     */
    public enum DisplayMode {
        FULL,           // Show Yearly/Lifetime segments and "See other plans"
        COMPACT,        // Show Yearly/Lifetime segments without "See other plans"
        PAID_ONLY       // Show Lifetime only
    }
    
    public enum BillingCycle {
        MONTHLY("Monthly"),
        YEARLY("Yearly"),
        LIFETIME("Lifetime");

        private final String displayName;
        BillingCycle(String displayName) {
            this.displayName = displayName;
        }
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * Mutable record. updatePlanPricing rewrites price and priceMicros in place after the store
     * replies. name and billingCycle together form the label shown in the subscription-change
     * dialog.
     */
    public static class SubscriptionPlan {
        public String productId;
        public String name;
        public String billingCycle;
        public String trialText;
        public boolean hasTrial;
        public boolean hasIntelligence;
        public boolean hasPro;
        public boolean isMostPopular;
        public String price;
        /**
         * Stays 0 until updatePlanPricing finds store details for this product.
         */
        public long priceMicros; // Price in micros

        public SubscriptionPlan(String productId, String name, String billingCycle, String trialText,
                               boolean hasTrial, boolean hasIntelligence, boolean hasPro, boolean isMostPopular, String price) {
            this.productId = productId;
            this.name = name;
            this.billingCycle = billingCycle;
            this.trialText = trialText;
            this.hasTrial = hasTrial;
            this.hasIntelligence = hasIntelligence;
            this.hasPro = hasPro;
            this.isMostPopular = isMostPopular;
            // A null price is stored as "Loading..." so the field is never null.
            this.price = price == null ? "Loading..." : price;
            this.priceMicros = 0; // Will be populated from BillingManager
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Captured once in onCreate. Dialogs, toasts, pro checks and orientation unlocking all use
        // this reference.
        context = getActivity();
        
        // Get arguments
        Bundle args = getArguments();
        // Missing arguments keep the field defaults: not onboarding, FULL mode, no calling screen.
        if (args != null) {
            isOnboarding = args.getBoolean("isOnboarding", false);
            showBackButton = args.getBoolean("showBackButton", false);
            callingScreen = args.getString("callingScreen", null);
            String mode = args.getString("displayMode", "FULL");
            // An unknown mode name falls back to FULL instead of throwing.
            try {
                displayMode = DisplayMode.valueOf(mode.toUpperCase());
            } catch (Exception e) {
                displayMode = DisplayMode.FULL;
            }
            
        }

        // Check if we're in onboarding mode from OnboardingState (but don't override explicit parameter)
        if (!isOnboarding && OnboardingState.inProcess(requireActivity())) {
            // Onboarding state can only switch the flag on. An explicit true argument is never
            // cleared.
            isOnboarding = true;
        }
        
        // Initialize plans based on user status
        initializeSubscriptionPlans();
        // Runs after the plan list is built and before any view exists, so it only sets fields.
        // Pro users start on YEARLY and everyone else on LIFETIME; both start on INTELLIGENCE.
        setInitialPlanBasedOnUserType();
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Use the new layout that matches the redesigned UI
        return inflater.inflate(R.layout.frag_subscription_upgrade_new, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        initializeViews(view);
        setupUI();
        setupClickListeners();
        
        // Runs after the first layout pass. It un-hides all sections and hides the global loading
        // popup before any store reply, so default prices show immediately. Billing starts only
        // after the views are bound, because its callbacks write into them.
        view.post(() -> {
            forceShowContent();
            hideGlobalLoadingPopup();
        });
        
        // Initialize billing and prepare for real-time pricing
        initializeBilling();
    }
    
    private void initializeViews(View view) {
        // Segmented Control
        segmentedControl = view.findViewById(R.id.billing_cycle_segmented_control);
        segmentMonthly = view.findViewById(R.id.segment_monthly);
        segmentYearly = view.findViewById(R.id.segment_yearly);
        segmentLifetime = view.findViewById(R.id.segment_lifetime);
        
        // Plan Cards
        planCardsContainer = view.findViewById(R.id.plan_cards_container);
        proPlanCardContainer = view.findViewById(R.id.pro_plan_card_container);
        intelligencePlanCardContainer = view.findViewById(R.id.intelligence_plan_card_container);
        litePlanCardContainer = view.findViewById(R.id.lite_plan_card_container);
        
        // PRO Plan Card
        proPlanCard = view.findViewById(R.id.pro_plan_card);
        proPlanTitle = view.findViewById(R.id.pro_plan_title);
        proPlanSubtitle = view.findViewById(R.id.pro_plan_subtitle);
        proPlanPrice = view.findViewById(R.id.pro_plan_price);
        proBasicFeaturesContainer = view.findViewById(R.id.pro_basic_features_container);
        proAdditionalFeaturesContainer = view.findViewById(R.id.pro_additional_features_container);
        proViewFeaturesButton = view.findViewById(R.id.pro_view_features_button);
        proViewFeaturesText = view.findViewById(R.id.pro_view_features_text);
        proViewFeaturesArrow = view.findViewById(R.id.pro_view_features_arrow);
        
        // Intelligence Plan Card
        intelligencePlanCard = view.findViewById(R.id.intelligence_plan_card);
        intelligencePlanTitle = view.findViewById(R.id.intelligence_plan_title);
        intelligencePlanSubtitle = view.findViewById(R.id.intelligence_plan_subtitle);
        intelligencePlanPrice = view.findViewById(R.id.intelligence_plan_price);
        intelligencePlanPricing = view.findViewById(R.id.intelligence_plan_pricing);
        intelligenceFeaturesHeader = view.findViewById(R.id.intelligence_features_header);
        intelligenceFeaturesContainer = view.findViewById(R.id.intelligence_features_container);
        intelligenceFeaturesArrow = view.findViewById(R.id.intelligence_features_arrow);
        intelligenceBestValueChip = view.findViewById(R.id.intelligence_best_value_chip);
        
        // LITE Plan Card (for onboarding)
        litePlanTitle = view.findViewById(R.id.lite_plan_title);
        litePlanSubtitle = view.findViewById(R.id.lite_plan_subtitle);
        litePlanPrice = view.findViewById(R.id.lite_plan_price);
        
        // See Other Plans Button
        seeOtherPlansButton = view.findViewById(R.id.see_other_plans_button);

        // Loading
        loadingContainer = view.findViewById(R.id.loading_container);
        
        // Buttons
        actionButton = view.findViewById(R.id.action_button);
        termsButton = view.findViewById(R.id.terms_button);
        privacyButton = view.findViewById(R.id.privacy_button);
        restoreButton = view.findViewById(R.id.restore_button);
        
        // Header Views
        backButton = view.findViewById(R.id.btn_back);
        onboardingTitleText = view.findViewById(R.id.txt_onboarding_title);

        setupHeaderButtons(view);
    }
    
    /**
     * Display mode must be applied before the cards are drawn. The mode can change
     * selectedBillingCycle, and the cards must render with the adjusted cycle.
     */
    private void setupUI() {
        setupSegmentedControl();
        configureUIForDisplayMode();
        updatePlanCardsForBillingCycle();
    }
    
    private void setupSegmentedControl() {
        updateSegmentedControlSelection(); // Set initial state
    }
    
    
    /**
     * Re-tapping the current cycle does nothing. A real change redraws the cards, and each
     * show*Plans call re-selects a plan, which replaces whatever card the user had picked.
     */
    private void selectBillingCycle(BillingCycle billingCycle) {
        if (selectedBillingCycle != billingCycle) {
            selectedBillingCycle = billingCycle;
            // Reset features view when changing billing cycle
            showAllProFeatures = false;
            
            updateSegmentedControlSelection();
            updatePlanCardsForBillingCycle();
        }
    }
    
    
    private void setupHeaderButtons(View view) {
        OnboardingState.inProcess(getActivity());

        // Keep the back button hidden in every flow
        if (backButton != null) {
            backButton.setVisibility(View.GONE);
        }
        
        // Show close button in top-right
        View btnCloseOnboarding = view.findViewById(R.id.btn_close_onboarding);
        if (btnCloseOnboarding != null) {
            btnCloseOnboarding.setVisibility(View.VISIBLE);
            btnCloseOnboarding.setOnClickListener(v -> handleCloseButtonPressed());
        }
    }
    
    /**
     * Handle close button press - behavior depends on onboarding status
     */
    private void handleCloseButtonPressed() {
        Logger.log(TAG, "[Navigation] Close button pressed - isOnboarding: " + isOnboarding);
        
        // During onboarding, closing never leaves directly. It always shows the follow-up offer
        // first.
        if (isOnboarding) {
            // Onboarding mode: always show follow-up offer first, then proceed with lite
            Logger.log(TAG, "[FollowUp] Showing follow-up offer during onboarding");
            shouldProceedWithLiteOnDismiss = true; // Flag to proceed with lite when dismissed
            showFollowUpOfferFragment();
            
        } else {
            // Returning user mode: navigate back to home screen
            Logger.log(TAG, "[Navigation] Normal flow - navigating back to home");
            navigateBackToHome();
        }
    }
    
    /**
     * Show the follow-up offer fragment (FragFollowUpOffer)
     */
    private void showFollowUpOfferFragment() {
        Logger.log(TAG, "[FollowUp] Launching FragFollowUpOffer");

        try {
            FragFollowUpOffer followUpOffer = FragFollowUpOffer.newInstance();
            
            // Use the current fragment's container if available, otherwise fallback to content view
            int containerView = android.R.id.content;
            // Replaces this fragment in its own container so the offer takes its place.
            // android.R.id.content is used only when getId() equals View.NO_ID.
            if (this.getId() != View.NO_ID) {
                containerView = this.getId();
            }
            
            // Added to the back stack, so Back returns from the offer to this screen.
            getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(containerView, followUpOffer)
                .addToBackStack("FollowUpOffer")
                .commit();
                
            Logger.log(TAG, "[FollowUp] Follow-up offer fragment launched successfully");
        } catch (Exception e) {
            // If the transaction throws (for example, there is no activity), the user is not left
            // stuck. The flow continues as if Lite was chosen.
            Logger.log(TAG, "[FollowUp] Error launching follow-up offer: " + e.getMessage());
            // Fallback: proceed directly with lite selection
            handleLiteSelection();
        }
    }
    
    /**
     * Navigate to onboarding sign-in screen for new users during full onboarding
     */
    private void navigateToSignUpInScreen() {
        Utilities.transact(new FragOnboardingSignIn());

    }
    
    /**
     * Navigate back to home screen for existing user flow (upgrade screen scenario)
     */
    private void navigateBackToHome() {
        try {
            // Check if this fragment is already in frameLeft (Bible Intelligence tablet layout)
            boolean isInFrameLeft = isFragmentInFrameLeft();
            boolean isFromBibleIntelligence = isLaunchedFromBibleIntelligenceFlow();
            boolean isTablet = Utilities.isTablet(getActivity());
            
            // Checked in order. Being hosted in frameLeft wins over every other rule. Only after
            // that does the phone/tablet split for the Bible Intelligence flow apply.
            if (isInFrameLeft) {
                // Fragment is already in frameLeft - just pop back stack to stay in Bible Intelligence context
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            } else if (isFromBibleIntelligence && !isTablet) {
                // Phone only: pop back past the subscription upgrade entry
                if (getActivity() != null) {
                    // Pops the entry named "SubscriptionUpgrade" and everything above it. This
                    // needs the transaction that opened this screen to use that exact name.
                    // Without a matching entry, nothing is popped.
                    getActivity().getSupportFragmentManager().popBackStack("SubscriptionUpgrade", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } else if (isFromBibleIntelligence && isTablet) {
                // Tablet: Pop back to return to the previous Bible Intelligence fragment
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            } else {
                // Regular navigation - use BottomNavigationController if available, otherwise fallback
                if (BottomNavigationController.getInstance() != null) {
                    BottomNavigationController.getInstance().popFragment();
                } else {
                    // Fallback to traditional close
                    closeFragment();
                }
            }
        } catch (Exception e) {
            // Error navigating to home - fallback to traditional close
            closeFragment();
        }
    }
    
    /**
     * Check if this fragment is currently in the left frame (frameLeft)
     */
    private boolean isFragmentInFrameLeft() {
        try {
            // Compares the id of the direct parent view, which is the container this fragment's
            // view was added to. Any failure counts as "not in frameLeft".
            if (getView() != null && getView().getParent() != null) {
                View parent = (View) getView().getParent();
                return parent.getId() == R.id.frameLeft;
            }
        } catch (Exception e) {
            // Error checking frame location
        }
        return false;
    }
    
    /**
     * Check if this fragment was launched from Bible Intelligence flow
     */
    private boolean isLaunchedFromBibleIntelligenceFlow() {
        try {
            if (getActivity() != null) {
                // Detection works by fragment tags in the activity's manager. It is independent of
                // the callingScreen argument that isLaunchedFromBibleIntelligence reads.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                
                // Check if BibleIntelligence fragment is currently in any frame
                if (fm.findFragmentByTag("BibleIntelligence") != null) {
                    return true;
                }
                
                // Check if there are Bible Intelligence related fragments in back stack
                if (fm.findFragmentByTag("BibleIntelligenceTerms") != null ||
                    fm.findFragmentByTag("BibleIntelligencePrivacy") != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Error checking Bible Intelligence flow
        }
        return false;
    }
    
    /**
     * Check if there is navigation history to go back to
     */
    private boolean canNavigateBack() {
        try {
            if (getActivity() == null) {
                return false;
            }
            // Check if there are fragments in the back stack
            return getParentFragmentManager().getBackStackEntryCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Check if user has no previous navigation history
     */
    private boolean hasNoNavigationHistory() {
        return !canNavigateBack();
    }
    
    /**
     * The monthly segment has no click handler. A MONTHLY cycle is highlighted as Yearly, and
     * updatePlanCardsForBillingCycle draws yearly cards for it.
     */
    private void updateSegmentedControlSelection() {
        // Reset all segments
        segmentMonthly.setSelected(false);
        segmentYearly.setSelected(false);
        segmentLifetime.setSelected(false);
        
        // Set selected state based on current cycle
        switch (selectedBillingCycle) {
            case MONTHLY:
                segmentYearly.setSelected(true); // Default to yearly for monthly
                break;
            case YEARLY:
                segmentYearly.setSelected(true);
                break;
            case LIFETIME:
                segmentLifetime.setSelected(true);
                break;
        }
    }
    
    private void updatePlanCardsForBillingCycle() {
        // Update plan titles, prices, and features based on billing cycle
        switch (selectedBillingCycle) {
            case MONTHLY:
                // If monthly selected, show yearly plans
                showYearlyPlans();
                break;
            case YEARLY:
                showYearlyPlans();
                break;
            case LIFETIME:
                showLifetimePlans();
                break;
        }
    }
    
    private void showMonthlyPlans() {
        // Respect configureUIForDisplayMode() decisions
        if (!Utilities.isPro(context) && !isLaunchedFromBibleIntelligence()) {
            proPlanCard.setVisibility(View.VISIBLE);
        }
        intelligencePlanCard.setVisibility(View.VISIBLE);
        seeOtherPlansButton.setVisibility(View.VISIBLE);
        
        // Hide LITE card for monthly plans
        hideLiteVersionCard();
        
        // Update Pro plan for monthly
        proPlanTitle.setText("Bible Memory PRO");
        proPlanSubtitle.setText(createStyledPrice("$1.99", "/month"));
        proPlanPrice.setText(""); // Clear the right side
        
        intelligencePlanTitle.setText("Bible Memory PRO +");
        intelligencePlanSubtitle.setText("Bible Intelligence");
        intelligencePlanPrice.setText(""); // Clear the right side
        intelligencePlanPricing.setText(createStyledPrice("$5.99", "/month"));
        intelligenceBestValueChip.setVisibility(View.GONE);
        
        // Apply selection logic
        if (Utilities.isPro(context)) {
            selectIntelligencePlan();
        } else if (isLaunchedFromBibleIntelligence()) {
            selectIntelligencePlan();
        } else {
            selectProPlan();
        }

        // Update prices from BillingManager if available
        updatePlanPricesFromBilling();
    }
    
    private void showYearlyPlans() {
        // Show both plans for yearly
        // Respect configureUIForDisplayMode() decisions
        if (!Utilities.isPro(context) && !isLaunchedFromBibleIntelligence()) {
            // Only turns the Pro card on, never off. A GONE set by configurePlanCardsForUserType
            // for Pro users or Bible Intelligence launches therefore survives. The same condition
            // appears in the monthly and lifetime variants.
            proPlanCard.setVisibility(View.VISIBLE);
        }
        // For PRO users, don't override - let configureUIForDisplayMode() handle visibility
        intelligencePlanCard.setVisibility(View.VISIBLE);
        seeOtherPlansButton.setVisibility(View.VISIBLE);
        
        // Hide LITE card for yearly plans
        hideLiteVersionCard();
        
        // Update Pro plan for yearly with default pricing
        proPlanTitle.setText("Bible Memory PRO");
        proPlanSubtitle.setText(createStyledPrice("$9.99", "/year"));
        proPlanPrice.setText(""); // Clear the right side
        
        // Note: Pro features are static and set in layout
        
        intelligencePlanTitle.setText("Bible Memory PRO +");
        intelligencePlanSubtitle.setText("Bible Intelligence");
        intelligencePlanPrice.setText(""); // Clear the right side
        // Fixed span offsets for the default text. 0–6 covers "$49.99", 6–11 covers "/year", and
        // 11 to the end covers the trial text. If the literal changes, these indices must change
        // with it.
        SpannableString yearlyPricing = new SpannableString("$49.99/year 7-DAY FREE TRIAL");
        yearlyPricing.setSpan(new StyleSpan(BOLD), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        yearlyPricing.setSpan(new RelativeSizeSpan(1.4f), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        yearlyPricing.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        yearlyPricing.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 6, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        yearlyPricing.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 11, yearlyPricing.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        intelligencePlanPricing.setText(yearlyPricing);
        intelligenceBestValueChip.setVisibility(View.VISIBLE);
        
        // Apply selection logic - action button text is set by the select methods
        if (Utilities.isPro(context)) {
            selectIntelligencePlan();
        } else if (isLaunchedFromBibleIntelligence()) {
            selectIntelligencePlan();
        } else {
            selectProPlan();
        }

        // Update prices from BillingManager if available
        updatePlanPricesFromBilling();
    }
    
    /**
     * Hides "See other plans", since that button only switches to lifetime. It always preselects
     * the Intelligence plan, even for free users who had picked Pro.
     */
    private void showLifetimePlans() {
        // Show both plans for lifetime - only show LITE plan during onboarding mode
        // Respect configureUIForDisplayMode() decisions
        if (!Utilities.isPro(context) && !isLaunchedFromBibleIntelligence()) {
            proPlanCard.setVisibility(View.VISIBLE);
        }
        // For PRO users, don't override - let configureUIForDisplayMode() handle visibility
        intelligencePlanCard.setVisibility(View.VISIBLE);
        
        // Only show the LITE version card in onboarding mode for lifetime plans
        if (isOnboarding && selectedBillingCycle == BillingCycle.LIFETIME) {
            // showLifetimePlans is reached only for LIFETIME, so this reduces to isOnboarding.
            // Outside onboarding the Lite card stays hidden.
            showLiteVersionCard();
        } else {
            hideLiteVersionCard();
        }
        
        seeOtherPlansButton.setVisibility(View.GONE);
        
        // Update Pro plan for lifetime
        proPlanTitle.setText("Bible Memory PRO");
        proPlanSubtitle.setText(createStyledPrice("$19.99", " one-time purchase"));
        proPlanPrice.setText(""); // Clear the right side
        
        // Note: Pro features are static and set in layout
        
        intelligencePlanTitle.setText("Bible Memory PRO +");
        intelligencePlanSubtitle.setText("Bible Intelligence");
        intelligencePlanPrice.setText(""); // Clear the right side
        intelligencePlanPricing.setText(createStyledPrice("$99.99", " one-time purchase"));
        intelligenceBestValueChip.setVisibility(View.GONE);
        
        // Lifetime always preselects the Bible Intelligence plan
        selectIntelligencePlan();

        // Update prices from BillingManager if available
        updatePlanPricesFromBilling();
    }
    
    
    /**
     * Runs at the end of every show*Plans call, after the hard-coded defaults are set, so store
     * prices replace them whenever they are known. With no BillingManager the defaults stay
     * untouched.
     */
    private void updatePlanPricesFromBilling() {
        if (AppController.mBillingManager == null) {
            return;
        }
        
        // Get product IDs for current billing cycle
        String proProductId = getProProductIdForCycle();
        String intelligenceProductId = getIntelligenceProductIdForCycle();
        
        // Clear the right-side price text
        proPlanPrice.setText("");
        intelligencePlanPrice.setText("");
        
        // Update Pro plan price
        if (proProductId != null) {
            String basePlanPrice = getPriceForProduct(proProductId);
            if (basePlanPrice != null) {
                proPlanSubtitle.setText(createStyledPrice(basePlanPrice, getPeriodText()));
            }
        }
        
        // Update Intelligence plan price
        if (intelligenceProductId != null) {
            String basePlanPrice = getPriceForProduct(intelligenceProductId);
            if (basePlanPrice != null) {
                updateIntelligencePricing(basePlanPrice);
            }
        }
    }
    
    private void updateUIWithPricing() {
        if (getActivity() != null) {
            // Posts the work to the UI thread because it changes views. If the fragment has lost
            // its activity, the callback is dropped and the default prices stay.
            getActivity().runOnUiThread(() -> {
                // updatePlanPricing must run first. It fills each plan's price and reports whether
                // any real price arrived. updatePlanCardsForBillingCycle then redraws the cards,
                // which pulls the store prices again through updatePlanPricesFromBilling.
                billingSetupComplete = updatePlanPricing();
                updatePlanCardsForBillingCycle();
                hideGlobalLoadingPopup();
            });
        }
    }
    
    /**
     * Lookup order: the base-plan price from BillingManager, then the one-time offer's formatted
     * price, then the first pricing phase of the first subscription offer. An empty string counts
     * as missing. A null result leaves the card's hard-coded default text in place.
     */
    private String getPriceForProduct(String productId) {
        String basePlanPrice = AppController.mBillingManager.getBasePlanPrice(productId);
        if (basePlanPrice != null && !basePlanPrice.isEmpty()) {
            return basePlanPrice;
        }
        
        ProductDetails productDetails = AppController.mBillingManager.getProductOrSubscription(productId);
        if (productDetails != null) {
            if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
            
            if (productDetails.getSubscriptionOfferDetails() != null && 
                !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
                if (offerDetails.getPricingPhases() != null && 
                    !offerDetails.getPricingPhases().getPricingPhaseList().isEmpty()) {
                    return offerDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                }
            }
        }
        
        return null;
    }
    
    /**
     * Span bounds come from the string lengths, so any locale's formatted price works. Example:
     * "$49.99" plus "/year" gives priceEnd 6 and periodEnd 11. The fixed trial text then runs from
     * 11 to the end. Only YEARLY gets the trial suffix.
     */
    private void updateIntelligencePricing(String basePrice) {
        String periodText = getPeriodText();
        if (selectedBillingCycle == BillingCycle.YEARLY) {
            String pricing = basePrice + periodText + " 7-DAY FREE TRIAL";
            SpannableString spannableString = new SpannableString(pricing);
            int priceEnd = basePrice.length();
            int periodEnd = priceEnd + periodText.length();
            
            spannableString.setSpan(new StyleSpan(BOLD), 0, priceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(1.4f), 0, priceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0, priceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), priceEnd, periodEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), periodEnd, pricing.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            intelligencePlanPricing.setText(spannableString);
        } else {
            intelligencePlanPricing.setText(createStyledPrice(basePrice, periodText));
        }
    }
    
    private String getPeriodText() {
        switch (selectedBillingCycle) {
            case MONTHLY:
                return "/month";
            case YEARLY:
                return "/year";
            case LIFETIME:
                return " one-time purchase";
            default:
                return "";
        }
    }
    
    /**
     * MONTHLY still returns a monthly product id. Only the cycle field decides which product gets
     * bought, whichever segment is highlighted.
     */
    private String getProProductIdForCycle() {
        switch (selectedBillingCycle) {
            case MONTHLY:
                return "sub_bible_memory_pro:monthly";
            case YEARLY:
                return "sub_bible_memory_pro:yearly";
            case LIFETIME:
                return "bible_memory_pro_lifetime";
            default:
                return null;
        }
    }
    
    /**
     * The Intelligence card sells the combined Pro + Intelligence products, not the
     * "sub_bible_intelligence:*" entries. Each id here must match an entry in
     * initializeSubscriptionPlans, or the conflict dialog falls back to "this plan".
     */
    private String getIntelligenceProductIdForCycle() {
        switch (selectedBillingCycle) {
            case MONTHLY:
                return "sub_bible_memory_pro_bible_intelligence:monthly";
            case YEARLY:
                return "sub_bible_memory_pro_bible_intelligence:yearly2";
            case LIFETIME:
                return "bible_memory_pro_bible_intelligence_lifetime";
            default:
                return null;
        }
    }
    
    private void toggleProFeatures() {
        showAllProFeatures = !showAllProFeatures;
        if (showAllProFeatures) {
            proAdditionalFeaturesContainer.setVisibility(View.VISIBLE);
            proViewFeaturesText.setText("Collapse features");
            proViewFeaturesArrow.setImageResource(R.drawable.ic_arrow_up_angled);
        } else {
            proAdditionalFeaturesContainer.setVisibility(View.GONE);
            proViewFeaturesText.setText("View all features...");
            proViewFeaturesArrow.setImageResource(R.drawable.ic_arrow_down_angled);
        }
    }
    
    private void toggleIntelligenceFeatures() {
        showAllIntelligenceFeatures = !showAllIntelligenceFeatures;
        if (showAllIntelligenceFeatures) {
            intelligenceFeaturesContainer.setVisibility(View.VISIBLE);
            intelligenceFeaturesArrow.setImageResource(R.drawable.ic_arrow_up_angled);
        } else {
            intelligenceFeaturesContainer.setVisibility(View.GONE);
            intelligenceFeaturesArrow.setImageResource(R.drawable.ic_arrow_down_angled);
        }
    }
    
    /**
     * Border by background plus 1 dp of padding, so the border drawable shows around the card.
     * Each select method clears the other two cards, which keeps exactly one card bordered. The
     * button text and selectedPlan always change together.
     */
    private void selectProPlan() {
        // Show border for Pro plan
        proPlanCardContainer.setBackgroundResource(R.drawable.card_border);
        proPlanCardContainer.setPadding(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
        // Remove border from Intelligence plan
        intelligencePlanCardContainer.setBackground(null);
        intelligencePlanCardContainer.setPadding(0, 0, 0, 0);
        // Remove border from LITE plan if present
        if (litePlanCardContainer != null) {
            litePlanCardContainer.setBackground(null);
            litePlanCardContainer.setPadding(0, 0, 0, 0);
        }
        
        // Update action button text
        actionButton.setText("Get Bible Memory PRO");
        selectedPlan = PlanType.PRO;
    }
    
    private void selectIntelligencePlan() {
        // Show border for Intelligence plan
        intelligencePlanCardContainer.setBackgroundResource(R.drawable.card_border);
        intelligencePlanCardContainer.setPadding(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
        // Remove border from Pro plan
        proPlanCardContainer.setBackground(null);
        proPlanCardContainer.setPadding(0, 0, 0, 0);
        // Remove border from LITE plan if present
        if (litePlanCardContainer != null) {
            litePlanCardContainer.setBackground(null);
            litePlanCardContainer.setPadding(0, 0, 0, 0);
        }
        
        // Update action button text
        actionButton.setText("Get Bible Memory PRO + Intelligence");
        selectedPlan = PlanType.INTELLIGENCE;
    }
    
    /**
     * The Lite container may be absent from the layout. The other two cards are still cleared, so
     * no stale border remains.
     */
    private void selectLitePlan() {
        // Show border for LITE plan
        if (litePlanCardContainer != null) {
            litePlanCardContainer.setBackgroundResource(R.drawable.card_border);
            litePlanCardContainer.setPadding(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
        }
        // Remove border from other plans
        intelligencePlanCardContainer.setBackground(null);
        intelligencePlanCardContainer.setPadding(0, 0, 0, 0);
        proPlanCardContainer.setBackground(null);
        proPlanCardContainer.setPadding(0, 0, 0, 0);
        
        // Update action button text
        actionButton.setText("Continue with Lite Version");
        selectedPlan = PlanType.LITE;
    }
    
    private void showLiteVersionCard() {
        if (litePlanCardContainer != null) {
            litePlanCardContainer.setVisibility(View.VISIBLE);
            if (litePlanTitle != null) {
                litePlanTitle.setText("Bible Memory Lite Version");
            }
            if (litePlanPrice != null) {
                litePlanPrice.setText("Free");
            }
            if (litePlanSubtitle != null) {
                litePlanSubtitle.setText(" Basic Features");
            }
        }
    }
    
    private void hideLiteVersionCard() {
        if (litePlanCardContainer != null) {
            litePlanCardContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Handle selection of the Lite version
     * Proceeds directly with the Lite plan functionality
     */
    private void handleLiteSelection() {
        Logger.log(TAG, "[IAP] Handling lite version selection - isOnboarding: " + isOnboarding);
        
        selectedPlan = PlanType.LITE;
        
        // If in onboarding mode, proceed with onboarding completion
        // If not in onboarding, just close the subscription fragment
        if (isOnboarding) {
            // Proceed with onboarding completion using lite plan
            handlePostPurchaseFlow();
        } else {
            // Not in onboarding mode, just close the subscription fragment
            closeFragment();
        }
    }
    
    
    
    /**
     * Rounds to whole pixels. For example, at density 2.75, 1 dp becomes 3 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
    
    /**
     * Linear scan that returns the first match, or null when the id is unknown.
     */
    private SubscriptionPlan findPlanByProductId(String productId) {
        for (SubscriptionPlan plan : subscriptionPlans) {
            if (plan.productId.equals(productId)) {
                return plan;
            }
        }
        return null;
    }
    
    private void setupClickListeners() {
        // Segmented Control clicks
        segmentYearly.setOnClickListener(v -> selectBillingCycle(BillingCycle.YEARLY));
        segmentLifetime.setOnClickListener(v -> selectBillingCycle(BillingCycle.LIFETIME));
        
        // PRO features toggle
        proViewFeaturesButton.setOnClickListener(v -> toggleProFeatures());
        
        // Plan card selection
        proPlanCardContainer.setOnClickListener(v -> selectProPlan());
        intelligencePlanCardContainer.setOnClickListener(v -> selectIntelligencePlan());
        
        // Intelligence features toggle
        intelligenceFeaturesHeader.setOnClickListener(v -> toggleIntelligenceFeatures());
        
        // LITE plan card selection (onboarding only) 
        if (litePlanCardContainer != null) {
            // Tapping the Lite card both selects it and immediately proceeds, with no separate
            // confirm step.
            litePlanCardContainer.setOnClickListener(v -> {
                selectLitePlan();
                // Automatically proceed with Lite version when selected
                handleLiteSelection();
            });
        }
        
        // See Other Plans button - switches to lifetime billing
        seeOtherPlansButton.setOnClickListener(v -> selectBillingCycle(BillingCycle.LIFETIME));
        
        // Action button
        actionButton.setOnClickListener(v -> onActionButtonClick());
        
        
        // Footer buttons
        termsButton.setOnClickListener(v -> showTerms());
        privacyButton.setOnClickListener(v -> showPrivacy());
        restoreButton.setOnClickListener(v -> restorePurchases());
    }
    
    /**
     * Initialize the available subscription plans with their product IDs and default prices
     */
    private void initializeSubscriptionPlans() {
        // Bible Memory Pro Plans (display name: "Pro")
        subscriptionPlans.add(new SubscriptionPlan(
            "sub_bible_memory_pro:monthly", "Pro", "Monthly", null, false, 
            false, true, false, "$1.99/month"));
        subscriptionPlans.add(new SubscriptionPlan(
            "sub_bible_memory_pro:yearly", "Pro", "Yearly", null, false, 
            false, true, false, "$9.99/year"));
        subscriptionPlans.add(new SubscriptionPlan(
            "bible_memory_pro_lifetime", "Pro", "Lifetime", null, false, 
            false, true, false, "$19.99"));
        
        // Bible Intelligence plans (display name: "Intelligence")
        subscriptionPlans.add(new SubscriptionPlan(
            "sub_bible_intelligence:monthly", "Intelligence", "Monthly", null, false, 
            true, false, false, "$9.99/month"));
        subscriptionPlans.add(new SubscriptionPlan(
            "sub_bible_intelligence:yearly", "Intelligence", "Yearly", "7-day free trial", true, 
            true, false, false, "$79.99/year"));
        subscriptionPlans.add(new SubscriptionPlan(
            "bible_intelligence_lifetime", "Intelligence", "Lifetime", null, false, 
            true, false, false, "$149.99"));
        
        // Bible Memory Pro + Intelligence Plans (display name: "Pro + Intelligence")
        subscriptionPlans.add(new SubscriptionPlan(
            "sub_bible_memory_pro_bible_intelligence:monthly", "Pro + Intelligence", "Monthly", null, false, 
            true, true, false, "$5.99/month"));
        // The yearly id ends in "yearly2". It has to stay identical to
        // getIntelligenceProductIdForCycle for findPlanByProductId to match.
        subscriptionPlans.add(new SubscriptionPlan(
            "sub_bible_memory_pro_bible_intelligence:yearly2", "Pro + Intelligence", "Yearly", "7-day free trial", true, 
            true, true, true, "$49.99/year")); // Most popular
        subscriptionPlans.add(new SubscriptionPlan(
            "bible_memory_pro_bible_intelligence_lifetime", "Pro + Intelligence", "Lifetime", null, false, 
            true, true, false, "$99.99"));
    }
    
    /**
     * Set initial plan and billing cycle based on the user's current pro status
     */
    private void setInitialPlanBasedOnUserType() {
        // Both branches choose INTELLIGENCE; only the billing cycle differs by user type.
        if (Utilities.isPro(context)) {
            // Pro users default to Intelligence plan (upgrade path)
            selectedPlan = PlanType.INTELLIGENCE;
            selectedBillingCycle = BillingCycle.YEARLY;
        } else {
            // Free users default to Intelligence plan
            selectedPlan = PlanType.INTELLIGENCE;
            selectedBillingCycle = BillingCycle.LIFETIME;
        }
    }
    
    
    private boolean shouldShowUpgradeScreen() {
        // Always show upgrade screen for onboarding mode
        if (isOnboarding) {
            return true;
        }
        
        // For standalone mode, show if user doesn't have active subscription
        return !SubscriptionStatusManager.hasActiveSubscription(context);
    }
    
    private List<SubscriptionPlan> getAvailablePlansForUserType() {
        List<SubscriptionPlan> availablePlans = new ArrayList<>();
        
        for (SubscriptionPlan plan : subscriptionPlans) {
            if (Utilities.isPro(context)) {
                // Pro users only see Intelligence plans
                if (plan.hasIntelligence) {
                    availablePlans.add(plan);
                }
            } else {
                // Free users see all plans
                availablePlans.add(plan);
            }
        }
        
        return availablePlans;
    }
    
    /**
     * Factory method to create FragSubscriptionUpgrade with a display mode and pre-selected plan
     */
    public static FragSubscriptionUpgrade newInstance(boolean isOnboarding, DisplayMode displayMode, PlanType preSelectedPlan) {
        // displayMode and preSelectedPlan must be non-null, since name() is called on both.
        FragSubscriptionUpgrade fragment = new FragSubscriptionUpgrade();
        Bundle args = new Bundle();
        args.putBoolean("isOnboarding", isOnboarding);
        args.putString("displayMode", displayMode.name());
        args.putString("initialPlan", preSelectedPlan.name());
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Factory method to create FragSubscriptionUpgrade for onboarding mode (full display, Intelligence plan)
     */
    public static FragSubscriptionUpgrade newInstanceForOnboarding() {
        return newInstance(true, DisplayMode.FULL, PlanType.INTELLIGENCE);
    }
    
    /**
     * Factory method to create FragSubscriptionUpgrade launched from Bible Intelligence
     * Shows only Intelligence plan and hides Pro plan
     */
    public static FragSubscriptionUpgrade newInstanceFromBibleIntelligence() {
        FragSubscriptionUpgrade fragment = new FragSubscriptionUpgrade();
        Bundle args = new Bundle();
        args.putBoolean("isOnboarding", false);
        // Together with callingScreen "BibleIntelligence", this hides the Pro card and starts on
        // the Intelligence plan.
        args.putString("displayMode", DisplayMode.COMPACT.name()); // Use COMPACT to show billing cycle selector
        args.putString("initialPlan", PlanType.INTELLIGENCE.name()); // Show Intelligence plan
        args.putString("callingScreen", "BibleIntelligence"); // Track calling screen
        args.putBoolean("showBackButton", true);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Configure the UI based on display mode
     */
    private void configureUIForDisplayMode() {
        switch (displayMode) {
            case FULL:
                configureFullMode();
                break;
            case COMPACT:
                configureCompactMode();
                break;
            case PAID_ONLY:
                configurePaidOnlyMode();
                break;
        }
    }
    
    private void configureFullMode() {
        // Show all segments
        segmentYearly.setVisibility(View.VISIBLE);
        segmentLifetime.setVisibility(View.VISIBLE);
        
        // Show appropriate plan cards based on user type
        configurePlanCardsForUserType();
        
        // Show "See other plans" button
        seeOtherPlansButton.setVisibility(View.VISIBLE);
    }
    
    private void configureCompactMode() {
        // Show Yearly/Lifetime
        segmentYearly.setVisibility(View.VISIBLE);
        segmentLifetime.setVisibility(View.VISIBLE);
        
        // Show appropriate plan cards based on user type
        configurePlanCardsForUserType();
        
        // Hide "See other plans" button
        seeOtherPlansButton.setVisibility(View.GONE);
        
        // If monthly selected, switch to yearly
        if (selectedBillingCycle == BillingCycle.MONTHLY) {
            // Runs before updatePlanCardsForBillingCycle in setupUI, so the adjusted cycle is the
            // one drawn.
            selectedBillingCycle = BillingCycle.YEARLY;
        }
    }
    
    /**
     * The cycle is forced before the card setup, so the first render is always lifetime.
     */
    private void configurePaidOnlyMode() {
        // Show only Lifetime
        segmentYearly.setVisibility(View.GONE);
        segmentLifetime.setVisibility(View.VISIBLE);
        
        // Default to Lifetime
        selectedBillingCycle = BillingCycle.LIFETIME;
        
        // Show appropriate plan cards based on user type
        configurePlanCardsForUserType();
        
        // Hide "See other plans" button
        seeOtherPlansButton.setVisibility(View.GONE);
    }
    
    /**
     * Configure which plan cards to show based on user type and launch context
     */
    private void configurePlanCardsForUserType() {
        // Pro status takes precedence over the launch context. In the third branch no card is
        // selected here; the following show*Plans call makes the selection.
        if (Utilities.isPro(context)) {
            // PRO users should only see Intelligence plan
            proPlanCard.setVisibility(View.GONE);
            intelligencePlanCard.setVisibility(View.VISIBLE);
            
            // Set initial selection to Intelligence plan for PRO users
            selectedPlan = PlanType.INTELLIGENCE;
            selectIntelligencePlan();
            
            Logger.log(TAG, "[IAP] PRO user - hiding Pro card, showing Intelligence only");
        } else if (isLaunchedFromBibleIntelligence()) {
            // Free user launched from Bible Intelligence - only show Intelligence plan
            proPlanCard.setVisibility(View.GONE);
            intelligencePlanCard.setVisibility(View.VISIBLE);
            
            // Set initial selection to Intelligence plan
            selectedPlan = PlanType.INTELLIGENCE;
            selectIntelligencePlan();
            
            Logger.log(TAG, "[IAP] FREE user from Bible Intelligence - hiding Pro card, showing Intelligence only");
        } else {
            // Free user from other contexts - show both plans
            proPlanCard.setVisibility(View.VISIBLE);
            intelligencePlanCard.setVisibility(View.VISIBLE);
            
            Logger.log(TAG, "[IAP] FREE user from other context - showing both Pro and Intelligence cards");
        }
    }
    
    /**
     * Check if the fragment was launched from BibleIntelligence, based on the calling screen argument
     */
    private boolean isLaunchedFromBibleIntelligence() {
        // Based only on the callingScreen argument. Only newInstanceFromBibleIntelligence sets it
        // to "BibleIntelligence".
        return "BibleIntelligence".equals(callingScreen);
    }
    
    /**
     * Initialize billing manager and prepare for subscription purchases
     */
    private void initializeBilling() {
        Logger.log(TAG, "[IAP] Initializing billing system");

        // Kindle devices query nothing. billingSetupComplete stays false and the hard-coded prices
        // remain.
        if (Utilities.IsKindleFire()) {
            Logger.log(TAG, "[IAP] Device is Kindle Fire - initializing Amazon IAP");
            initializeAmazonIAP();
        } else {
            // Google Play Billing 
            Logger.log(TAG, "[IAP] Device is Android - initializing Google Play Billing");
            initializeGooglePlayBilling();
        }
    }

    /**
     * Initialize Google Play Billing connection
     */
    private void initializeGooglePlayBilling() {
        Logger.log(TAG, "[IAP] Initializing Google Play Billing");

        // Check if BillingManager is available
        if (AppController.mBillingManager == null) {
            Logger.log(TAG, "[IAP] BillingManager is null - purchases will not work");
            billingSetupComplete = false;
            return;
        }

        Logger.log(TAG, "[IAP] BillingManager available - querying product details");

        // Query subscription details
        Logger.log(TAG, "[IAP] Querying subscription details...");
        // Both store queries start together, and either callback may come first. The subscription
        // callback always refreshes the prices. The product callback refreshes only while
        // billingSetupComplete is still false, so it does not repaint over prices that are already
        // loaded.
        AppController.mBillingManager.querySubscriptionDetailsAsync(new ProductDetailsListener() {
            @Override
            public void onProductDetailsReceived() {
                Logger.log(TAG, "[IAP] Subscription details received");
                updateUIWithPricing();
            }

            @Override
            public FragmentActivity getFragmentActivity() {
                return null;
            }
        });

        // Query fallback product details for lifetime purchases
        Logger.log(TAG, "[IAP] Querying fallback product details...");
        AppController.mBillingManager.queryProductDetailsAsync(new ProductDetailsListener() {
            @Override
            public void onProductDetailsReceived() {
                Logger.log(TAG, "[IAP] Fallback API product details received");
                // billingSetupComplete becomes true only inside updateUIWithPricing, and only when
                // at least one plan got a store price. A reply with no usable details therefore
                // still lets this callback try again.
                if (!billingSetupComplete) {
                    updateUIWithPricing();
                }
            }

            @Override
            public FragmentActivity getFragmentActivity() {
                return null;
            }
        });

        // Hide loading popup after timeout if needed
        new Handler().postDelayed(() -> {
            if (!billingSetupComplete && getContext() != null && isAdded()) {
                Logger.log(TAG, "[IAP] Billing query timeout - using default prices");
                hideGlobalLoadingPopup();
            }
        }, 10000); // Wait 10 seconds for product details, then hide popup
    }

    /**
     * Initialize Amazon IAP connection (if needed)
     */
    private void initializeAmazonIAP() {
        // For now, just mark as not available
        Logger.log(TAG, "[IAP] Amazon IAP subscriptions not yet implemented");
        billingSetupComplete = false;
    }

    /**
     * Overwrites price and priceMicros on every plan that the store knows. A one-time offer takes
     * precedence over subscription offers. Returns true if at least one plan got a real price.
     */
    private boolean updatePlanPricing() {
        // Get actual pricing from BillingManager
        boolean hasRealPrices = false;
        
        if (AppController.mBillingManager != null) {
            for (SubscriptionPlan plan : subscriptionPlans) {
                ProductDetails productDetails = AppController.mBillingManager.getProductOrSubscription(plan.productId);
                if (productDetails != null) {
                    if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                        plan.price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        // Micros are millionths of the currency unit. For example, 49.99 is
                        // 49990000.
                        plan.priceMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                        hasRealPrices = true;
                    } else if (productDetails.getSubscriptionOfferDetails() != null && 
                               !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                        ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
                        if (offerDetails.getPricingPhases() != null && 
                            !offerDetails.getPricingPhases().getPricingPhaseList().isEmpty()) {
                            ProductDetails.PricingPhase phase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
                            plan.price = phase.getFormattedPrice();
                            plan.priceMicros = phase.getPriceAmountMicros();
                            hasRealPrices = true;
                        }
                    }
                }
            }
            
            // Update UI with real prices if available
            if (hasRealPrices) {
                updatePlanPricesFromBilling();
            }
        }
        return hasRealPrices;
    }
    
    
    // Action Methods
    private void restorePurchases() {
        // Restore, like purchase, requires the store to report billing as available.
        if (!isBillingReady()) {
            showError(ERROR_STORE_UNAVAILABLE);
            return;
        }

        Logger.log(TAG, "[IAP] Starting restore purchases - triggering cached purchase processing");
        AppController.mBillingManager.restorePurchases();

        // Show user feedback
        Toast.makeText(context, "Checking for active subscriptions...", Toast.LENGTH_SHORT).show();
    }
    
    private void onActionButtonClick() {
        // selectedPlan and selectedBillingCycle together pick the product id.
        Logger.log(TAG, "[IAP] Action button clicked - selectedPlan: " + selectedPlan + ", billingCycle: " + selectedBillingCycle);

        // Handle LITE plan selection separately
        if (selectedPlan == PlanType.LITE) {
            // The Lite plan never touches billing. It goes straight to the completion or close
            // path.
            handleLiteSelection();
            return;
        }

        String productId = null;
        
        if (selectedPlan == PlanType.PRO) {
            productId = getProProductIdForCycle();
        } else if (selectedPlan == PlanType.INTELLIGENCE) {
            productId = getIntelligenceProductIdForCycle();
        }
        
        Logger.log(TAG, "[IAP] Resolved product ID: " + productId);

        if (productId != null) {
            startPurchaseFlow(productId);
        } else {
            Logger.log(TAG, "[IAP] No product ID resolved - showing error");
            showError(ERROR_NO_PLAN_SELECTED);
        }
    }
    
    /**
     * Registered in onResume and unregistered in onPause. It is also passed straight into each
     * purchase flow. getFragmentActivity uses requireActivity, which throws if the fragment is no
     * longer attached.
     */
    private final PurchaseListener mPurchaseListener = new PurchaseListener() {
        @Override
        public FragmentActivity getFragmentActivity() {
            return requireActivity();
        }

        @Override
        public void onPurchaseSuccess(String sku) {
            Logger.log(TAG, "[IAP] Purchase success callback received for SKU: " + sku);
            Logger.log(TAG, "[IAP] Has Intelligence access: " + SubscriptionStatusManager.hasIntelligenceAccess(getContext()));

            try {
                // Update UI elements
                Logger.log(TAG, "[IAP] Refreshing UI components...");
                // The Bible Intelligence screen and the ad banners are refreshed before the
                // dialog. That way they already reflect the purchase while the user reads it.
                refreshBibleIntelligenceStatus();
                refreshMainActivityBanners();

                // Show success dialog
                Logger.log(TAG, "[IAP] Showing success dialog");
                // Navigation waits for the user to press OK. Both this dialog and the fallback
                // dialog end in handlePostPurchaseFlow.
                new AlertStacked(context)
                        .setTitle("License Activated")
                        .setMessage("Thank you for purchasing! Your new features are now available.")
                        .setPositiveButton("OK", (dialog, which) -> {
                            Logger.log(TAG, "[IAP] User acknowledged success - handling post-purchase flow");
                            handlePostPurchaseFlow();
                        })
                        .show();
            } catch (Exception e) {
                Logger.log(TAG, "[IAP] Error in purchase success handler: " + e.getClass().getSimpleName() + " - " + e.getMessage());

                // Fallback - show basic success message
                new AlertStacked(context)
                        .setTitle("Purchase Complete")
                        .setMessage("Your purchase was successful! Please restart the app to activate new features.")
                        .setPositiveButton("OK", (dialog, which) -> {
                            handlePostPurchaseFlow();
                        })
                        .show();
            }
        }
    };
    
    /**
     * Order of checks: the store must be reachable first. An existing active subscription then
     * diverts to a confirmation dialog instead of buying directly. Only after that is the
     * subscription or one-time flow chosen by product id.
     */
    private void startPurchaseFlow(String productId) {
        Logger.log(TAG, "[IAP] Starting purchase flow for product: " + productId);

        // Check if billing system is ready
        if (!isBillingReady()) {
            Logger.log(TAG, "[IAP] Billing not ready - BillingManager available: " + (AppController.mBillingManager != null));
            showError(ERROR_STORE_UNAVAILABLE);
            return;
        }
        
        // Check if user has an active subscription and try to upgrade/downgrade
        if (SubscriptionStatusManager.hasActiveSubscription(getContext())) {
            Logger.log(TAG, "[IAP] User has active subscription - showing conflict dialog");
            showSubscriptionConflictDialog(productId);
            return;
        }
        
        // Proceed with the purchase flow using the BillingManager
        if (AppController.mBillingManager != null) {
            // Any exception while launching the store flow is shown to the user as an error
            // dialog. It is not rethrown.
            try {
                // Use the appropriate purchase flow based on product type
                if (SubscriptionStatusManager.isSubscriptionProduct(productId)) {
                    // Subscription purchase
                    AppController.mBillingManager.initSubscriptionFlow(mPurchaseListener, productId);
                } else {
                    // One-time purchase
                    AppController.mBillingManager.initPurchaseFlow(mPurchaseListener, productId);
                }
            } catch (Exception e) {
                showError("Failed to start purchase. Error: " + e.getMessage());
            }
        } else {
            Logger.log(TAG, "[IAP] BillingManager is null");
            showError(ERROR_BILLING_UNAVAILABLE);
        }
    }
    
    
    /**
     * Show a dialog when user tries to purchase but already has an active subscription
     */
    private void showSubscriptionConflictDialog(String newProductId) {
        SubscriptionPlan plan = findPlanByProductId(newProductId);
        // The label comes from the plan list. For example, "Pro + Intelligence" plus "Yearly"
        // gives "Pro + Intelligence Yearly". An id missing from the list shows "this plan".
        String planName = plan != null ? (plan.name + " " + plan.billingCycle) : "this plan";
        
        new AlertStacked(context)
            .setTitle("Subscription Change")
            .setMessage("You already have an active subscription. Would you like to change to " + planName + "?")
            .setPositiveButton("Change", (dialog, which) -> {
                // Proceed with the purchase
                if (SubscriptionStatusManager.isSubscriptionProduct(newProductId)) {
                    // Runs only after the user confirms. It uses the same subscription/one-time
                    // split as startPurchaseFlow.
                    AppController.mBillingManager.initSubscriptionFlow(mPurchaseListener, newProductId);
                } else {
                    AppController.mBillingManager.initPurchaseFlow(mPurchaseListener, newProductId);
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    private void showTerms() {
        try {
            // Each listener callback pops the back stack to return here. If the helper throws, a
            // plain alert is shown instead.
            BibleIntelligenceHelper.showTermsOfUseInCallerContainer(
                getActivity(), 
                FragSubscriptionUpgrade.this,
                true, // This is initiated from subscription upgrade screen
                new BibleIntelligenceTermsFragment.OnTermsActionListener() {
                    @Override
                    public void onTermsAgreed() {
                        // User agreed to read-only terms - close and return
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    
                    @Override
                    public void onTermsCancelled() {
                        // User cancelled - close the fragment
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    
                    @Override
                    public void onTermsClosed() {
                        // User closed the terms - return to subscription screen
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            );
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback to simple alert
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Bible Intelligence");
            builder.setMessage("Terms of Use for Bible Intelligence feature would be displayed here.");
            builder.setPositiveButton("OK", null);
            builder.show();
        }
    }
    
    private void showPrivacy() {
        try {
            BibleIntelligenceHelper.showPrivacyPolicyInCallerContainer(
                getActivity(), 
                FragSubscriptionUpgrade.this,
                new BibleIntelligencePrivacyFragment.OnPrivacyActionListener() {
                    @Override
                    public void onPrivacyClosed() {
                        // User closed the privacy policy - return to previous screen
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            );
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback to simple alert
            new AlertStacked(context)
                .setTitle("Privacy Policy")
                .setMessage("Privacy Policy can be viewed on our website.")
                .setPositiveButton("OK", null)
                .show();
        }
    }
    
    
    /**
     * Check if billing system is ready for purchases
     */
    private boolean isBillingReady() {
        if (AppController.mBillingManager == null) {
            return false;
        }
        return AppController.mBillingManager.isBillingAvailable();
    }
    
    /**
     * Helper method to consistently hide the global loading popup
     */
    private void hideGlobalLoadingPopup() {
        // Skipped when detached, because the local broadcast needs a context. The action string
        // must match the receiver that hides the popup.
        if (getContext() != null && isAdded()) {
            Intent hideLoadingIntent = new Intent("msg_HideLoadingPopup");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(hideLoadingIntent);
        }
    }
    
    // Helper method for styled pricing
    private SpannableString createStyledPrice(String basePrice, String periodText) {
        // Worked example: "$19.99" plus " one-time purchase" is 24 characters. 0–6 becomes bold,
        // 1.4× size and black; 6–24 is grey.
        String fullText = basePrice + periodText;
        SpannableString spannableString = new SpannableString(fullText);
        
        // Apply bold to price portion
        spannableString.setSpan(new StyleSpan(BOLD), 0, basePrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(1.4f), 0, basePrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0, basePrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), basePrice.length(), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        return spannableString;
    }
    
    // Utility Methods
    private void showLoading(boolean show) {
        // With no loading container this is a no-op. Otherwise the segmented control and the plan
        // container are expected to exist.
        if (loadingContainer == null) {
            return;
        }
        
        loadingContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        segmentedControl.setVisibility(show ? View.GONE : View.VISIBLE);
        planCardsContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        
        // Find and hide all other sections
        View view = getView();
        if (view != null) {
            // Hide/show all section titles and containers
            toggleSectionVisibility(view, !show);
            
            // Force a layout refresh
            view.requestLayout();
        }
    }
    
    /**
     * Force show all content and hide loading - useful for initialization
     */
    private void forceShowContent() {
        // Hide loading
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
        
        // Show main content
        if (segmentedControl != null) {
            segmentedControl.setVisibility(View.VISIBLE);
        }
        if (planCardsContainer != null) {
            planCardsContainer.setVisibility(View.VISIBLE);
        }
        
        // Show all sections
        View view = getView();
        if (view != null) {
            toggleSectionVisibility(view, true);
            view.invalidate();
            view.requestLayout();
        }
    }
    
    private void toggleSectionVisibility(View view, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        
        View plansTitle = view.findViewById(R.id.plans_section_title);
        View featuresTitle = view.findViewById(R.id.features_section_title);
        View featuresHeader = view.findViewById(R.id.features_header);
        
        if (plansTitle != null) plansTitle.setVisibility(visibility);
        if (featuresTitle != null) featuresTitle.setVisibility(visibility);
        if (featuresHeader != null) featuresHeader.setVisibility(visibility);
    }
    
    private void showError(String message) {
        new AlertStacked(context)
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show();
    }
    
    /**
     * Show error dialog for billing initialization failures with retry option
     */
    private void showBillingError(String message) {
        // The dialog cannot be dismissed by tapping outside. Retry clears the ready flag and
        // restarts billing; Cancel goes back.
        showLoading(false);
        billingSetupComplete = false;
        
        new AlertStacked(context)
                .setTitle("Unable to Load Subscriptions")
                .setMessage(message)
                .setPositiveButton("Retry", (dialog, which) -> {
                    // Retry billing connection
                    showLoading(true);
                    billingSetupComplete = false;
                    initializeBilling();
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    // Close fragment on cancel
                    requireActivity().onBackPressed();
                })
                .setCancelable(false)
                .show();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "[IAP] Fragment resumed - registering purchase listener");

        // Hide toolbar and ActionBar title for full-screen experience
        if (getActivity() != null) {
            // The cast assumes the host activity is ActivityMain. The toolbars are hidden on every
            // resume because onPause restores them.
            ActivityMain activity = (ActivityMain) getActivity();
            Logger.log(TAG, "[Title] Hiding toolbar and showing custom title");
            
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
                Logger.log(TAG, "[Title] Hidden ActionBar");
            }
            View toolbarTitle = activity.findViewById(R.id.toolbar_title);
            if (toolbarTitle != null) {
                toolbarTitle.setVisibility(View.GONE);
                Logger.log(TAG, "[Title] Hidden toolbar title TextSwitcher");
            }
            View bibleToolbar = activity.findViewById(R.id.bible_toolbar);
            if (bibleToolbar != null) {
                bibleToolbar.setVisibility(View.GONE);
                Logger.log(TAG, "[Title] Hidden bible toolbar");
            }
            if (onboardingTitleText != null) {
                onboardingTitleText.setVisibility(View.VISIBLE);
                Logger.log(TAG, "[Title] Shown custom title");
            }
        }

        // Register purchase listener when fragment becomes visible
        if (AppController.mBillingManager != null) {
            // Registered on every resume and unregistered on every pause, so registrations never
            // pile up.
            AppController.mBillingManager.registerPurchaseListener(mPurchaseListener);
        } else {
            Logger.log(TAG, "[IAP] Warning: BillingManager is null in onResume");
        }
    }
    
    @Override
    public void onPause() {

        // Determine if we should skip toolbar restoration (tablet back button scenario)
        boolean skipToolbarRestore = false;

        // Check if we're navigating back to Bible Intelligence from subscription upgrade
        boolean isFromBibleIntelligence = "BibleIntelligence".equals(getArguments() != null ? getArguments().getString("callingScreen") : null);


        // For tablets in landscape: check if this is a simple tablet back button
        boolean isTablet = false;
        // Orientation comes from the current resource configuration at the moment of pausing.
        boolean isLandscape = false;
        if (getActivity() != null) {
            isTablet = Utilities.isTablet(getActivity());
            // Check if we're in landscape mode
            android.content.res.Configuration config = getResources().getConfiguration();
            isLandscape = config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        }

        // Tablet landscape launched from Bible Intelligence keeps the toolbar as it is. During
        // onboarding the toolbar is also not restored.
        if (isFromBibleIntelligence && isTablet && isLandscape) {
            // On tablets in landscape, leave the toolbar as it is
            skipToolbarRestore = true;
        }

        // Show toolbar when fragment is paused (but only if we shouldn't skip it)
        if (getActivity() != null && !OnboardingState.inProcess(getActivity()) && !skipToolbarRestore) {
            ActivityMain activity = (ActivityMain) getActivity();
            activity.showToolbar();
            View toolbarTitle = activity.findViewById(R.id.toolbar_title);
            if (toolbarTitle != null) {
                toolbarTitle.setVisibility(View.VISIBLE);
            }
        }

        super.onPause();

        // Unregister purchase listener when fragment is paused
        if (AppController.mBillingManager != null) {
            // Unregistered after super.onPause. Purchase results are only delivered through the
            // registered listener while this screen is resumed.
            AppController.mBillingManager.unregisterPurchaseListener();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Undoes any orientation lock via the activity captured in onCreate.
        Utilities.UnlockOrientation(context);
    }

    /**
     * Handle post-purchase flow based on onboarding mode and login status
     */
    private void handlePostPurchaseFlow() {
        Logger.log(TAG, "[IAP] Post-purchase flow - isOnboarding: " + isOnboarding + ", callingScreen: " + callingScreen);

        if (isOnboarding) {
            // In onboarding mode - check if user is logged in
            String userName = ScriptureBrain.getInstance(getContext()).sUserName;
            // Counts as logged in only with a non-empty user name and web-user status. Otherwise
            // onboarding continues at the sign-in screen. The Lite path ends here too.
            boolean isLoggedIn = userName != null &&
                               !userName.isEmpty() &&
                               Utilities.isWebUser(getContext());

            Logger.log(TAG, "[IAP] Onboarding flow - isLoggedIn: " + isLoggedIn + ", userName: " + (userName != null ? "[set]" : "null"));

            if (!isLoggedIn) {
                // Navigate to login screen with "Continue without signup" option
                Logger.log(TAG, "[IAP] Navigating to login screen");
                navigateToLogin();
            }
            else {
                // User is logged in - finish onboarding
                Logger.log(TAG, "[IAP] User already logged in - finishing onboarding");
                finishOnboarding();
            }
        } else {
            // Not in onboarding mode - navigate back to the calling screen
            Logger.log(TAG, "[IAP] Normal flow - navigating back to calling screen");
            Logger.log(TAG, "[IAP] Using navigateBackToHome() instead of closeFragment() for consistent navigation");
            navigateBackToHome();
        }
    }

    /**
     * Navigate to login screen with "Continue without signup" option
     */
    private void navigateToLogin() {
        Logger.log(TAG, "[IAP] Navigating to onboarding sign-in screen (with Continue without signup option)");
        try {
            FragOnboardingSignIn onboardingSignInFragment = new FragOnboardingSignIn();
            Utilities.transact(onboardingSignInFragment);
            Logger.log(TAG, "[IAP] Onboarding sign-in navigation successful");
        } catch (Exception e) {
            Logger.log(TAG, "[IAP] Error navigating to onboarding sign-in: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            // Fallback: go back
            requireActivity().onBackPressed();
        }
    }

    /**
     * Finish onboarding and proceed to main app
     */
    private void finishOnboarding() {
        Logger.log(TAG, "[IAP] Finishing onboarding flow");
        try {
            // If finishing throws, the fallback is a back press, so the user is not stuck on this
            // screen.
            OnboardingState.finish(requireActivity());
            Logger.log(TAG, "[IAP] Onboarding finished successfully");
        } catch (Exception e) {
            Logger.log(TAG, "[IAP] Error finishing onboarding: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            // Fallback: go back
            requireActivity().onBackPressed();
        }
    }

    /**
     * Refresh BibleIntelligence fragment subscription status after purchase
     */
    private void refreshBibleIntelligenceStatus() {
        Logger.log(TAG, "[IAP] Refreshing BibleIntelligence subscription status");
        try {
            FragmentManager fm = requireActivity().getSupportFragmentManager();

            // Look for BibleIntelligence fragment in left frame first
            Fragment leftFragment = fm.findFragmentById(R.id.frameLeft);
            // Only frameLeft and frameRight are searched, left first. A Bible Intelligence screen
            // anywhere else is not refreshed.
            Fragment rightFragment = fm.findFragmentById(R.id.frameRight);

            BibleIntelligenceFragment bibleFragment = null;

            // Check left frame
            if (leftFragment instanceof BibleIntelligenceFragment) {
                bibleFragment = (BibleIntelligenceFragment) leftFragment;
                Logger.log(TAG, "[IAP] Found BibleIntelligence fragment in left panel");
            }
            // Check right frame if not found in left
            else if (rightFragment instanceof BibleIntelligenceFragment) {
                bibleFragment = (BibleIntelligenceFragment) rightFragment;
                Logger.log(TAG, "[IAP] Found BibleIntelligence fragment in right panel");
            }

            if (bibleFragment != null) {
                // Trigger immediate refresh of subscription validation
                bibleFragment.refreshSubscriptionStatus();
                Logger.log(TAG, "[IAP] BibleIntelligence refresh triggered");
            } else {
                Logger.log(TAG, "[IAP] BibleIntelligence fragment not found - skipping refresh");
            }

        } catch (Exception e) {
            Logger.log(TAG, "[IAP] Error refreshing BibleIntelligence status: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        }
    }

    /**
     * Refresh main activity ad banners based on new subscription status
     */
    private void refreshMainActivityBanners() {
        Logger.log(TAG, "[IAP] Refreshing main activity banners");
        try {
            // Get the main activity if available
            FragmentActivity activity = getActivity();
            if (activity instanceof ActivityMain) {
                ActivityMain mainActivity = (ActivityMain) activity;

                // Check if user is now licensed/pro
                boolean isLicensed = Utilities.isLicensed(getContext());
                // Ads follow the license check right after purchase. A check that still reports
                // unlicensed shows ads again.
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
            Logger.log(TAG, "[IAP] Error refreshing main activity banners: " + e.getClass().getSimpleName() + " - " + e.getMessage());
        }
    }

    /**
     * Close the subscription fragment gracefully
     * Tries back stack navigation first, then direct fragment removal
     */
    private void closeFragment() {
        try {
            FragmentManager fm = getParentFragmentManager();
            // Uses the parent manager. With no back-stack entry this fragment is removed directly,
            // and any exception falls back to a back press.
            if (fm.getBackStackEntryCount() > 0) {
                // Pop from back stack if available
                fm.popBackStack();
                Logger.log(TAG, "[Navigation] Popped subscription fragment from back stack");
            } else {
                // Fallback: Direct fragment removal
                fm.beginTransaction()
                    .remove(this)
                    .commit();
                Logger.log(TAG, "[Navigation] Removed subscription fragment directly");
            }
        } catch (Exception e) {
            Logger.log(TAG, "[Navigation] Error closing fragment gracefully: " + e.getMessage());
            // Ultimate fallback - trigger back press
            requireActivity().onBackPressed();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Reset modal overlay state when fragment is destroyed
        if (getActivity() instanceof ActivityMain) {
            // The activity is captured before posting because getActivity may be null once the
            // fragment is gone. The check runs on a later main-loop turn, after the removal has
            // completed.
            ActivityMain activity = (ActivityMain) getActivity();
            // Use a handler to check the state after the fragment is fully removed
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only reset if we're not showing another special fragment
                        if (!activity.hasSpecialOverlayFragments()) {
                            // Clears the overlay only when no other special overlay fragment is
                            // showing, so another modal keeps its overlay.
                            activity.setModalOverlayVisible(false);
                        }
                    } catch (Exception e) {
                        Log.e("FragSubscriptionUpgrade", "Error checking overlay state: " + e.getMessage());
                    }
                }
            });
        }
    }
}
