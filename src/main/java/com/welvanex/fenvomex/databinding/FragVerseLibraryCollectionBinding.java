/*
 * Binds the frag_verse_library_collection layout: a LinearLayout root holding a ListView and a
 * collection-name TextView. inflate builds the tree without attaching it through the inflater and
 * adds it to the parent only on request. bind then resolves the two children in order, throwing
 * with the resource name of the first missing view.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragVerseLibraryCollectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Uses the platform list id, as FragVerseLibraryBinding does, rather than an id from this app's
   * resources.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final TextView tvCollectionName;

  private FragVerseLibraryCollectionBinding(@NonNull LinearLayout rootView, @NonNull ListView list,
      @NonNull TextView tvCollectionName) {
    this.rootView = rootView;
    this.list = list;
    this.tvCollectionName = tvCollectionName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragVerseLibraryCollectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragVerseLibraryCollectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.frag_verse_library_collection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragVerseLibraryCollectionBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Checked before tvCollectionName, so if both are missing the message names the list.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.tvCollectionName;
      TextView tvCollectionName = ViewBindings.findChildViewById(rootView, id);
      if (tvCollectionName == null) {
        break missingId;
      }

      return new FragVerseLibraryCollectionBinding((LinearLayout) rootView, list, tvCollectionName);
    }
    // getResourceName also resolves the platform id, so a missing list is reported with a name in
    // the android package.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
