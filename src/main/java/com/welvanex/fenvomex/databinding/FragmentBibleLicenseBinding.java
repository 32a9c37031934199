/*
 * Binds the license layout: a ConstraintLayout root holding two TextViews, one under txt_accept
 * and one under txt_license. inflate builds the tree and calls bind, which requires both ids and
 * throws, naming whichever one is absent first.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

/**
 * Backing ViewBinding for fragment_bible_license.xml.
 *
 * Purpose:
 * - Provides convenience root reference.
 *
 */
public final class FragmentBibleLicenseBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the given view to ConstraintLayout only after both lookups
   * succeed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView txtAccept;

  @NonNull
  public final TextView txtLicense;

  private FragmentBibleLicenseBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView txtAccept, @NonNull TextView txtLicense) {
    this.rootView = rootView;
    this.txtAccept = txtAccept;
    this.txtLicense = txtLicense;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBibleLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBibleLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached here, so the returned view is this layout's root rather than the parent.
    // Attaching happens below when requested, and that step needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_bible_license, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBibleLicenseBinding bind(@NonNull View rootView) {
    // Tracks the id under lookup. If txt_accept is absent, the block exits with id still set to
    // it, and txt_license is never searched.
    int id;
    missingId: {
      id = R.id.txt_accept;
      TextView txtAccept = ViewBindings.findChildViewById(rootView, id);
      if (txtAccept == null) {
        break missingId;
      }

      id = R.id.txt_license;
      TextView txtLicense = ViewBindings.findChildViewById(rootView, id);
      if (txtLicense == null) {
        break missingId;
      }

      return new FragmentBibleLicenseBinding((ConstraintLayout) rootView, txtAccept, txtLicense);
    }
    // The message carries the resource name for id, for example package:id/txt_license when only
    // that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
