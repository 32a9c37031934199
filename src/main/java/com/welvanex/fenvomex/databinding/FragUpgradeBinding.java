/*
 * Binds the frag_upgrade layout to typed fields: inflate creates the tree unattached, optionally
 * adds it to a parent, and bind looks up five required children by id before building the
 * instance. The root must be a ConstraintLayout, since bind casts it, and any missing child ends
 * binding with a NullPointerException naming its resource.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragUpgradeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnBundles;

  @NonNull
  public final Button btnBuyItNow;

  @NonNull
  public final LinearLayout linearLayout7;

  @NonNull
  public final RecyclerView rvDetails;

  @NonNull
  public final TextView txtSkip;

  private FragUpgradeBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnBundles,
      @NonNull Button btnBuyItNow, @NonNull LinearLayout linearLayout7,
      @NonNull RecyclerView rvDetails, @NonNull TextView txtSkip) {
    this.rootView = rootView;
    this.btnBundles = btnBundles;
    this.btnBuyItNow = btnBuyItNow;
    this.linearLayout7 = linearLayout7;
    this.rvDetails = rvDetails;
    this.txtSkip = txtSkip;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout root even when a
    // parent is given, which bind needs.
    View root = inflater.inflate(R.layout.frag_upgrade, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragUpgradeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in declaration order, so when several views are missing the exception names
      // the first, btn_bundles before btnBuyItNow and so on.
      id = R.id.btn_bundles;
      Button btnBundles = ViewBindings.findChildViewById(rootView, id);
      if (btnBundles == null) {
        break missingId;
      }

      id = R.id.btnBuyItNow;
      Button btnBuyItNow = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyItNow == null) {
        break missingId;
      }

      id = R.id.linearLayout7;
      LinearLayout linearLayout7 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout7 == null) {
        break missingId;
      }

      id = R.id.rv_details;
      RecyclerView rvDetails = ViewBindings.findChildViewById(rootView, id);
      if (rvDetails == null) {
        break missingId;
      }

      id = R.id.txtSkip;
      TextView txtSkip = ViewBindings.findChildViewById(rootView, id);
      if (txtSkip == null) {
        break missingId;
      }

      // The cast needs the layout root to be a ConstraintLayout; any other type throws
      // ClassCastException.
      return new FragUpgradeBinding((ConstraintLayout) rootView, btnBundles, btnBuyItNow,
          linearLayout7, rvDetails, txtSkip);
    }
    // Builds the message from the resource name of whichever id was last assigned before the
    // break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
