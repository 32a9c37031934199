/*
 * Shows the purchase and details screen for one Bible translation, or for the bundle of every
 * translation when the ultimate flag is set, and runs the Google Play Billing purchase flow
 * through AppController.mBillingManager. onCreate reads the arguments that newInstance packed.
 * onCreateView labels the buttons from the passed prices and starts an async product query if the
 * product is not cached. onProductDetailsReceived and onResume call refreshPrices, which
 * recomputes price and bundlePrice from cached ProductDetails and relabels the buttons. Clicks
 * start a purchase with mPurchaseListener, which is registered in onResume and unregistered in
 * onPause; on success it grants licenses or lifetime PRO by SKU, then navigates and calls
 * SignUpInRestart.
 */
package com.welvanex.bible_memory.view_controllers;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.ProductDetails;
import com.welvanex.AppController;
import com.welvanex.SyncWorker;
import com.welvanex.bible_memory.bible_utilities.LineSpan;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.iab.ProductDetailsListener;
import com.welvanex.iab.PurchaseListener;
import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.FragMemorize;
import com.welvanex.fenvomex.FragSignUpInLater;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.RewardsSystemMethods;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for both purchase buttons and as the billing manager's
 * product-details callback, so one instance both starts purchases and receives price data.
 */
public class BibleUpgradeFragment extends STFragment implements View.OnClickListener, com.welvanex.iab.ProductDetailsListener {

    /**
     * Assigned from getActivity in onCreateView, so it is null until the view exists; the purchase
     * listener, the price helpers and every scaled-font call read it.
     */
    public FragmentActivity context;
    /**
     * Used only in ultimate mode: whether it contains "_pro" chooses between bundlePrice and
     * price, and it is the product id passed to initPurchaseFlow.
     */
    private String sku;
    /**
     * When true, the licensed setup path shows the re-download label instead of a price.
     */
    private boolean mIsPurchased;
    private boolean mIsUltimate;
    private TextView btnBuyItNow;
    private TextView btnBundle;
    private WebView mWebView;

    /**
     * Translation code for this screen; it keys the billing lookups, the Versification intro page
     * and the KJV and cross-reference checks.
     */
    private String translation;
    /**
     * Display strings, not numbers; refreshPrices overwrites both with formatted store prices or a
     * fallback.
     */
    private String price;
    private String bundlePrice;
    /**
     * The upper-cased code followed by the registered sign, for example "nkjv" becomes "NKJV®".
     */
    private String translationRegistered;

    /**
     * Codes granted on an ultimate purchase; KJV is not in this list and is granted separately
     * after the loop.
     */
    String[] translations = {"CSB","ESV","LSB","NASB","NASB2020","NIV", "NKJV"};

