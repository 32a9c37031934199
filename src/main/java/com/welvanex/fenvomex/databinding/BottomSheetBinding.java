/*
 * Binds the bottom_sheet layout, which is a merged layout and so has no root view of its own. The
 * binding's root is the parent container that the contents were inflated into. inflate requires
 * that parent, adds the merged children to it, and calls bind on the parent itself. bind then
 * finds five BottomActionView items and two TextViews by ID. Unlike the other bindings here, no
 * cast is applied to the root.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.bible_memory.view_controllers.BottomActionView;
import com.welvanex.fenvomex.R;

/**
 * A view binding for a merged layout.
 */
public final class BottomSheetBinding implements ViewBinding {
  /**
   * A plain View because it is whatever container the merged children were added to; getRoot
   * returns it unchanged.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final BottomActionView bottomMenuBibleIntelligence;

  @NonNull
  public final BottomActionView bottomMenuMemorize;

  @NonNull
  public final BottomActionView bottomMenuNotes;

  @NonNull
  public final BottomActionView bottomMenuShare;

  @NonNull
  public final BottomActionView bottomMenuTags;

  @NonNull
  public final TextView txtSelection;

  @NonNull
  public final TextView txtTitle;

  private BottomSheetBinding(@NonNull View rootView,
      @NonNull BottomActionView bottomMenuBibleIntelligence,
      @NonNull BottomActionView bottomMenuMemorize, @NonNull BottomActionView bottomMenuNotes,
      @NonNull BottomActionView bottomMenuShare, @NonNull BottomActionView bottomMenuTags,
      @NonNull TextView txtSelection, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.bottomMenuBibleIntelligence = bottomMenuBibleIntelligence;
    this.bottomMenuMemorize = bottomMenuMemorize;
    this.bottomMenuNotes = bottomMenuNotes;
    this.bottomMenuShare = bottomMenuShare;
    this.bottomMenuTags = bottomMenuTags;
    this.txtSelection = txtSelection;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * The only inflate overload takes a required parent, because LayoutInflater cannot inflate a
   * merge layout without a container.
   */
  @NonNull
  public static BottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // An explicit check, so a null parent fails with the message "parent" before any inflation
    // starts.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to parent, placing the merged children directly inside it;
    // bind then searches that same parent.
    inflater.inflate(R.layout.bottom_sheet, parent);
    return bind(parent);
  }

  /**
   * rootView is expected to be the container that holds the merged views. findChildViewById
   * searches only below rootView, so passing one of the children instead would fail the lookup for
   * that child's own ID.
   */
  @NonNull
  public static BottomSheetBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by name.
    int id;
    missingId: {
      id = R.id.bottom_menu_bible_intelligence;
      BottomActionView bottomMenuBibleIntelligence = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuBibleIntelligence == null) {
        break missingId;
      }

      id = R.id.bottom_menu_memorize;
      BottomActionView bottomMenuMemorize = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuMemorize == null) {
        break missingId;
      }

      id = R.id.bottom_menu_notes;
      BottomActionView bottomMenuNotes = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuNotes == null) {
        break missingId;
      }

      id = R.id.bottom_menu_share;
      BottomActionView bottomMenuShare = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuShare == null) {
        break missingId;
      }

      id = R.id.bottom_menu_tags;
      BottomActionView bottomMenuTags = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuTags == null) {
        break missingId;
      }

      id = R.id.txtSelection;
      TextView txtSelection = ViewBindings.findChildViewById(rootView, id);
      if (txtSelection == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      return new BottomSheetBinding(rootView, bottomMenuBibleIntelligence, bottomMenuMemorize,
          bottomMenuNotes, bottomMenuShare, bottomMenuTags, txtSelection, txtTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
