/*
 * Binds the cell_add_new layout: a LinearLayout root with an ImageView and two TextViews, each
 * found by ID and held in a public final field. Both inflate overloads produce the root and pass
 * it to bind, which is the only caller of the private constructor.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

/**
 * A view binding for a layout file.
 */
public final class CellAddNewBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout; bind casts to this type, so the inflated root must be
   * one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView tvCollectionName;

  private CellAddNewBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageView2,
      @NonNull TextView textView, @NonNull TextView tvCollectionName) {
    this.rootView = rootView;
    this.imageView2 = imageView2;
    this.textView = textView;
    this.tvCollectionName = tvCollectionName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CellAddNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is attached only if attachToParent is true; when it is false, the caller must add
   * getRoot to a container itself.
   */
  @NonNull
  public static CellAddNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cell_add_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellAddNewBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by name.
    int id;
    // The lookup order is imageView2, textView, tvCollectionName, so if both TextViews are
    // missing, the error names textView.
    missingId: {
      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.tvCollectionName;
      TextView tvCollectionName = ViewBindings.findChildViewById(rootView, id);
      if (tvCollectionName == null) {
        break missingId;
      }

      // Reached only after all three lookups returned non-null; the root cast happens last.
      return new CellAddNewBinding((LinearLayout) rootView, imageView2, textView, tvCollectionName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
