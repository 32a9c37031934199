/*
 * Binds the frag_flash_card layout, a RelativeLayout root holding views in pairs whose names
 * differ by a trailing 2: card face and back layouts, reference and verse text views, and done and
 * got-it buttons. Alongside them are a tag RecyclerView, a note image, another image, two labels
 * and an inner layout. inflate passes the new tree to bind, which runs eighteen id lookups in
 * field order and throws on the first miss. Otherwise it constructs the binding, storing the root
 * both as rootView and as rlcontainer.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragFlashCardBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button cmdDone;

  @NonNull
  public final Button cmdDone2;

  @NonNull
  public final Button cmdIGotIt;

  @NonNull
  public final Button cmdIGotIt2;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageView ivNote;

  /**
   * The face and back layouts come in two sets, with and without the 2 suffix. bind requires all
   * four, so a layout without the second set fails to bind.
   */
  @NonNull
  public final RelativeLayout mainActivityCardBack;

  @NonNull
  public final RelativeLayout mainActivityCardBack2;

  @NonNull
  public final RelativeLayout mainActivityCardFace;

  @NonNull
  public final RelativeLayout mainActivityCardFace2;

  /**
   * Found by id among the root's descendants, so it is a separate view from the root held in
   * rootView and rlcontainer.
   */
  @NonNull
  public final RelativeLayout mainActivityRoot;

  @NonNull
  public final RelativeLayout rlcontainer;

  /**
   * The binding only holds this RecyclerView; no adapter or layout manager is set anywhere in this
   * class.
   */
  @NonNull
  public final RecyclerView rvTags;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView tvReference;

  @NonNull
  public final TextView tvReference2;

  @NonNull
  public final TextView tvVerseText;

  @NonNull
  public final TextView tvVerseText2;

  private FragFlashCardBinding(@NonNull RelativeLayout rootView, @NonNull Button cmdDone,
      @NonNull Button cmdDone2, @NonNull Button cmdIGotIt, @NonNull Button cmdIGotIt2,
      @NonNull ImageView imageView2, @NonNull ImageView ivNote,
      @NonNull RelativeLayout mainActivityCardBack, @NonNull RelativeLayout mainActivityCardBack2,
      @NonNull RelativeLayout mainActivityCardFace, @NonNull RelativeLayout mainActivityCardFace2,
      @NonNull RelativeLayout mainActivityRoot, @NonNull RelativeLayout rlcontainer,
      @NonNull RecyclerView rvTags, @NonNull TextView textView, @NonNull TextView textView3,
      @NonNull TextView tvReference, @NonNull TextView tvReference2, @NonNull TextView tvVerseText,
      @NonNull TextView tvVerseText2) {
    this.rootView = rootView;
    this.cmdDone = cmdDone;
    this.cmdDone2 = cmdDone2;
    this.cmdIGotIt = cmdIGotIt;
    this.cmdIGotIt2 = cmdIGotIt2;
    this.imageView2 = imageView2;
    this.ivNote = ivNote;
    this.mainActivityCardBack = mainActivityCardBack;
    this.mainActivityCardBack2 = mainActivityCardBack2;
    this.mainActivityCardFace = mainActivityCardFace;
    this.mainActivityCardFace2 = mainActivityCardFace2;
    this.mainActivityRoot = mainActivityRoot;
    this.rlcontainer = rlcontainer;
    this.rvTags = rvTags;
    this.textView = textView;
    this.textView3 = textView3;
    this.tvReference = tvReference;
    this.tvReference2 = tvReference2;
    this.tvVerseText = tvVerseText;
    this.tvVerseText2 = tvVerseText2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same RelativeLayout object that rlcontainer holds.
    return rootView;
  }

  @NonNull
  public static FragFlashCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragFlashCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only for layout params. If attachToParent is true, parent must be
    // non-null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.frag_flash_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragFlashCardBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block gives every null check one exit to the error code below, with id still
    // set to the id that failed.
    missingId: {
      id = R.id.cmdDone;
      Button cmdDone = ViewBindings.findChildViewById(rootView, id);
      if (cmdDone == null) {
        break missingId;
      }

      id = R.id.cmdDone2;
      Button cmdDone2 = ViewBindings.findChildViewById(rootView, id);
      if (cmdDone2 == null) {
        break missingId;
      }

      id = R.id.cmdIGotIt;
      Button cmdIGotIt = ViewBindings.findChildViewById(rootView, id);
      if (cmdIGotIt == null) {
        break missingId;
      }

      id = R.id.cmdIGotIt2;
      Button cmdIGotIt2 = ViewBindings.findChildViewById(rootView, id);
      if (cmdIGotIt2 == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.iv_note;
      ImageView ivNote = ViewBindings.findChildViewById(rootView, id);
      if (ivNote == null) {
        break missingId;
      }

      id = R.id.main_activity_card_back;
      RelativeLayout mainActivityCardBack = ViewBindings.findChildViewById(rootView, id);
      if (mainActivityCardBack == null) {
        break missingId;
      }

      id = R.id.main_activity_card_back2;
      RelativeLayout mainActivityCardBack2 = ViewBindings.findChildViewById(rootView, id);
      if (mainActivityCardBack2 == null) {
        break missingId;
      }

      id = R.id.main_activity_card_face;
      RelativeLayout mainActivityCardFace = ViewBindings.findChildViewById(rootView, id);
      if (mainActivityCardFace == null) {
        break missingId;
      }

      id = R.id.main_activity_card_face2;
      RelativeLayout mainActivityCardFace2 = ViewBindings.findChildViewById(rootView, id);
      if (mainActivityCardFace2 == null) {
        break missingId;
      }

      id = R.id.main_activity_root;
      RelativeLayout mainActivityRoot = ViewBindings.findChildViewById(rootView, id);
      if (mainActivityRoot == null) {
        break missingId;
      }

      // findChildViewById looks only below the root, so the root id cannot be matched and the root
      // is taken by cast instead. This throws ClassCastException if the root is not a
      // RelativeLayout.
      RelativeLayout rlcontainer = (RelativeLayout) rootView;

      id = R.id.rv_tags;
      RecyclerView rvTags = ViewBindings.findChildViewById(rootView, id);
      if (rvTags == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.tvReference;
      TextView tvReference = ViewBindings.findChildViewById(rootView, id);
      if (tvReference == null) {
        break missingId;
      }

      id = R.id.tvReference2;
      TextView tvReference2 = ViewBindings.findChildViewById(rootView, id);
      if (tvReference2 == null) {
        break missingId;
      }

      id = R.id.tvVerseText;
      TextView tvVerseText = ViewBindings.findChildViewById(rootView, id);
      if (tvVerseText == null) {
        break missingId;
      }

      id = R.id.tvVerseText2;
      TextView tvVerseText2 = ViewBindings.findChildViewById(rootView, id);
      if (tvVerseText2 == null) {
        break missingId;
      }

      // Twenty arguments in constructor order; rootView appears twice, as the root and again as
      // rlcontainer, so both fields point to the same RelativeLayout.
      return new FragFlashCardBinding((RelativeLayout) rootView, cmdDone, cmdDone2, cmdIGotIt,
          cmdIGotIt2, imageView2, ivNote, mainActivityCardBack, mainActivityCardBack2,
          mainActivityCardFace, mainActivityCardFace2, mainActivityRoot, rlcontainer, rvTags,
          textView, textView3, tvReference, tvReference2, tvVerseText, tvVerseText2);
    }
    // Worked case: if only cmdIGotIt2 and tvVerseText2 are missing, the cmdIGotIt2 check comes
    // first, so the message names cmdIGotIt2 and tvVerseText2 is never reached.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