    /**
     * Purchase callback handed to initPurchaseFlow; it grants entitlements by SKU and then changes
     * the fragment stack.
     */
    private final PurchaseListener mPurchaseListener = new PurchaseListener() {

        @Override
        public FragmentActivity getFragmentActivity() {
            // requireActivity throws if the fragment is not attached when the billing manager asks
            // for the activity.
            return requireActivity();
        }

        @Override
        public void onPurchaseSuccess(String sku) {
            // One reward object for the current user is built up front and shared by every
            // addBibleLicense call below.
            UserReward reward = new UserReward(context, Utilities.getUserName(context));
            // The order of the tests matters: "smb_ultimate7" is tested before "smb_" because an
            // ultimate SKU also contains "smb_" and would otherwise be treated as a single
            // translation.
            if (sku.equals("lifetime2")) {
                upgradeUser(context);
            }
            else if(sku.equals("bible_memory_pro_lifetime")) {
                upgradeUser(context);
            }
            else if(sku.equals("bible_memory_pro_bible_intelligence_lifetime")) {
                upgradeUserToProWithIntelligence(context);
            }
            else if(sku.equals("bible_intelligence_lifetime")) {
                upgradeUserToIntelligence(context);
            }
            else if(sku.contains("smb_ultimate7")) {
                // Grant all 8 translations
                for (String translationCode : translations) {
                    RewardsSystemMethods.addBibleLicense(translationCode,"PAID", reward, context);
                }
                // Grant KJV as well
                RewardsSystemMethods.addBibleLicense("KJV","PAID", reward, context);
                
                // "_pro" variants of the ultimate SKU also grant lifetime PRO through upgradeUser.
                if(sku.contains("_pro")) {
                    upgradeUser(context); // This handles PRO entitlements
                }
                
                // Navigate to Bible list
                BottomNavigationController.getInstance().popFragments(2);
                BottomNavigationController.getInstance().pushFragment(BibleListFragment.newInstance(false,false));
            }
            else if(sku.contains("smb_")) {
                // Grant individual Bible license
                RewardsSystemMethods.addBibleLicense(sku.replace("smb_", "").replace("_pro",""),"PAID", reward, context);
                
                if(sku.contains("_pro")) {
                    upgradeUser(context); // This will handle PRO entitlements
                }
                
                // Navigate back to clear this fragment from stack
                BottomNavigationController.getInstance().popFragment();
            }
            else if(sku.contains("bmb_")){  
                // For example "bmb_niv_discounted" yields the license code "niv"; no PRO
                // entitlement is granted in this branch.
                RewardsSystemMethods.addBibleLicense(sku.replace("bmb_", "").replace("_discounted",""),"PAID", reward, context);
                
                // Navigate back to clear this fragment from stack
                BottomNavigationController.getInstance().popFragment();
            }
            // Runs after every branch, including SKUs that match none of the tests above.
            FragSignUpInLater.SignUpInRestart(context);
        }

    };

    /**
     * Packs everything the screen needs into arguments so they survive fragment re-creation;
     * onCreate reads them back under the same keys.
     */
    public static Fragment newInstance(String translation, boolean bPurchased, boolean bIsUltimate, String sku, String price, String bundlePrice){
        Fragment fragment = new BibleUpgradeFragment();
        Bundle args = new Bundle();
        args.putString("translation", translation);
        // A String is Serializable, so onCreate can read this entry back with getString.
        args.putSerializable("sku", sku);
        args.putBoolean("isPurchased", bPurchased);
        args.putBoolean("isUltimate", bIsUltimate);
        args.putString("price", price);
        args.putString("bundlePrice", bundlePrice);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every value falls back to false or an empty string except sku, which has no default.
        if (getArguments() != null) {
            Bundle args = getArguments();
            sku = args.getString("sku");
            mIsPurchased = args.getBoolean("isPurchased", false);
            mIsUltimate = args.getBoolean("isUltimate", false);
            translation = args.getString("translation","");
            price = args.getString("price","");
            bundlePrice = args.getString("bundlePrice","");
            // Built once here and used by getAttrVersionLogo as the large heading text.
            translationRegistered = translation.toUpperCase()+'\u00ae';
        }

        setTitle(getString(R.string.bible_about));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // Assigned before any helper below runs, because they all pass context to Utilities.
         context = getActivity();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bible_upgrade, container, false);

        btnBuyItNow = view.findViewById(R.id.btnBuyItNow);
        btnBundle = view.findViewById(R.id.btn_bundles);

        btnBuyItNow.setOnClickListener(this);
        btnBundle.setOnClickListener(this);

        // Set initial button text
        if (mIsUltimate) {
            // A "_pro" ultimate SKU shows only the bundle button, labelled with bundlePrice.
            if(sku.contains("_pro")){
                setButtonToPurchase(bundlePrice, true);
                btnBuyItNow.setVisibility(View.GONE);
            }
            else{
                setButtonToPurchase(price, true);
                btnBundle.setVisibility(View.GONE);
            }
        } else if (!Utilities.isLicensed(context) && !translation.equalsIgnoreCase("KJV") && !mIsPurchased) {
            setupButtonForRegularUser(price);
        } else {
            setupButtonForLicensedUser(view, price);
        }

        // Trigger async fetch using billing manager - prices will be refreshed when callback is received
        if (AppController.mBillingManager != null && AppController.mBillingManager.getProductForTranslation(translation) == null) {
            AppController.mBillingManager.setShouldPopOnError(false);
            AppController.mBillingManager.queryProductDetailsAsync(this, false);
        }

