/*
 * Binds a LinearLayout row showing a collection name with two images. It uses the imageView2,
 * imgCheck and tvCollectionName IDs that the user category cell also uses, but it has no review or
 * count views. inflate builds the tree and passes it to bind. bind resolves the three children in
 * order, and either returns the binding or throws naming the first missing ID.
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

public final class CellVerseLibraryCollectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageView imgCheck;

  @NonNull
  public final TextView tvCollectionName;

  private CellVerseLibraryCollectionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageView2, @NonNull ImageView imgCheck,
      @NonNull TextView tvCollectionName) {
    this.rootView = rootView;
    this.imageView2 = imageView2;
    this.imgCheck = imgCheck;
    this.tvCollectionName = tvCollectionName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CellVerseLibraryCollectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CellVerseLibraryCollectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here. Adding the view happens below and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.cell_verse_library_collection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellVerseLibraryCollectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The children are searched only below this root, so IDs shared with other layouts resolve to
    // the views in this row. A failed check exits the block with id naming that view.
    missingId: {
      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.imgCheck;
      ImageView imgCheck = ViewBindings.findChildViewById(rootView, id);
      if (imgCheck == null) {
        break missingId;
      }

      id = R.id.tvCollectionName;
      TextView tvCollectionName = ViewBindings.findChildViewById(rootView, id);
      if (tvCollectionName == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after the three children are found. A root of
      // another type fails with ClassCastException instead of the missing-ID error.
      return new CellVerseLibraryCollectionBinding((LinearLayout) rootView, imageView2, imgCheck,
          tvCollectionName);
    }
    // Builds the exception text from the resource name of the last ID tried, which is the first
    // one not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
