/*
 * Binds a layout whose root is a single ImageView, so the root and imgIcon refer to the same view
 * object. No child lookup happens: bind only checks for null and casts the root.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.welvanex.fenvomex.R;

public final class CellUpgradeBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView imgIcon;

  private CellUpgradeBinding(@NonNull ImageView rootView, @NonNull ImageView imgIcon) {
    this.rootView = rootView;
    this.imgIcon = imgIcon;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static CellUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CellUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false the inflated image is returned unattached, and the caller decides
    // where to add it.
    View root = inflater.inflate(R.layout.cell_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellUpgradeBinding bind(@NonNull View rootView) {
    // This explicit check makes a null root fail with a named NullPointerException before the
    // cast, even though the parameter is annotated non-null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Casting the root directly means a root of any other view type fails with ClassCastException.
    ImageView imgIcon = (ImageView) rootView;

    return new CellUpgradeBinding((ImageView) rootView, imgIcon);
  }
}