        // mWebView must be assigned before showVersionDetail, which either hides it or loads the
        // translation's intro page into it.
        mWebView = view.findViewById(R.id.webView);
        TextView txtDetail = view.findViewById(R.id.txt_detail);

        showVersionDetail(txtDetail);

        return view;
    }

    /**
     * Builds the styled button label and puts it on the bundle button when bundle is true,
     * otherwise on the buy button; ultimate mode lists every translation, other modes show the
     * price and one code.
     */
    private void setButtonToPurchase(String price, boolean bundle){

        // Ensure we have a valid price - if not, use fallback based on user status
        if (price == null || price.trim().isEmpty()) {
            android.util.Log.w("BibleUpgradeFragment", "Empty price received for " + translation + ", using fallback");
            // Discounted price for licensed users, $9.99 for others
            price = Utilities.isLicensed(context) ? "$2.49" : "$9.99";
        }

        SpannableStringBuilder priceTranslationBuilder = new SpannableStringBuilder();
        SpannableStringBuilder details;

        if(mIsUltimate){
            // Price
            SpannableString spanTxtPrice = new SpannableString(price.concat("\n"));
            AbsoluteSizeSpan ss = new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 18));
            spanTxtPrice.setSpan(ss, 0, spanTxtPrice.length(), 0);
            spanTxtPrice.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0 , spanTxtPrice.length(),0);
            spanTxtPrice.setSpan(new ForegroundColorSpan(Color.parseColor("#AA0000")), 0, spanTxtPrice.length(), 0);
            details = new SpannableStringBuilder(spanTxtPrice);

            // + PRO +
            if(!Utilities.isLicensed(context)){
                SpannableString spannableProForBundle = new SpannableString("PRO + ");
                ss = new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 15));
                spannableProForBundle.setSpan(ss, 0, spannableProForBundle.length(), 0);
                spannableProForBundle.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0 , spannableProForBundle.length(),0);
                spannableProForBundle.setSpan(new ForegroundColorSpan(Color.parseColor("#AA0000")), 0, spannableProForBundle.length(), 0);
                details.append(spannableProForBundle);
            }

            // Reorders Versification.sBibleList so KJV comes last, for example {"KJV","ESV","NIV"}
            // becomes ESV, NIV, KJV.
            List<String> bMinusK = new ArrayList<>();
            String kjv = "";
            String[] bibleTranslations = Versification.sBibleList;
            for(String translation: bibleTranslations){
                if(translation.equalsIgnoreCase("KJV")){
                    kjv = translation;
                }
                else{
                    bMinusK.add(translation);
                }
            }
            bMinusK.add(kjv);

            for(String translation: bMinusK){
                // TRANS
                SpannableString spannableTranslation = new SpannableString(translation.toUpperCase().concat('\u00ae'+""));
                ss = new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 12));
                spannableTranslation.setSpan(ss, 0, spannableTranslation.length(), 0);
                spannableTranslation.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0 , spannableTranslation.length(),0);
                spannableTranslation.setSpan(new ForegroundColorSpan(Color.parseColor("#AA0000")), 0, spannableTranslation.length(), 0);
                details.append(spannableTranslation);

                // ,
                if(!translation.equalsIgnoreCase(bMinusK.get(bMinusK.size() - 1))){
                    SpannableString spannableComma = new SpannableString(", ");
                    ss = new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 15));
                    spannableComma.setSpan(ss, 0, spannableComma.length(), 0);
                    spannableComma.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0 , spannableComma.length(),0);
                    spannableComma.setSpan(new ForegroundColorSpan(Color.parseColor("#AA0000")), 0, spannableComma.length(), 0);
                    details.append(spannableComma);
                }
            }

        }
        else{
            // Price and translation
            SpannableString spanTxtPrice = new SpannableString(price.concat("\n").concat(translation));
            spanTxtPrice.setSpan(new ForegroundColorSpan(Color.parseColor("#AA0000")),0, spanTxtPrice.length(),0);
            priceTranslationBuilder.append(spanTxtPrice);
            
            // Symbol
            SpannableString span = new SpannableString(""+'\u00ae');
            AbsoluteSizeSpan ss = new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 12));
            span.setSpan(ss,0, span.length(),0);
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#AA0000")),0, span.length(),0);
            priceTranslationBuilder.append(span);

            details = new SpannableStringBuilder(priceTranslationBuilder);
        }

        // Bundle
        if(bundle && !mIsUltimate) {
            // Append " + PRO" text
            SpannableString spannableProForBundle = new SpannableString(" + PRO");
            AbsoluteSizeSpan ss = new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 18));
            spannableProForBundle.setSpan(ss, 0, spannableProForBundle.length(), 0);
            spannableProForBundle.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannableProForBundle.length(), 0);
            spannableProForBundle.setSpan(new ForegroundColorSpan(Color.parseColor("#AA0000")), 0, spannableProForBundle.length(), 0);
            details.append(spannableProForBundle);
        }

        // Add one-time description
        SpannableString spanTxtOneTime = new SpannableString("\n".concat(getString(R.string.bible_one_time)));
        AbsoluteSizeSpan ss = new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 11));
        spanTxtOneTime.setSpan(ss, 0, spanTxtOneTime.length(), 0);
        spanTxtOneTime.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0 , spanTxtOneTime.length(),0);
        details.append(spanTxtOneTime);

        // Set button text
        if (bundle) {
            btnBundle.setText(details);
        } else {
            btnBuyItNow.setText(details);
        }

    }

    /**
     * The re-download label is the download-again string at size 24 over a hint at size 14;
     * onClick checks the buy button's text for "Download" to choose between re-download and
     * purchase.
     */
    private void setButtonToReDownload(){
        SpannableString spanTxtButtonTxt = new SpannableString(getString(R.string.bible_download_again).concat("\n"));
        AbsoluteSizeSpan ss = new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 24));
        spanTxtButtonTxt.setSpan(ss, 0, spanTxtButtonTxt.length(), 0);
        spanTxtButtonTxt.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0 , spanTxtButtonTxt.length(),0);
        spanTxtButtonTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#AA0000")), 0, spanTxtButtonTxt.length(), 0);


        SpannableStringBuilder details = new SpannableStringBuilder(spanTxtButtonTxt);

        SpannableString spannableString = new SpannableString(getString(R.string.bible_download_hint));
        ss = new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 14));
        spannableString.setSpan(ss, 0, spannableString.length(), 0);
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0 , spannableString.length(),0);
        details.append(spannableString);

        btnBuyItNow.setText(details);
    }

    /**
     * Has three cases: an owned translation gets the re-download label; unlicensed or KJV pays the
     * normal price; a licensed user on any other translation gets the discounted product's price.
     */
    private void setupButtonForLicensedUser(View view, String price) {
        if(mIsPurchased){
            setButtonToReDownload();
        }
        else if (!Utilities.isLicensed(context) || translation.equalsIgnoreCase("KJV")){
            // Normal price for regular users
            if (price == null || price.isEmpty()) {
                price = "$9.99";  // Fallback
            }
            setButtonToPurchase(price, false);
        }
        else{
            // Discounted price for PRO users
            String discountedPrice = "$2.49";
            
            // Asks for the discounted product id by passing true, and keeps "$2.49" unless the
            // billing manager returns a non-empty price for it.
            if (AppController.mBillingManager != null) {
                String productId = AppController.mBillingManager.getBibleProductId(translation, true);
                String fetchedPrice = AppController.mBillingManager.getPrice(productId);
                
                if (!fetchedPrice.isEmpty()) {
                    discountedPrice = fetchedPrice;
                }
            }
            
            setButtonToPurchase(discountedPrice, false);
            
            // Show PRO discount indicator
            showProDiscountIndicator(view);
        }

        hideBundle(view);
    }

    /**
     * Regular users buy the single translation only, so the bundle button is hidden.
     */
    private void setupButtonForRegularUser(String price) {
        // Use provided price or fallback if empty
        if (price == null || price.isEmpty()) {
            price = "$9.99";  // Fallback
        }

        setButtonToPurchase(price, false);
        btnBundle.setVisibility(View.GONE);
    }

    /**
     * Hides the bundle button and the discount text.
     */
    private void hideBundle(View view) {
        btnBundle.setVisibility(View.GONE);
        view.findViewById(R.id.txt_disc).setVisibility(View.GONE);
    }

    /**
     * Sets a green size-14 message on txt_disc and shows it; nothing happens if the layout has no
     * such view.
     */
    private void showProDiscountIndicator(View view) {
        TextView txtDiscount = view.findViewById(R.id.txt_disc);
        if (txtDiscount != null) {
            SpannableString discountMessage = new SpannableString("🎉 PRO Member Discount Applied!");
            discountMessage.setSpan(new ForegroundColorSpan(Color.parseColor("#00AA00")), 0, discountMessage.length(), 0);
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 14));
            discountMessage.setSpan(absoluteSizeSpan, 0, discountMessage.length(), 0);
            
            txtDiscount.setText(discountMessage);
            txtDiscount.setVisibility(View.VISIBLE);
        }
    }

    private void purchase() {
    }

    private void purchaseBible(String bible) {
        
        AppController.mBillingManager.getProductForTranslation(bible);

    }

    /**
     * Only logs an analytics event and starts a sync; no reward record is saved in this method.
     */
    public static void upgradeUserToIntelligence(FragmentActivity context){
        Utilities.LogAnalyticsEvent(context, "purchase", "intelligence_lifetime", "", 1L);
        SyncWorker.start(context);
        
        Log.i("BibleUpgrade", "Intelligence-only lifetime purchase - should be handled by SubscriptionStatusManager");
        Log.w("BibleUpgrade", "TODO: Integrate with SubscriptionStatusManager.processSubscriptionPurchase()");
    }

    /**
     * Saves the same lifetime reward as upgradeUser and differs only in its analytics label; the
     * cast needs context to be an ActivityMain.
     */
    public static void upgradeUserToProWithIntelligence(FragmentActivity context){
        // Grant PRO status through UserReward system
        UserReward reward = new UserReward(context, ScriptureBrain.getInstance(context).sUserName);
        reward.PackageName = "lifetime";
        reward.PackageStartDate = Utilities.getDateTime();
        reward.PackageEndDate = null;
        reward.FamilyAccount = "0";
        reward.LicensesShared = "0";
        reward.save();
        
        Utilities.LogAnalyticsEvent(context, "purchase", "pro_intelligence_lifetime", "", 1L);
        ((ActivityMain)context).hideAds();
        
        // Sync to update server with the purchase
        SyncWorker.start(context);
        
        Log.i("BibleUpgrade", "Pro + Intelligence lifetime: Pro stored in UserRewards, Intelligence needs Subscriptions table");
        Log.w("BibleUpgrade", "TODO: Integrate Intelligence part with SubscriptionStatusManager.processSubscriptionPurchase()");
    }

    /**
     * Records lifetime PRO: a null end date with package "lifetime", then logs analytics, hides
     * ads through ActivityMain and starts a sync so the server receives the change.
     */
    public static void upgradeUser(FragmentActivity context){
        UserReward reward = new UserReward(context, ScriptureBrain.getInstance(context).sUserName);
        reward.PackageName = "lifetime";
        reward.PackageStartDate = Utilities.getDateTime();
        reward.PackageEndDate = null;
        reward.FamilyAccount = "0";
        reward.LicensesShared = "0";
        reward.save();
        Utilities.LogAnalyticsEvent(context, "purchase", "lifetime", "", 1L);
        ((ActivityMain)context).hideAds();
        SyncWorker.start(context);
    }

    /**
     * A single space carries the ImageSpan so the logo drawable renders inline inside the detail
     * text.
     */
    private SpannableString getAttrLogo(){
        ImageSpan image = new ImageSpan(getContext(), R.drawable.logo_scripture_memory_bible);
        SpannableString spannableString = new SpannableString(" ");
        spannableString.setSpan(image,0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * The code is set at size 36, then a second size span covers only the trailing ® so it renders
     * at 18, for example "ESV" large and ® small.
     */
    private SpannableString getAttrVersionLogo(){
        SpannableString txtTrademark = new SpannableString(translationRegistered);
        txtTrademark.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, txtTrademark.length(), 0);
        txtTrademark.setSpan(new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 36)), 0, txtTrademark.length(), 0);
        txtTrademark.setSpan(new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 18)), txtTrademark.length() - 1, txtTrademark.length(), 0);

        return txtTrademark;
    }

    /**
     * Looks up the translation in Versification's map, casts the entry to BibleTranslation, and
     * loads its intro HTML from the app assets into the web view; showVersionDetail ignores the
     * null it returns.
     */
    private SpannableString getAttrVersionInfo(){

        // Display html file with Bible info
        String webpage = "file:///android_asset/";
        mWebView.setVisibility(View.VISIBLE);
        String translationFile = ((Versification.BibleTranslation) Versification.getInstance().bibleTranslations().get(translation)).mBibleIntroHtmlFileName;
        mWebView.loadUrl(webpage+translationFile);

        return null;
    }

    /**
     * Builds the ultimate heading: an optional PRO line for unlicensed users, a two-line
     * description, then every translation code with ® at size 20, KJV last.
     */
    private SpannableStringBuilder getAttrUltimateText(){

        AbsoluteSizeSpan ss = new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 20));

        SpannableStringBuilder details = new SpannableStringBuilder();

        if(!Utilities.isLicensed(getContext())){
            SpannableString spannableProForBundle = new SpannableString("FenvoMex PRO plus\n\n");
            spannableProForBundle.setSpan(new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 20)), 0, spannableProForBundle.length(), 0);
            spannableProForBundle.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0 , spannableProForBundle.length(),0);
            spannableProForBundle.setSpan(new LineSpan(20), 0, spannableProForBundle.length(), 0);
            // Characters 0 to 9 are "Scripture" in "FenvoMex", so only that word turns red.
            spannableProForBundle.setSpan(new ForegroundColorSpan(Color.parseColor("#AA0000")), 0, 9, 0);
            details.append(spannableProForBundle);
        }

        // Add Ultimate paragraph
        String description = (Utilities.isLicensed(getContext())?"A":"a").concat("ll 8 Versions of\n");
        SpannableString spannableString = new SpannableString(description);
        spannableString.setSpan(ss, 0, spannableString.length(), 0);
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannableString.length(), 0);
        spannableString.setSpan(new LineSpan(20), 0, spannableString.length(), 0);
        details.append(spannableString);

        description = "the ScriptureMemoryBible\n\n";
        spannableString = new SpannableString(description);
        spannableString.setSpan(ss, 0, spannableString.length(), 0);
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannableString.length(), 0);
        spannableString.setSpan(new LineSpan(20), 0, spannableString.length(), 0);
        details.append(spannableString);

        // Format ScriptureMemoryBible to make the "Scripture" part Red
        details.setSpan(new ForegroundColorSpan(Color.parseColor("#AA0000")), details.length() - 22, details.length() - 13, 0);

        // Same KJV-last reordering as in setButtonToPurchase, for example {"KJV","ESV"} becomes
        // ESV, KJV.
        List<String> bMinusK = new ArrayList<>();
        String kjv = "";
        String[] bibleTranslations = Versification.sBibleList;
        for(String translation: bibleTranslations){
            if(translation.equalsIgnoreCase("KJV")){
                kjv = translation;
            }
            else{
                bMinusK.add(translation);
            }
        }
        bMinusK.add(kjv);

        ss = new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 20));
        for(String translation: bMinusK){
            SpannableString spannableTranslation = new SpannableString(translation.toUpperCase().concat('\u00ae'+""));
            spannableTranslation.setSpan(new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 20)), 0, spannableTranslation.length(), 0);
            spannableTranslation.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0 , spannableTranslation.length(),0);
            details.append(spannableTranslation);
            details.setSpan(new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 12)), details.length()-1, details.length()-1, 0);

            // A space separates the codes, and none follows the last one.
            if(!translation.equalsIgnoreCase(bMinusK.get(bMinusK.size() - 1))){
                spannableTranslation = new SpannableString(" ");
                spannableTranslation.setSpan(new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 20)), 0, spannableTranslation.length(), 0);
                spannableTranslation.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0 , spannableTranslation.length(),0);
                details.append(spannableTranslation);
            }
        }


        return details;
    }

    /**
     * Builds centered feature lines for the current translation: KJV omits the unlimited-verses
     * line, and only ESV, CSB and NASB add the cross-reference line, which has no trailing
     * newline; NASB2020 does not match "NASB" here.
     */
    private SpannableString getAttrSMBText(){
        StringBuilder description = new StringBuilder();
        description.append("Read the Bible & memorize verses in one app!\n");
        description.append("See your verses appear underlined in the Bible\n");
        if(!translation.equalsIgnoreCase("KJV")) description.append("Unlimited memory verses (50 in free app)\n");
        description.append("Search for keywords in multiple translations\n");
        if(translation.equalsIgnoreCase("ESV") || translation.equalsIgnoreCase("CSB") || translation.equalsIgnoreCase("NASB"))
            description.append("Explore tappable cross-references");

        // Create the Alignment span.
        AlignmentSpan.Standard alignmentSpan =
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
        SpannableString spannableString = new SpannableString(description);
        spannableString.setSpan(alignmentSpan, 0, spannableString.length(), 0);
        spannableString.setSpan(new LineSpan(20), 0, spannableString.length(), 0);

        return spannableString;
    }

    /**
     * Assembles the detail text: a blank line, the logo and spacing, then either the ultimate
     * heading or the translation heading, followed by the feature text; only the
     * single-translation branch uses the web view.
     */
    private void showVersionDetail(TextView txtDetail){
        SpannableString spannableNewLine;
        SpannableString textTranslationRegistered;

        // Create builder that will hold the final concatinated text
        SpannableStringBuilder builderPreviewText = new SpannableStringBuilder();

        // Insert a blank line at the top to make the layout pretty
        String s = "\n";
        spannableNewLine = new SpannableString(s);
        spannableNewLine.setSpan(new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 13)), 0, spannableNewLine.length(), 0);
        builderPreviewText.append(spannableNewLine);

        builderPreviewText.append(getAttrLogo());

        // Insert a blank line
        s = "\n\n\n";
        spannableNewLine = new SpannableString(s);
        spannableNewLine.setSpan(new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 16)), 0, spannableNewLine.length(), 0);
        builderPreviewText.append(spannableNewLine);

        // This alignment span covers only the text built so far; every part appended later carries
        // its own alignment, or none.
        builderPreviewText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, builderPreviewText.length(), 0);

        // Ultimate mode shows no per-translation page, so the web view is hidden and extra blank
        // lines pad the bottom instead.
        if(mIsUltimate){
            // Add Ultimate SKU to Preview Control
            builderPreviewText.append(getAttrUltimateText());

            // Insert a blank line
            s = "\n\n\n";
            spannableNewLine = new SpannableString(s);
            spannableNewLine.setSpan(new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 16)), 0, spannableNewLine.length(), 0);
            builderPreviewText.append(spannableNewLine);

            // Add SMB Preview text to SKU Control
            textTranslationRegistered = getAttrSMBText();
            builderPreviewText.append(textTranslationRegistered);

            // Insert blank lines at the bottom
            String newLines = "\n\n\n\n\n\n\n";

            builderPreviewText.append(newLines);

            // Hide the web view
            mWebView.setVisibility(View.GONE);
        }
        else{
            // Add Translation® logo into preview text
            textTranslationRegistered = getAttrVersionLogo();
            builderPreviewText.append(textTranslationRegistered);

            // Insert a blank lines
            s = "\n\n\n";
            spannableNewLine = new SpannableString(s);
            spannableNewLine.setSpan(new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context, 16)), 0, spannableNewLine.length(), 0);
            builderPreviewText.append(spannableNewLine);

            // Add Translation preview text to Preview Control
            textTranslationRegistered = getAttrSMBText();
            builderPreviewText.append(textTranslationRegistered);

            // Show the translation's intro page in the web view
            getAttrVersionInfo();
        }

        // Set the txtDetail
        txtDetail.setText(builderPreviewText);
    }
    /**
     * Registers the purchase listener each time the screen resumes, then refreshes prices from the
     * cache at once or queries the store when nothing is cached.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppController.mBillingManager.registerPurchaseListener(mPurchaseListener);

        if (AppController.mBillingManager != null) {
            // Check if there is already data loaded from BillingManager cache
            if (AppController.mBillingManager.getProductForTranslation(translation) == null) {
                AppController.mBillingManager.queryProductDetailsAsync(this, false);
            } else {
                refreshPrices();
            }
        }
    }

    @Override
    public void onPause() {
        // The listener is removed when the screen pauses, so purchase results are handled only
        // while this screen is in the foreground.
        super.onPause();
        AppController.mBillingManager.unregisterPurchaseListener();
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return requireActivity();
    }

    /**
     * Billing Manager Callback.
     */
    @Override
    public void onProductDetailsReceived() {
        if (getView() != null) {
            refreshPrices();
        }
    }

    /**
     * Picks each price from the store when present, otherwise the fallback for the user's status;
     * for example, with no bundle product bPrice copies pPrice, and with no product at all both
     * are "$9.99" for unlicensed users.
     */
    private void refreshPrices() {
        String fallbackPrice = Utilities.isLicensed(context) ? "$2.49" : "$9.99";
        String pPrice = fallbackPrice;
        String bPrice = fallbackPrice;

        if (AppController.mBillingManager != null) {
            // Price for this specific translation
            ProductDetails details = AppController.mBillingManager.getProductForTranslation(translation);
            if (details != null && details.getOneTimePurchaseOfferDetails() != null) {
                String p = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                if (!p.isEmpty()) pPrice = p;
            }
            
            // Bundle Price, or the translation price when there is no bundle
            ProductDetails bundleDetails = AppController.mBillingManager.getProductBundleForTranslation(translation);
            if (bundleDetails != null && bundleDetails.getOneTimePurchaseOfferDetails() != null) {
                String b = bundleDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                if (!b.isEmpty()) bPrice = b;
            } else {
                bPrice = pPrice;
            }
        }

        // Stored in the fields so the labels and any later call use the refreshed values.
        price = pPrice;
        bundlePrice = bPrice;

        // Update UI based on current state
        View v = getView();
        if (v != null) {
        // Same button choice as onCreateView, except that button visibility is not changed in
        // ultimate mode.
        if (mIsUltimate) {
            if (sku.contains("_pro")) {
                setButtonToPurchase(bundlePrice, true);
            } else {
                setButtonToPurchase(price, true);
            }
        } else if (!Utilities.isLicensed(context) && !translation.equalsIgnoreCase("KJV") && !mIsPurchased) {
            setupButtonForRegularUser(price);
        } else {
            setupButtonForLicensedUser(v, price);
        }
        }
    }

    @Override
    public void onClick(View v) {
        // In ultimate mode either button buys the SKU passed to newInstance.
        if(mIsUltimate){
            AppController.mBillingManager.initPurchaseFlow(mPurchaseListener, sku);
        }
        else{
            if(v.getId() == R.id.btnBuyItNow) {
                // The label text decides the action: the re-download label reinstalls the Bible
                // instead of starting a purchase.
                if (btnBuyItNow.getText().toString().contains("Download")) {
                    // Handle re-download
                    FragMemorize.downloadAndInstallBible(context, translation);
                } else {
                    // The product id depends on licence status, so licensed users are sent to the
                    // discounted product.
                    String productId = AppController.mBillingManager.getBibleProductId(translation, Utilities.isLicensed(context));
                    AppController.mBillingManager.initPurchaseFlow(mPurchaseListener, productId);
                }
            }
            else if(v.getId() == R.id.btn_bundles) {
                // The bundle button resolves the same product id as the buy button in non-ultimate
                // mode.
                String productId = AppController.mBillingManager.getBibleProductId(translation, Utilities.isLicensed(context));
                AppController.mBillingManager.initPurchaseFlow(mPurchaseListener, productId);
            }
        }
    }

}
