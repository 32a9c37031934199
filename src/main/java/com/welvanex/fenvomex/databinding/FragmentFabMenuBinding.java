/*
 * Wraps the fragment_fab_menu layout, a RelativeLayout root containing one FabMenu. inflate builds
 * the tree and bind resolves the FabMenu by id.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fab_menu.FabMenu;
import com.welvanex.fenvomex.R;

public final class FragmentFabMenuBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The FabMenu found under the root with id flFabItems, set once in the constructor.
   */
  @NonNull
  public final FabMenu flFabItems;

  private FragmentFabMenuBinding(@NonNull RelativeLayout rootView, @NonNull FabMenu flFabItems) {
    this.rootView = rootView;
    this.flFabItems = flFabItems;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFabMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFabMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root, which bind needs. When attachToParent is
    // true the root is added to parent afterwards, so parent must not be null.
    View root = inflater.inflate(R.layout.fragment_fab_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFabMenuBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks to the throw with id still set to flFabItems, giving its resource name
    // in the message.
    missingId: {
      id = R.id.flFabItems;
      FabMenu flFabItems = ViewBindings.findChildViewById(rootView, id);
      if (flFabItems == null) {
        break missingId;
      }

      return new FragmentFabMenuBinding((RelativeLayout) rootView, flFabItems);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
