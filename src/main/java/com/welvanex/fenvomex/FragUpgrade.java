/*
 * Shows the upgrade screen: a list of feature rows, a buy button whose label carries the store
 * price, and a bundles button that swaps this screen for the Bible list. onViewCreated picks a
 * store once per view: Kindle Fire devices use the Amazon purchasing service, others the shared
 * billing manager, and each path replaces the placeholder label with the reported price. onResume
 * registers mPurchaseListener with the billing manager and onPause removes it, so purchase results
 * from that manager reach this fragment only while it is resumed. A successful purchase upgrades
 * the user and then runs the sign-up restart.
 */
package com.welvanex.fenvomex;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.iap.PurchasingService;
import com.welvanex.AppController;
import com.welvanex.bible_memory.view_controllers.BibleListFragment;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.iab.ProductDetailsListener;
import com.welvanex.iab.PurchaseListener;
import com.welvanex.fenvomex.util.AmazonHelper;

import java.util.HashSet;
import java.util.Set;

public class FragUpgrade extends STFragment {

    private TextView btnBuyItNow;
    public AmazonHelper amazonHelper;
    /**
     * Set in onCreate from getActivity(); the bundles click handler and the Amazon setup code cast
     * it to ActivityMain, so the host activity must be that type.
     */
    public FragmentActivity context;
    /**
     * Product id used by the billing manager for both the price lookup and the purchase flow; the
     * Amazon path uses the separate id on the next line.
     */
    private String sGooglePlayInAppPurchaseId = "lifetime2";
    private String sAmazonInAppPurchaseId = "lifetime";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        // Stored in onCreate so it is available before onViewCreated and the click handlers need
        // it.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_upgrade, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView rvDetails = view.findViewById(R.id.rv_details);
        rvDetails.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        rvDetails.setAdapter(new DetailAdapter());
        btnBuyItNow = view.findViewById(R.id.btnBuyItNow);
        // Placeholder shown until a store reports a price; btnBuyItNow must be found first because
        // showBuyItNowPrice writes into it.
        showBuyItNowPrice("- Loading...");

