/*
 * Wraps the fragment_group_description layout: a RelativeLayout root with a background ImageView
 * and two TextViews for the group name and description. inflate creates the tree and passes the
 * root to bind, which builds the binding only when all three children are found by id.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragmentGroupDescriptionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivBackground;

  @NonNull
  public final TextView txtGroupDesc;

  @NonNull
  public final TextView txtGroupName;

  /**
   * Private; instances come only from bind, so every field holds a view that was found.
   */
  private FragmentGroupDescriptionBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView ivBackground, @NonNull TextView txtGroupDesc,
      @NonNull TextView txtGroupName) {
    this.rootView = rootView;
    this.ivBackground = ivBackground;
    this.txtGroupDesc = txtGroupDesc;
    this.txtGroupName = txtGroupName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupDescriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupDescriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached so that the layout root, not parent, comes back. attachToParent
    // true then adds it to parent, which must be non-null.
    View root = inflater.inflate(R.layout.fragment_group_description, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGroupDescriptionBinding bind(@NonNull View rootView) {
    int id;
    // Checked in the order ivBackground, txt_group_desc, txt_group_name. Each id is stored before
    // its lookup so the exception reports the first one absent.
    missingId: {
      id = R.id.ivBackground;
      ImageView ivBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivBackground == null) {
        break missingId;
      }

      id = R.id.txt_group_desc;
      TextView txtGroupDesc = ViewBindings.findChildViewById(rootView, id);
      if (txtGroupDesc == null) {
        break missingId;
      }

      id = R.id.txt_group_name;
      TextView txtGroupName = ViewBindings.findChildViewById(rootView, id);
      if (txtGroupName == null) {
        break missingId;
      }

      return new FragmentGroupDescriptionBinding((RelativeLayout) rootView, ivBackground,
          txtGroupDesc, txtGroupName);
    }
    // getResourceName resolves the numeric id to its full resource name, which the
    // NullPointerException carries in its message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
