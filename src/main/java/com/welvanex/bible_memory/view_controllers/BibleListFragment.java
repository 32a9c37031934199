/*
 * Lists Bible translations as rows and sends each tap either to choosing, toggling or downloading
 * a translation, or to an upgrade or purchase screen. onCreate reads the PRO-bundle, multi-select
 * and read-only flags from the arguments. onCreateView builds the list, starts a billing query
 * when online, and calls loadBibles, which builds Product rows on a background task and swaps them
 * into mProducts on the UI thread. When billing details arrive, onProductDetailsReceived refreshes
 * each row's ProductDetails and redraws the list. The adapter reads mProducts directly and passes
 * row clicks back to onItemClick. onPause cancels an unfinished load and onResume starts it again.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.welvanex.AppController;
import com.welvanex.CommunicationCallBack;
import com.welvanex.DbHandlerTask;
import com.welvanex.RecyclerItemClickListener;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.iab.ProductDetailsListener;
import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.FragMemorize;
import com.welvanex.fenvomex.FragSubscriptionUpgrade;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.RewardsSystemMethods;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BibleListFragment extends STFragment implements RecyclerItemClickListener, ProductDetailsListener {

    /**
     * onItemClick picks between these two by Utilities.isLicensed(mContext): a licensed user gets
     * FALLBACK_PRICE_PRO, everyone else FALLBACK_PRICE_REGULAR.
     */
    private static final String FALLBACK_PRICE_REGULAR = "$9.99";
    private static final String FALLBACK_PRICE_PRO = "$2.49";

    private RecyclerView mRecyclerView;
    private BibleAdapter mBibleAdapter;
    private CommunicationCallBack mCommunicationCallBack;
    /**
     * When true, the KJV row is left out, rows carry bundle ProductDetails, and each abbreviation
     * reads secondaryText, then "+", then the title.
     */
    private boolean mBundlePRO;
    /**
     * When true, taps add or remove translations in mSelectedBibles instead of choosing one
     * current translation.
     */
    private boolean mIsMultiSelectEnabled;
    /**
     * When true, downloadSelectBible and performMultiSelection only show a toast and return.
     */
    private boolean mIsReadOnlyMode;
    /**
     * Filled by the background load only in multi-select mode; performMultiSelection is only
     * reached when that mode is on.
     */
    private Set<String> mSelectedBibles;
    private Context mContext;
    private boolean mHasUserPurchasedBible;

    /**
     * Rows that back the adapter. The whole list is replaced only on the UI thread in
     * onResultReceived, and updateProductPricing edits its items in place.
     */
    List<Product> mProducts = new ArrayList<>();

    /**
     * Same as the three-argument form with read-only mode off.
     */
    public static Fragment newInstance(boolean bPro, boolean isMultiSelect) {
        return newInstance(bPro, isMultiSelect, false);
    }

    /**
     * These keys must match the ones onCreate reads; a missing key there falls back to false.
     */
    public static Fragment newInstance(boolean bPro, boolean isMultiSelect, boolean isReadOnly) {
        Fragment fragment = new BibleListFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("bundlePRO", bPro);
        bundle.putBoolean("isMultiSelectEnabled", isMultiSelect);
        bundle.putBoolean("read_only_mode", isReadOnly);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all three flags keep their default of false.
        if (getArguments() != null) {
            mBundlePRO = getArguments().getBoolean("bundlePRO", false);
            mIsMultiSelectEnabled = getArguments().getBoolean("isMultiSelectEnabled", false);
            mIsReadOnlyMode = getArguments().getBoolean("read_only_mode", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bible_list, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_bibles);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        mBibleAdapter = new BibleAdapter();
        mBibleAdapter.setItemClickListener(this);
        mRecyclerView.setAdapter(mBibleAdapter);

        mRecyclerView.addItemDecoration(new DividerItemDecoration(requireContext(),
                DividerItemDecoration.VERTICAL));

        // Offline, no billing query is made, and setData shows the selection control instead of a
        // price for every row.
        if (isOffline()) {
            loadBibles();
        } else {
            if (AppController.mBillingManager != null) {
                AppController.mBillingManager.setShouldPopOnError(false);
                // The billing result comes back later through onProductDetailsReceived. loadBibles
                // runs at once either way, so rows can first appear without details, showing a
                // progress spinner and drawn disabled.
                AppController.mBillingManager.queryProductDetailsAsync(this, false);
            }
            loadBibles();
        }

        FragmentActivity activity = requireActivity();
        // The toolbar is only shown when the host is ActivityMain.
        if (activity instanceof ActivityMain) {
            ((ActivityMain) activity).showToolbar();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the background load, the toasts and isOffline, which all need a Context outside
        // the view callbacks.
        mContext = context;

        try {
            // If the host does not implement CommunicationCallBack, the cast throws; the exception
            // is printed and the field stays null.
            mCommunicationCallBack = (CommunicationCallBack) context;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Asks any load that is still running to stop once the fragment leaves its host.
        if (mLoadBibleTask != null) {
            mLoadBibleTask.cancel(true);
        }
    }

    private DbHandlerTask<Void> mLoadBibleTask;
    private boolean mLoadCancelledOnPause;

    @Override
    public void onPause() {
        super.onPause();

        if (mLoadBibleTask != null) {
            mLoadBibleTask.cancel(true);
            // Records whether the task was still unfinished when it was cancelled, so onResume
            // knows to reload. A load that had already FINISHED before the pause leaves the flag
            // false, and no reload happens.
            mLoadCancelledOnPause = mLoadBibleTask.getStatus() != AsyncTask.Status.FINISHED;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before reloading, so one interrupted load leads to exactly one
        // restart.
        if (mLoadCancelledOnPause) {
            mLoadCancelledOnPause = false;
            loadBibles();
        }
    }

    /**
     * Builds the rows into a private list off the UI thread. The swap into mProducts then happens
     * on the UI thread, so the adapter never reads a half-built list. A new load starts from
     * onCreateView, or from onResume after a pause cancelled one.
     */
    private void loadBibles() {
        mLoadBibleTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<Void>() {
            // Held by this task's own callback object, so two loads started one after another
            // never fill the same list.
            private List<Product> newProducts;

            @Override
            public Void doInBackGround() {
                newProducts = new ArrayList<>();
                UserReward userReward = new UserReward(mContext, Utilities.getUserName(mContext));
                // The translations licensed to the current user decide each row's isPurchased.
                List<String> licensedBibles = RewardsSystemMethods.getLicensedBibles(userReward);
                mHasUserPurchasedBible = RewardsSystemMethods.hasUserPurchasedBible(userReward);
                if (mIsMultiSelectEnabled) {
                    mSelectedBibles = Versification.getInstance().getSelectedBibles(mContext);
                }

                // Builds one row per name in sBibleList, in that order, apart from KJV in PRO
                // mode. Every name needs an entry in bibleTranslations(), because mTitle is read
                // from it with no null check.
                for (String bible : Versification.sBibleList) {
                    boolean isKJV = bible.equalsIgnoreCase("KJV");
                    if (mBundlePRO) {
                        if (isKJV) {
                            continue;
                        }
                    }

                    Product product = new Product();
                    product.title = bible;
                    Versification.BibleTranslation bibleTranslation =
                            Versification.getInstance().bibleTranslations().get(bible);
                    // detail holds the translation's title. onItemClick compares it with
                    // "ultimate" and "pro" to pick the product id.
                    product.detail = bibleTranslation.mTitle;
                    product.isPurchased = licensedBibles.contains(bible);
                    product.isSelected = mIsMultiSelectEnabled ? mSelectedBibles.contains(bible) : false;

                    // PRO mode attaches the bundle details and the PRO label. Otherwise KJV
                    // becomes a FREE row with no details, and every other translation gets its
                    // single-purchase details.
                    if (mBundlePRO) {
                        if (AppController.mBillingManager != null) {
                            product.mSkuDetails = AppController.mBillingManager.getProductBundleForTranslation(bible);
                        }
                        product.secondaryText = mContext.getString(R.string.bible_pro);
                    } else {
                        if (isKJV) {
                            // FREE rows are always enabled in setData and are skipped by
                            // updateProductPricing.
                            product.bundleType = Product.BundleType.FREE;
                            product.secondaryText = "";
                        } else {
                            if (AppController.mBillingManager != null) {
                                product.mSkuDetails =
                                        AppController.mBillingManager.getProductForTranslation(bible);
                            }
                            product.secondaryText = "";
                        }
                    }

                    newProducts.add(product);
                }

                return null;
            }

            @Override
            public void onResultReceived(Void aVoid) {
                if (getActivity() != null) {
                    // The swap and the notify are posted to the UI thread, because the adapter
                    // reads mProducts there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProducts.clear();
                            mProducts.addAll(newProducts);
                            mBibleAdapter.notifyDataSetChanged();

                            // Attaches the adapter again if the RecyclerView has none at this
                            // point.
                            if (mRecyclerView.getAdapter() == null) {
                                mRecyclerView.setAdapter(mBibleAdapter);
                            }
                        }
                    });
                }
            }
        });

        mLoadBibleTask.execute();
    }

    @Override
    public void onItemClick(View view, int position, int itemViewType) {
        Product product = mProducts.get(position);

        // Offline, a translation can only be opened if its files are already on disk.
        if (isOffline() && !isBibleDownloaded(product.title)) {
            Toast.makeText(mContext, R.string.bible_not_available_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        // A tap on the selection frame while its checkmark is showing only closes the list, with
        // nothing changed.
        if (view instanceof FrameLayout && view.getId() == R.id.fl_selection) {
            View view1 = view.findViewById(R.id.img_selected);
            if (view1.getVisibility() == View.VISIBLE) {
                BottomNavigationController.getInstance().popFragment();
                return;
            }
        }

        // A TextView tap, such as on txt_select, selects or toggles the translation. Any other
        // view, such as the whole row or the selection frame, leads to the purchase flow, except
        // for a purchased row in multi-select mode, which toggles.
        if (view instanceof TextView) {
            if (mIsMultiSelectEnabled) {
                performMultiSelection(mProducts.get(position), position);
            } else {
                downloadSelectBible(mProducts.get(position).title);
            }
        } else {
            if (product.isPurchased && mIsMultiSelectEnabled) {
                performMultiSelection(product, position);
            } else {
                Fragment fragment;
                // KJV opens the upgrade screen marked as purchased, with its title as the product
                // id and empty price strings.
                if (product.title.equalsIgnoreCase("KJV")) {
                    fragment = BibleUpgradeFragment.newInstance(product.title,
                            true,
                            product.detail.equalsIgnoreCase("ultimate"),
                            product.title, "", "");
                } else {
                    String productId;
                    // Picks the product id from detail. For example, "ultimate" maps to
                    // "ultimate7", "pro" pushes the subscription screen and returns before any
                    // pricing is done, and anything else uses the translation name such as "NIV".
                    if (product.detail.equalsIgnoreCase("ultimate")) {
                        productId = "ultimate7";
                    } else if (product.detail.equalsIgnoreCase("pro")) {
                        BottomNavigationController.getInstance().pushFragment(new FragSubscriptionUpgrade());
                        return;
                    } else {
                        productId = product.title;
                    }

                    // Uses the id from the loaded details when there are any, and the computed
                    // productId otherwise.
                    String skuProductId = product.mSkuDetails != null
                            ? product.mSkuDetails.getProductId() : productId;

                    // Fixed prices are used whenever billing details are unavailable
                    String fallbackPrice = Utilities.isLicensed(mContext) ?
                            FALLBACK_PRICE_PRO : FALLBACK_PRICE_REGULAR;
                    String price;
                    // proPrice starts at the fallback. It takes the bundle's formatted price when
                    // that is present and not empty, or the single price when the bundle details
                    // are missing. For example, a single price of "$4.99" with no bundle details
                    // gives proPrice "$4.99", and with no billing manager both prices stay at the
                    // fallback.
                    String proPrice = fallbackPrice;

                    if (AppController.mBillingManager != null) {
                        ProductDetails productDetails = AppController.mBillingManager.getProductForTranslation(productId);
                        if (productDetails != null && productDetails.getOneTimePurchaseOfferDetails() != null) {
                            price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            // An empty formatted price is replaced with the fallback, so the
                            // upgrade screen never gets a blank price.
                            if (price.isEmpty()) {
                                price = fallbackPrice;
                            }
                        } else {
                            Log.w("BibleListFragment", "Product details not loaded for " + productId + ", using fallback price: " + fallbackPrice);
                            price = fallbackPrice;
                        }

                        if (product.bundleType != Product.BundleType.FREE) {
                            ProductDetails bundleDetails = AppController.mBillingManager.getProductBundleForTranslation(productId);
                            if (bundleDetails != null && bundleDetails.getOneTimePurchaseOfferDetails() != null) {
                                String bundlePrice = bundleDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                if (!bundlePrice.isEmpty()) {
                                    proPrice = bundlePrice;
                                }
                            } else {
                                proPrice = price;
                            }
                        }
                    } else {
                        Log.w("BibleListFragment", "BillingManager not available, using fallback price: " + fallbackPrice);
                        price = fallbackPrice;
                    }

                    fragment = BibleUpgradeFragment.newInstance(productId,
                            product.isPurchased,
                            product.detail.equalsIgnoreCase("ultimate"),
                            skuProductId,
                            price, proPrice);
                }

                // Opens the chosen upgrade screen on top of this list.
                BottomNavigationController.getInstance().pushFragment(fragment);
            }
        }
    }

    /**
     * If the translation's files exist, it becomes the current translation, "is_started" is set
     * and the list closes. Otherwise a download starts and the list stays open.
     */
    public void downloadSelectBible(String bible) {
        if (mIsReadOnlyMode) {
            Toast.makeText(mContext, "Bible selection disabled in read-only mode", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isBibleDownloaded(bible)) {
            Versification.getInstance().setCurrentBibleTranslationId(bible);
            Preferences.putBoolean("is_started", true);
            BottomNavigationController.getInstance().popFragment();
        } else {
            FragMemorize.downloadAndInstallBible(mContext, bible);
        }
    }

    /**
     * A translation counts as downloaded when the document-directory path built from its
     * lower-case name exists. For example, "ESV" checks the path built for "esv".
     */
    private boolean isBibleDownloaded(String bible) {
        File file = new File(Utilities.getDocDirectoryPath(getContext(), bible.toLowerCase()));
        return file.exists();
    }

    /**
     * Toggles one translation. The whole set is written back to Versification after every change,
     * and only that one row is redrawn. If the translation is not downloaded, a download starts
     * and the selection is left as it is.
     */
    private void performMultiSelection(Product product, int position) {
        if (mIsReadOnlyMode) {
            Toast.makeText(mContext, "Bible selection disabled in read-only mode", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isBibleDownloaded(product.title)) {
            if (mSelectedBibles.contains(product.title)) {
                mSelectedBibles.remove(product.title);
                Versification.getInstance().setSelectedBibles(mSelectedBibles);
                product.isSelected = false;
            } else {
                mSelectedBibles.add(product.title);
                Versification.getInstance().setSelectedBibles(mSelectedBibles);
                product.isSelected = true;
            }

            mBibleAdapter.notifyItemChanged(position);
        } else {
            FragMemorize.downloadAndInstallBible(mContext, product.title);
        }
    }

    private void passData(String value) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("bible", value);
        mCommunicationCallBack.onDataReceived(params);
        BottomNavigationController.getInstance().popFragment();
    }

    /**
     * Reports offline when there is no ConnectivityManager or no active network. From Android M
     * on, a network that lacks either the INTERNET or the VALIDATED capability also counts as
     * offline, so a connected but unvalidated network reads as offline. Older versions rely on
     * isConnectedOrConnecting.
     */
    private boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) return true;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            return caps == null ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork == null || !activeNetwork.isConnectedOrConnecting();
        }
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        // requireActivity throws when the fragment is not attached, instead of returning null.
        return requireActivity();
    }

    @Override
    public void onProductDetailsReceived() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProductPricing();
                    mBibleAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Replaces each non-free row's details in place, using the bundle lookup in PRO mode. A lookup
     * that returns null puts that row back into its spinner state in setData.
     */
    private void updateProductPricing() {
        if (AppController.mBillingManager == null) {
            Log.w("BibleListFragment", "BillingManager is null, cannot update pricing");
            return;
        }

        for (Product product : mProducts) {
            if (product.bundleType == Product.BundleType.FREE) {
                continue;
            }

            if (mBundlePRO) {
                product.mSkuDetails = AppController.mBillingManager.getProductBundleForTranslation(product.title);
            } else {
                product.mSkuDetails = AppController.mBillingManager.getProductForTranslation(product.title);
            }
        }
    }

    /**
     * Data for one row. bundleType starts as BIBLE. setData draws ULTIMATE_PRO and ULTIMATE rows
     * with bundle titles and every other type with the translation's own title.
     */
    private static class Product {
        enum BundleType {
            FREE,
            BIBLE,
            ULTIMATE,
            ULTIMATE_PRO
        }

        public BundleType bundleType = BundleType.BIBLE;
        public ProductDetails mSkuDetails;
        public String detail = "";
        public String title = "";
        public String secondaryText = "";
        public boolean isPurchased;
        public boolean isSelected;
    }

    /**
     * Reads the fragment's mProducts directly, so every change to that list must be followed by a
     * notify call on the UI thread.
     */
    class BibleAdapter extends RecyclerView.Adapter<BibleAdapter.BaseViewHolder> {

        private RecyclerItemClickListener mClickListener;

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.cell_bible, parent, false);
            return new BibleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            Product product = mProducts.get(position);
            holder.setData(product);
        }

        @Override
        public int getItemCount() {
            return mProducts.size();
        }

        public void setItemClickListener(RecyclerItemClickListener clickListener) {
            this.mClickListener = clickListener;
        }

        public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

            public BaseViewHolder(View itemView) {
                super(itemView);
            }

            public abstract void setData(Product product);
        }

        class BibleViewHolder extends BaseViewHolder implements View.OnClickListener {

            private TextView txtTitle, txtBibleAbbr, txtBibleName, txtSelect;
            private ImageView imgSelected;
            private View selectionView, priceView;
            private ProgressBar progressPrice;

            public BibleViewHolder(View itemView) {
                super(itemView);

                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtBibleAbbr = itemView.findViewById(R.id.txt_bible_abb);
                txtBibleName = itemView.findViewById(R.id.txt_bible_name);
                txtSelect = itemView.findViewById(R.id.txt_select);
                txtSelect.setOnClickListener(this);
                imgSelected = itemView.findViewById(R.id.img_selected);
                priceView = itemView.findViewById(R.id.cl_price_container);
                progressPrice = itemView.findViewById(R.id.progress_price);
                selectionView = itemView.findViewById(R.id.fl_selection);
                selectionView.setOnClickListener(this);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    // NO_POSITION is returned while the row is being laid out again or removed;
                    // such clicks are ignored.
                    int clickPosition = getAdapterPosition();
                    if (clickPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Product product = mProducts.get(clickPosition);
                    // Rows that setData disabled ignore clicks.
                    if (!itemView.isEnabled()) {
                        return;
                    }
                    // The same offline check runs again in onItemClick.
                    if (isOffline() && !isBibleDownloaded(product.title)) {
                        Toast.makeText(mContext, R.string.bible_not_available_offline, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mClickListener.onItemClick(v, clickPosition, getItemViewType());
                }
            }

            @Override
            public void setData(Product product) {
                if (product.bundleType == Product.BundleType.ULTIMATE_PRO) {
                    txtTitle.setText(
                            getString(R.string.bible_ultimate_title)
                                    .concat(" + ")
                                    .concat(getString(R.string.bible_pro)));

                    // The ULTIMATE_PRO subtitle is a fixed string.
                    txtBibleName.setText("ESV, NIV, NASB, CSB + PRO");
                } else if (product.bundleType == Product.BundleType.ULTIMATE) {
                    SpannableStringBuilder titleBuilder = new SpannableStringBuilder(getString(R.string.bible_ultimate_simple));
                    titleBuilder.append("\n").append(getString(R.string.bible_all_hint));
                    txtTitle.setText(titleBuilder);

                    // Puts a small registered mark after each comma-separated name. For example,
                    // "ESV,NIV" becomes "ESV® NIV® ".
                    String[] bibles = getString(R.string.bible_all).split(",");
                    SpannableStringBuilder biblesBuilder = new SpannableStringBuilder();
                    for (String bible : bibles) {
                        SpannableString superScript = new SpannableString("®");
                        superScript.setSpan(new RelativeSizeSpan(0.7f), 0, superScript.length(), 0);
                        biblesBuilder.append(bible).append(superScript).append(" ");
                    }
                    txtBibleName.setText(biblesBuilder);
                } else {
                    SpannableString spannableString = new SpannableString(getString(R.string.bible_scripture));
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#AA0000")), 0,
                            spannableString.length(), 0);

                    SpannableString memory = new SpannableString(getString(R.string.memory));
                    memory.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 0,
                            memory.length(), 0);

                    SpannableString bible = new SpannableString(getString(R.string.bible));
                    bible.setSpan(new ForegroundColorSpan(Color.parseColor("#AA0000")), 0,
                            bible.length(), 0);

                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder(spannableString)
                            .append(memory)
                            .append(bible);
                    // For example, the title "NIV" gives the coloured app name followed by " -
                    // NIV®". An empty title adds no separator and no mark.
                    stringBuilder.append(TextUtils.isEmpty(product.title) ? "" : " - ")
                            .append(product.title)
                            .append(TextUtils.isEmpty(product.title) ? "" : "®");

                    txtTitle.setText(stringBuilder);
                    txtBibleName.setText(product.detail);
                }
                if (product.title.isEmpty()) {
                    txtBibleAbbr.setText(product.secondaryText);
                } else {
                    // In PRO mode this reads secondaryText + "+" + title, for example the
                    // bible_pro string followed by "+NIV". Otherwise it reads "" + "NIV®".
                    txtBibleAbbr.setText(product.secondaryText.concat(mBundlePRO ? "+" : "")
                            .concat(product.title).concat(mBundlePRO ? "" : "®"));
                }

                boolean downloaded = isBibleDownloaded(product.title);
                boolean offline = isOffline();
                boolean hasDetails = product.mSkuDetails != null;
                // Unpurchased, non-free rows show the price area while online, with a spinner
                // until details arrive. All other rows show the selection control with either the
                // select label or the checkmark.
                if (!product.isPurchased &&
                        product.bundleType != Product.BundleType.FREE &&
                        !offline) {
                    selectionView.setVisibility(View.INVISIBLE);
                    priceView.setVisibility(View.VISIBLE);
                    if (product.mSkuDetails != null) {
                        progressPrice.setVisibility(View.GONE);
                        String price = "";
                        // The price stays empty when the details carry no one-time purchase offer.
                        if (product.mSkuDetails.getOneTimePurchaseOfferDetails() != null) {
                            price = product.mSkuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        }
                        ((TextView) priceView.findViewById(R.id.txt_price)).setText(price);
                        ((TextView) priceView.findViewById(R.id.txt_price)).setVisibility(View.VISIBLE);
                    } else {
                        progressPrice.setVisibility(View.VISIBLE);
                        ((TextView) priceView.findViewById(R.id.txt_price)).setVisibility(View.GONE);
                    }
                } else {
                    selectionView.setVisibility(View.VISIBLE);
                    priceView.setVisibility(View.INVISIBLE);
                    txtSelect.setVisibility(product.isSelected ? View.INVISIBLE : View.VISIBLE);
                    imgSelected.setVisibility(product.isSelected ? View.VISIBLE : View.INVISIBLE);
                }

                // A row is enabled when it is purchased, free, or has details while online, and
                // being offline without a download disables it in every case. For example, an
                // unpurchased ESV row online with no details yet stays disabled and dimmed until
                // onProductDetailsReceived fills them in.
                boolean enabled = product.isPurchased ||
                        product.bundleType == Product.BundleType.FREE ||
                        (hasDetails && !offline);
                if (offline && !downloaded) {
                    enabled = false;
                }

                selectionView.setEnabled(enabled);
                txtSelect.setEnabled(enabled);
                itemView.setEnabled(enabled);
                // Disabled rows are drawn at half opacity.
                itemView.setAlpha(enabled ? 1.0f : 0.5f);
            }
        }
    }
}
