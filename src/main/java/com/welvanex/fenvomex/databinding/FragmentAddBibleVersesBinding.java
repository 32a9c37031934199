/*
 * Wraps an inflated add-verses layout in an object holding typed references to its nine required
 * child views and its ConstraintLayout root. Callers either call inflate, which inflates the
 * layout and hands the result to bind, or call bind directly on a view that is already inflated.
 * Both paths end in the private constructor, so every public field is set once and never
 * reassigned. bind looks each view up by resource id and stops at the first one it cannot find,
 * throwing instead of returning a partly filled binding.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.GeneralRowCbItem;
import com.welvanex.GeneralRowItem;
import com.welvanex.fenvomex.R;

/**
 * Backing ViewBinding for fragment_add_bible_verses.xml.
 *
 * Purpose:
 * - Provides references for:
 *   - cbMemEntireChap (GeneralRowCbItem)
 *   - cbSplitVerses (GeneralRowCbItem)
 *   - itemBibleVersion (GeneralRowItem)
 *   - itemSelectCollection (GeneralRowItem)
 *   - rvVerses (RecyclerView)
 *   - textView28, txtAddVerses, txtAddMemorize, txtVerseNum
 *
 */
public final class FragmentAddBibleVersesBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. bind casts the view it is given to
   * ConstraintLayout, so a root of any other type fails there with a ClassCastException once all
   * lookups have passed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is found in bind under its snake-case id, such as cb_mem_entire_chap
   * for cbMemEntireChap or textView28 for textView28. Each one is non-null once the constructor
   * has run.
   */
  @NonNull
  public final GeneralRowCbItem cbMemEntireChap;

  @NonNull
  public final GeneralRowCbItem cbSplitVerses;

  @NonNull
  public final GeneralRowItem itemBibleVersion;

  @NonNull
  public final GeneralRowItem itemSelectCollection;

  @NonNull
  public final RecyclerView rvVerses;

  @NonNull
  public final TextView textView28;

  @NonNull
  public final TextView txtAddMemorize;

  @NonNull
  public final TextView txtAddVerses;

  @NonNull
  public final TextView txtVerseNum;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private FragmentAddBibleVersesBinding(@NonNull ConstraintLayout rootView,
      @NonNull GeneralRowCbItem cbMemEntireChap, @NonNull GeneralRowCbItem cbSplitVerses,
      @NonNull GeneralRowItem itemBibleVersion, @NonNull GeneralRowItem itemSelectCollection,
      @NonNull RecyclerView rvVerses, @NonNull TextView textView28,
      @NonNull TextView txtAddMemorize, @NonNull TextView txtAddVerses,
      @NonNull TextView txtVerseNum) {
    this.rootView = rootView;
    this.cbMemEntireChap = cbMemEntireChap;
    this.cbSplitVerses = cbSplitVerses;
    this.itemBibleVersion = itemBibleVersion;
    this.itemSelectCollection = itemSelectCollection;
    this.rvVerses = rvVerses;
    this.textView28 = textView28;
    this.txtAddMemorize = txtAddMemorize;
    this.txtAddVerses = txtAddVerses;
    this.txtVerseNum = txtVerseNum;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and stays
   * detached; the caller must add it to a hierarchy itself.
   */
  @NonNull
  public static FragmentAddBibleVersesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A parent, when given, is passed to the inflater only so the root receives layout params that
   * match it; attaching is done separately below.
   */
  @NonNull
  public static FragmentAddBibleVersesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_add_bible_verses, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddBibleVersesBinding bind(@NonNull View rootView) {
    // Assigned just before each lookup so that, after a break, it still holds the id of the view
    // that was not found.
    int id;
    // Each failed lookup breaks out of this labelled block to the throw below; reaching the return
    // means all nine views were found. The label and the String local after the block share a
    // name, but Java keeps labels and variables in separate namespaces.
    missingId: {
      id = R.id.cb_mem_entire_chap;
      GeneralRowCbItem cbMemEntireChap = ViewBindings.findChildViewById(rootView, id);
      if (cbMemEntireChap == null) {
        break missingId;
      }

      id = R.id.cb_split_verses;
      GeneralRowCbItem cbSplitVerses = ViewBindings.findChildViewById(rootView, id);
      if (cbSplitVerses == null) {
        break missingId;
      }

      id = R.id.item_bible_version;
      GeneralRowItem itemBibleVersion = ViewBindings.findChildViewById(rootView, id);
      if (itemBibleVersion == null) {
        break missingId;
      }

      id = R.id.item_select_collection;
      GeneralRowItem itemSelectCollection = ViewBindings.findChildViewById(rootView, id);
      if (itemSelectCollection == null) {
        break missingId;
      }

      id = R.id.rv_verses;
      RecyclerView rvVerses = ViewBindings.findChildViewById(rootView, id);
      if (rvVerses == null) {
        break missingId;
      }

      id = R.id.textView28;
      TextView textView28 = ViewBindings.findChildViewById(rootView, id);
      if (textView28 == null) {
        break missingId;
      }

      id = R.id.txt_add_memorize;
      TextView txtAddMemorize = ViewBindings.findChildViewById(rootView, id);
      if (txtAddMemorize == null) {
        break missingId;
      }

      id = R.id.txt_add_verses;
      TextView txtAddVerses = ViewBindings.findChildViewById(rootView, id);
      if (txtAddVerses == null) {
        break missingId;
      }

      id = R.id.txt_verse_num;
      TextView txtVerseNum = ViewBindings.findChildViewById(rootView, id);
      if (txtVerseNum == null) {
        break missingId;
      }

      return new FragmentAddBibleVersesBinding((ConstraintLayout) rootView, cbMemEntireChap,
          cbSplitVerses, itemBibleVersion, itemSelectCollection, rvVerses, textView28,
          txtAddMemorize, txtAddVerses, txtVerseNum);
    }
    // Example: if cb_split_verses is absent, the first lookup succeeds and the second breaks. id
    // still holds R.id.cb_split_verses, and getResourceName yields a name of the form
    // package:id/cb_split_verses for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
