/*
 * Binds the search_bar layout, a FrameLayout holding a text field and two icons, to typed fields.
 * inflate produces the tree, and bind finds the EditText, the close icon and the search icon in
 * that order. It returns a binding only when all three exist; otherwise it throws a
 * NullPointerException with the first missing id's resource name.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class SearchBarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView imgCloseIcon;

  @NonNull
  public final ImageView imgSearchIcon;

  private SearchBarBinding(@NonNull FrameLayout rootView, @NonNull EditText etSearch,
      @NonNull ImageView imgCloseIcon, @NonNull ImageView imgSearchIcon) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.imgCloseIcon = imgCloseIcon;
    this.imgSearchIcon = imgSearchIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent is required when attachToParent is true; otherwise parent is used only so
   * the inflater can create layout parameters that fit it.
   */
  @NonNull
  public static SearchBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      // If the EditText was found but this lookup fails, id is R.id.img_close_icon when the throw
      // runs.
      id = R.id.img_close_icon;
      ImageView imgCloseIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgCloseIcon == null) {
        break missingId;
      }

      id = R.id.img_search_icon;
      ImageView imgSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgSearchIcon == null) {
        break missingId;
      }

      // Needs a FrameLayout root for the cast to succeed.
      return new SearchBarBinding((FrameLayout) rootView, etSearch, imgCloseIcon, imgSearchIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
