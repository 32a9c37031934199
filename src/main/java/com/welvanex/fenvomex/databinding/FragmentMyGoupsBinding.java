/*
 * Binds the fragment_my_goups layout, a RelativeLayout root holding a FabMenu and a ListView, to
 * typed fields. inflate builds the tree, and bind looks up both children in order, throwing a
 * NullPointerException that names the first missing id.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fab_menu.FabMenu;
import com.welvanex.fenvomex.R;

public final class FragmentMyGoupsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FabMenu flFabItems;

  /**
   * Looked up by the platform id android.R.id.list rather than an app id, so a missing list is
   * reported under the android package's name for that id.
   */
  @NonNull
  public final ListView list;

  private FragmentMyGoupsBinding(@NonNull RelativeLayout rootView, @NonNull FabMenu flFabItems,
      @NonNull ListView list) {
    this.rootView = rootView;
    this.flFabItems = flFabItems;
    this.list = list;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMyGoupsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMyGoupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_my_goups, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMyGoupsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.flFabItems;
      FabMenu flFabItems = ViewBindings.findChildViewById(rootView, id);
      if (flFabItems == null) {
        break missingId;
      }

      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the cast fails if the layout root is not a
      // RelativeLayout.
      return new FragmentMyGoupsBinding((RelativeLayout) rootView, flFabItems, list);
    }
    // id still holds whichever of the two ids was being looked up when the block was left, for
    // example android.R.id.list if only the FabMenu was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
