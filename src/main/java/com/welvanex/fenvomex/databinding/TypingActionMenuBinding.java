/*
 * Wraps the typing_action_menu layout, a LinearLayout of five image views, behind typed fields.
 * Inflating ends in bind, which finds the five images by ID beneath the root in a fixed order and
 * throws naming the first missing ID. The root itself needs no lookup and is exposed twice,
 * through getRoot and as llActionMenu.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class TypingActionMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnPlay;

  @NonNull
  public final ImageView btnRecord;

  @NonNull
  public final ImageView ivBibleChapter;

  @NonNull
  public final ImageView ivNote;

  @NonNull
  public final ImageView ivTag;

  /**
   * Refers to the same object as rootView, not to a child view.
   */
  @NonNull
  public final LinearLayout llActionMenu;

  private TypingActionMenuBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnPlay,
      @NonNull ImageView btnRecord, @NonNull ImageView ivBibleChapter, @NonNull ImageView ivNote,
      @NonNull ImageView ivTag, @NonNull LinearLayout llActionMenu) {
    this.rootView = rootView;
    this.btnPlay = btnPlay;
    this.btnRecord = btnRecord;
    this.ivBibleChapter = ivBibleChapter;
    this.ivNote = ivNote;
    this.ivTag = ivTag;
    this.llActionMenu = llActionMenu;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TypingActionMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TypingActionMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout's own root. When attachToParent is true, that
    // root is then added to parent, which must be non-null.
    View root = inflater.inflate(R.layout.typing_action_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TypingActionMenuBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves the missing ID behind for the message below.
    missingId: {
      id = R.id.btnPlay;
      ImageView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btnRecord;
      ImageView btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      // These resource IDs use snake_case while the fields use camelCase, so the error message
      // shows the ID name, not the field name.
      id = R.id.iv_bible_chapter;
      ImageView ivBibleChapter = ViewBindings.findChildViewById(rootView, id);
      if (ivBibleChapter == null) {
        break missingId;
      }

      id = R.id.iv_note;
      ImageView ivNote = ViewBindings.findChildViewById(rootView, id);
      if (ivNote == null) {
        break missingId;
      }

      id = R.id.iv_tag;
      ImageView ivTag = ViewBindings.findChildViewById(rootView, id);
      if (ivTag == null) {
        break missingId;
      }

      // llActionMenu needs no lookup because it is the root cast to LinearLayout, the same cast
      // made for rootView below. A root of another type therefore throws ClassCastException here.
      LinearLayout llActionMenu = (LinearLayout) rootView;

      return new TypingActionMenuBinding((LinearLayout) rootView, btnPlay, btnRecord,
          ivBibleChapter, ivNote, ivTag, llActionMenu);
    }
    // For example, a layout with btnPlay and btnRecord but no iv_bible_chapter stops at that
    // lookup, and the message names the iv_bible_chapter ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
