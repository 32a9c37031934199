/*
 * Wraps the fragment_bible_upgrade layout, keeping its ConstraintLayout root and eight child
 * views, among them four TextViews, a ScrollView and a WebView. The inflate overloads build the
 * view tree and pass its root to bind. bind resolves all eight by id and otherwise throws with the
 * first absent id.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragmentBibleUpgradeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnBundles;

  @NonNull
  public final TextView btnBuyItNow;

  @NonNull
  public final FrameLayout fl;

  @NonNull
  public final LinearLayout linearLayout7;

  @NonNull
  public final ScrollView rvDetails;

  @NonNull
  public final TextView txtDetail;

  @NonNull
  public final TextView txtDisc;

  @NonNull
  public final WebView webView;

  /**
   * Takes every view already resolved. Each field is final and assigned once here, so the
   * references stay fixed for the binding's life.
   */
  private FragmentBibleUpgradeBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnBundles, @NonNull TextView btnBuyItNow, @NonNull FrameLayout fl,
      @NonNull LinearLayout linearLayout7, @NonNull ScrollView rvDetails,
      @NonNull TextView txtDetail, @NonNull TextView txtDisc, @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnBundles = btnBundles;
    this.btnBuyItNow = btnBuyItNow;
    this.fl = fl;
    this.linearLayout7 = linearLayout7;
    this.rvDetails = rvDetails;
    this.txtDetail = txtDetail;
    this.txtDisc = txtDisc;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating without a parent; the returned root is not attached anywhere.
   */
  @NonNull
  public static FragmentBibleUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBibleUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here so inflate returns the layout's root and not parent. The root is
    // added to parent afterwards only when attachToParent is true, which needs parent to be
    // non-null.
    View root = inflater.inflate(R.layout.fragment_bible_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBibleUpgradeBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, from btn_bundles to webView. Each first writes its id, so a null
    // result breaks out with id naming that view, and no later view is looked up.
    missingId: {
      id = R.id.btn_bundles;
      TextView btnBundles = ViewBindings.findChildViewById(rootView, id);
      if (btnBundles == null) {
        break missingId;
      }

      id = R.id.btnBuyItNow;
      TextView btnBuyItNow = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyItNow == null) {
        break missingId;
      }

      id = R.id.fl;
      FrameLayout fl = ViewBindings.findChildViewById(rootView, id);
      if (fl == null) {
        break missingId;
      }

      id = R.id.linearLayout7;
      LinearLayout linearLayout7 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout7 == null) {
        break missingId;
      }

      id = R.id.rv_details;
      ScrollView rvDetails = ViewBindings.findChildViewById(rootView, id);
      if (rvDetails == null) {
        break missingId;
      }

      id = R.id.txt_detail;
      TextView txtDetail = ViewBindings.findChildViewById(rootView, id);
      if (txtDetail == null) {
        break missingId;
      }

      id = R.id.txt_disc;
      TextView txtDisc = ViewBindings.findChildViewById(rootView, id);
      if (txtDisc == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; the cast throws ClassCastException if
      // rootView is not a ConstraintLayout.
      return new FragmentBibleUpgradeBinding((ConstraintLayout) rootView, btnBundles, btnBuyItNow,
          fl, linearLayout7, rvDetails, txtDetail, txtDisc, webView);
    }
    // For instance, if only txt_disc is missing, id still holds R.id.txt_disc here and the message
    // ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
