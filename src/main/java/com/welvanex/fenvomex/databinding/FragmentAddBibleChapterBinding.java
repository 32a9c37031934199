/*
 * Binds the fragment_add_bible_chapter layout: a RelativeLayout root with an add button, a
 * divider, a label, and three GeneralRowItem views under the ids item_book, item_chapter and
 * item_version. inflate creates the tree and optionally attaches it. bind resolves all six
 * children and throws a NullPointerException with the resource name of the first one that is
 * absent.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.GeneralRowItem;
import com.welvanex.fenvomex.R;

public final class FragmentAddBibleChapterBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnAddChapter;

  /**
   * Plain View, so any view type at this id passes the lookup.
   */
  @NonNull
  public final View divider;

  /**
   * A custom view type from outside this package; bind fails with ClassCastException if the view
   * at item_book is another class.
   */
  @NonNull
  public final GeneralRowItem itemBook;

  @NonNull
  public final GeneralRowItem itemChapter;

  @NonNull
  public final GeneralRowItem itemVersion;

  @NonNull
  public final TextView lbl;

  private FragmentAddBibleChapterBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnAddChapter, @NonNull View divider, @NonNull GeneralRowItem itemBook,
      @NonNull GeneralRowItem itemChapter, @NonNull GeneralRowItem itemVersion,
      @NonNull TextView lbl) {
    this.rootView = rootView;
    this.btnAddChapter = btnAddChapter;
    this.divider = divider;
    this.itemBook = itemBook;
    this.itemChapter = itemChapter;
    this.itemVersion = itemVersion;
    this.lbl = lbl;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddBibleChapterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddBibleChapterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned root is this layout's own RelativeLayout, which bind
    // casts.
    View root = inflater.inflate(R.layout.fragment_add_bible_chapter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddBibleChapterBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btn_add_chapter;
      Button btnAddChapter = ViewBindings.findChildViewById(rootView, id);
      if (btnAddChapter == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The three row lookups share a type and differ only by id, so swapping those ids in the
      // layout swaps which field each row lands in without raising any error.
      id = R.id.item_book;
      GeneralRowItem itemBook = ViewBindings.findChildViewById(rootView, id);
      if (itemBook == null) {
        break missingId;
      }

      id = R.id.item_chapter;
      GeneralRowItem itemChapter = ViewBindings.findChildViewById(rootView, id);
      if (itemChapter == null) {
        break missingId;
      }

      id = R.id.item_version;
      GeneralRowItem itemVersion = ViewBindings.findChildViewById(rootView, id);
      if (itemVersion == null) {
        break missingId;
      }

      id = R.id.lbl;
      TextView lbl = ViewBindings.findChildViewById(rootView, id);
      if (lbl == null) {
        break missingId;
      }

      // Only reached once all six lookups returned a view, so every field is non-null.
      return new FragmentAddBibleChapterBinding((RelativeLayout) rootView, btnAddChapter, divider,
          itemBook, itemChapter, itemVersion, lbl);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