        TextView btnBundles = view.findViewById(R.id.btn_bundles);
        // Uses the same three-part styling as the buy button: the first string plus the appended
        // title form the coloured first line, and the bundle text goes below a line break in
        // smaller type.
        btnBundles.setText(buttonText(getString(R.string.get_pro).concat(" + ")
                .concat(getString(R.string.bible_scripture)),
                getString(R.string.bible_memory),
                getString(R.string.bible_disc_bundle)));
        btnBundles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this screen before pushing the list, so going back from the list does not
                // return to the upgrade screen.
                BottomNavigationController.getInstance().popFragment();
                BottomNavigationController.getInstance().pushFragment(BibleListFragment
                        .newInstance(true, false));
                ((ActivityMain) context).showToolbar();
            }
        });

        // The store is chosen per device, and only one of the two setups runs, so the buy button's
        // click action belongs to that store.
        if (Utilities.IsKindleFire()) {
            initForAmazonIAP();
        } else {
            initForGooglePlayBilling();
        }

        // During onboarding the bundles button is hidden and a skip link is shown instead, which
        // moves on to FragSignUpInLater.
        if (OnboardingState.inProcess(getActivity())) {
            btnBundles.setVisibility(View.GONE);
            TextView txtSkip = view.findViewById(R.id.txtSkip);
            txtSkip.setVisibility(View.VISIBLE);
            txtSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utilities.transact(new FragSignUpInLater());
                }
            });
        }
    }

    /**
     * The price gets a leading space so it is set apart from the heading inside the second span,
     * e.g. "- Loading..." becomes " - Loading...".
     */
    private void showBuyItNowPrice(String sPrice) {
        btnBuyItNow.setText(buttonText(getString(R.string.get_pro),
                " " + sPrice,
                getString(R.string.bible_one_time)));
    }

    /**
     * Builds "text1text2\ntext3", colours text1 and text2 with separate spans and shrinks
     * everything from the line break to the end to 60% size. Example: text1 "Pro" (3 chars) and
     * text2 " 5" (2 chars) give colour spans [0,3) and [3,5), and the size span starts at index 5,
     * the newline. indexOf finds the first newline, so a newline inside text1 or text2 would start
     * the smaller size early.
     */
    private SpannableString buttonText(String text1, String text2, String text3) {
        StringBuilder sb = new StringBuilder(text1);
        sb.append(text2);
        sb.append("\n");
        sb.append(text3);
        SpannableString result = new SpannableString(sb);
        result.setSpan(new ForegroundColorSpan(Color.parseColor("#CB2322")), 0, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), text1.length(), text1.length() + text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new RelativeSizeSpan(0.6f), sb.indexOf("\n"), result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * On Kindle Fire each resume asks the Amazon service again for user data, product data for the
     * Amazon id and purchase updates; false asks only for updates since the last call. The answers
     * go to the listener registered in initForAmazonIAP, which runs earlier from onViewCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Utilities.IsKindleFire()) {
            PurchasingService.getUserData();
            Set<String> productSkus = new HashSet<>();
            productSkus.add(sAmazonInAppPurchaseId);
            PurchasingService.getProductData(productSkus);
            PurchasingService.getPurchaseUpdates(false);
        }

        // Registered on every resume and removed in onPause, so the listener stays attached only
        // while this fragment is in front.
        AppController.mBillingManager.registerPurchaseListener(mPurchaseListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppController.mBillingManager.unregisterPurchaseListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        Utilities.UnlockOrientation(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The buy button stays disabled until AmazonHelper reports setup: on success the reported
     * price replaces the placeholder and the button is enabled; on failure a dialog is shown and
     * the button stays disabled.
     */
    private void initForAmazonIAP() {
        btnBuyItNow.setEnabled(false);
        ((ActivityMain) context).amazonHelper = new AmazonHelper(context, new AmazonHelper.OnAmazonSetupFinishedListener() {
            @Override
            public void onAmazonSetupFinished(boolean result, String price) {
                if (result) {
                    showBuyItNowPrice(price);
                    btnBuyItNow.setEnabled(true);
                } else {
                    new AlertStacked(context)
                            .setTitle(R.string.upgrade_amazon_title)
                            .setMessage(R.string.upgrade_amazon_msg)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });

        // The helper is kept on the activity and copied here, so the activity and this fragment
        // refer to the same instance that is registered as the purchasing listener.
        amazonHelper = ((ActivityMain) context).amazonHelper;
        PurchasingService.registerListener(context, this.amazonHelper);
        btnBuyItNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchasingService.purchase(sAmazonInAppPurchaseId);
            }
        });
    }

    /**
     * The button is left enabled while the price loads; the callback reads the price for the
     * Google Play id once details arrive, and a click starts the purchase flow with
     * mPurchaseListener, the same listener registered in onResume.
     */
    private void initForGooglePlayBilling() {
        AppController.mBillingManager.queryProductDetailsAsync(new ProductDetailsListener() {
            @NonNull
            @Override
            public FragmentActivity getFragmentActivity() {
                // requireActivity throws IllegalStateException if the fragment is no longer
                // attached when the billing manager asks.
                return requireActivity();
            }

            @Override
            public void onProductDetailsReceived() {
                showBuyItNowPrice(AppController.mBillingManager.getPrice(sGooglePlayInAppPurchaseId));
            }
        });

        btnBuyItNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.mBillingManager.initPurchaseFlow(mPurchaseListener, sGooglePlayInAppPurchaseId);
            }
        });
    }

    /**
     * The sku is not checked, so any reported successful purchase upgrades the user;
     * SignUpInRestart then runs with the same activity.
     */
    private final PurchaseListener mPurchaseListener = new PurchaseListener() {
        @NonNull
        @Override
        public FragmentActivity getFragmentActivity() {
            return requireActivity();
        }

        @Override
        public void onPurchaseSuccess(String sku) {
            // Mark the user as upgraded
            Utilities.upgradeUser(requireActivity());
            FragSignUpInLater.SignUpInRestart(requireActivity());
        }
    };

    /**
     * Row 0 uses the image-only cell layout (view type 1) and every later row the title-and-icon
     * layout (type 2). The row count comes from the ten icons, and titles are read by the same
     * index, so the upgrade_items array needs at least ten entries.
     */
    @SuppressWarnings("ConstantConditions")
    class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.BaseViewHolder> {

        private final String[] mTitles;
        private final int[] mIcons;

        public DetailAdapter() {
            // getResources needs the fragment attached; the adapter is built in onViewCreated,
            // where that holds.
            mTitles = getResources().getStringArray(R.array.upgrade_items);

            mIcons = new int[]{
                    R.drawable.bible_memory_logo_pro,
                    R.drawable.ic_no_ads,
                    R.drawable.ic_unlimited,
                    R.drawable.ic_record,
                    R.drawable.ic_flash_card,
                    R.drawable.ic_heat_map,
                    R.drawable.ic_change,
                    R.drawable.ic_graph,
                    R.drawable.ic_badges,
                    R.drawable.ic_rankings
            };
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new ImageViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_upgrade, parent, false));
            } else {
                return new DetailViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_upgrade_detail, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            // Both holder types receive the title and icon for the position; the image holder
            // ignores the title.
            holder.setData(mTitles[position], mIcons[position]);
        }

        @Override
        public int getItemCount() {
            return mIcons.length;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 1 : 2;
        }

        abstract class BaseViewHolder extends RecyclerView.ViewHolder {

            public BaseViewHolder(View itemView) {
                super(itemView);
            }

            public abstract void setData(String title, int icon);
        }

        /**
         * Header row that shows only the icon, here the first entry of mIcons.
         */
        class ImageViewHolder extends BaseViewHolder {

            private final ImageView imgIcon;

            public ImageViewHolder(View itemView) {
                super(itemView);

                imgIcon = itemView.findViewById(R.id.img_icon);
            }

            @Override
            public void setData(String title, int icon) {
                imgIcon.setImageResource(icon);
            }
        }

        class DetailViewHolder extends BaseViewHolder {

            private final TextView txtTitle;
            private final ImageView imgIcon;

            public DetailViewHolder(View itemView) {
                super(itemView);

                txtTitle = itemView.findViewById(R.id.txt_title);
                imgIcon = itemView.findViewById(R.id.img_icon);
            }

            @Override
            public void setData(String title, int icon) {
                txtTitle.setText(title);
                imgIcon.setImageResource(icon);
            }
        }
    }
}
