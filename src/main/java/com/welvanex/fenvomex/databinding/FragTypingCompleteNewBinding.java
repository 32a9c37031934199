/*
 * Holds typed references to the views of the frag_typing_complete_new layout, so callers avoid
 * repeated id lookups. inflate builds the view tree without attaching it through the inflater,
 * optionally adds it to the given parent, then hands the root to bind. bind resolves each child by
 * id, wraps the included button view in its own binding, and passes everything to the private
 * constructor. A missing required view stops binding with a NullPointerException naming that
 * view's resource, while topSection may come back null.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragTypingCompleteNewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ButtonBibleIntelligenceBinding bibleIntelligenceButton;

  @NonNull
  public final ImageView cmdNext;

  @NonNull
  public final AppCompatImageView cmdRetry;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ImageView imgArrow;

  @NonNull
  public final ProgressBar pblevelprogress;

  @NonNull
  public final RelativeLayout progressLayout;

  @NonNull
  public final SwitchCompat switchReview;

  @NonNull
  public final View textView3;

  @Nullable
  public final LinearLayout topSection;

  @NonNull
  public final TextView tvAccuracy;

  @NonNull
  public final TextView tvLevel;

  @NonNull
  public final TextView tvLvlPoints;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvMessageSecondary;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvPointsCurrentLevel;

  @NonNull
  public final TextView tvPointsNextLevel;

  @NonNull
  public final TextView tvStats;

  @NonNull
  public final TextView txtLocked;

  @NonNull
  public final TextView txtSwitchLabel;

  private FragTypingCompleteNewBinding(@NonNull FrameLayout rootView,
      @NonNull ButtonBibleIntelligenceBinding bibleIntelligenceButton, @NonNull ImageView cmdNext,
      @NonNull AppCompatImageView cmdRetry, @NonNull FrameLayout container,
      @NonNull ImageView imgArrow, @NonNull ProgressBar pblevelprogress,
      @NonNull RelativeLayout progressLayout, @NonNull SwitchCompat switchReview,
      @NonNull View textView3, @Nullable LinearLayout topSection, @NonNull TextView tvAccuracy,
      @NonNull TextView tvLevel, @NonNull TextView tvLvlPoints, @NonNull TextView tvMessage,
      @NonNull TextView tvMessageSecondary, @NonNull TextView tvPoints,
      @NonNull TextView tvPointsCurrentLevel, @NonNull TextView tvPointsNextLevel,
      @NonNull TextView tvStats, @NonNull TextView txtLocked, @NonNull TextView txtSwitchLabel) {
    // Stores references only; the constructor is private, so instances come from bind, which has
    // already checked the required views.
    this.rootView = rootView;
    this.bibleIntelligenceButton = bibleIntelligenceButton;
    this.cmdNext = cmdNext;
    this.cmdRetry = cmdRetry;
    this.container = container;
    this.imgArrow = imgArrow;
    this.pblevelprogress = pblevelprogress;
    this.progressLayout = progressLayout;
    this.switchReview = switchReview;
    this.textView3 = textView3;
    this.topSection = topSection;
    this.tvAccuracy = tvAccuracy;
    this.tvLevel = tvLevel;
    this.tvLvlPoints = tvLvlPoints;
    this.tvMessage = tvMessage;
    this.tvMessageSecondary = tvMessageSecondary;
    this.tvPoints = tvPoints;
    this.tvPointsCurrentLevel = tvPointsCurrentLevel;
    this.tvPointsNextLevel = tvPointsNextLevel;
    this.tvStats = tvStats;
    this.txtLocked = txtLocked;
    this.txtSwitchLabel = txtSwitchLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same view that was passed to bind.
    return rootView;
  }

  @NonNull
  public static FragTypingCompleteNewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes from the XML are not resolved
    // against any container and the caller must attach the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragTypingCompleteNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the parent is used only to build layout params; attaching by hand below
    // keeps the returned view as the layout's own root rather than the parent, which bind needs.
    View root = inflater.inflate(R.layout.frag_typing_complete_new, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, as addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragTypingCompleteNewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is set before each lookup so that, when a break happens, it still holds the id of the
      // view that was not found.
      id = R.id.bibleIntelligenceButton;
      View bibleIntelligenceButton = ViewBindings.findChildViewById(rootView, id);
      if (bibleIntelligenceButton == null) {
        break missingId;
      }
      // The included layout's root is handed to its own binding class, which resolves that
      // layout's children.
      ButtonBibleIntelligenceBinding bibleIntelligenceButtonBinding = ButtonBibleIntelligenceBinding.bind(bibleIntelligenceButton);

      id = R.id.cmdNext;
      ImageView cmdNext = ViewBindings.findChildViewById(rootView, id);
      if (cmdNext == null) {
        break missingId;
      }

      id = R.id.cmdRetry;
      AppCompatImageView cmdRetry = ViewBindings.findChildViewById(rootView, id);
      if (cmdRetry == null) {
        break missingId;
      }

      // findChildViewById searches only below the root, so the root cannot be found by its own id
      // and is taken directly; this cast throws ClassCastException if the root is not a
      // FrameLayout.
      FrameLayout container = (FrameLayout) rootView;

      id = R.id.img_arrow;
      ImageView imgArrow = ViewBindings.findChildViewById(rootView, id);
      if (imgArrow == null) {
        break missingId;
      }

      id = R.id.pblevelprogress;
      ProgressBar pblevelprogress = ViewBindings.findChildViewById(rootView, id);
      if (pblevelprogress == null) {
        break missingId;
      }

      id = R.id.progress_layout;
      RelativeLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.switch_review;
      SwitchCompat switchReview = ViewBindings.findChildViewById(rootView, id);
      if (switchReview == null) {
        break missingId;
      }

      id = R.id.textView3;
      View textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      // Optional view: not present in every layout variant.
      LinearLayout topSection = ViewBindings.findChildViewById(rootView, R.id.top_section);

      id = R.id.tvAccuracy;
      TextView tvAccuracy = ViewBindings.findChildViewById(rootView, id);
      if (tvAccuracy == null) {
        break missingId;
      }

      id = R.id.tvLevel;
      TextView tvLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvLevel == null) {
        break missingId;
      }

      id = R.id.tvLvlPoints;
      TextView tvLvlPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvLvlPoints == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvMessageSecondary;
      TextView tvMessageSecondary = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageSecondary == null) {
        break missingId;
      }

      id = R.id.tvPoints;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tvPointsCurrentLevel;
      TextView tvPointsCurrentLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsCurrentLevel == null) {
        break missingId;
      }

      id = R.id.tvPointsNextLevel;
      TextView tvPointsNextLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsNextLevel == null) {
        break missingId;
      }

      id = R.id.tvStats;
      TextView tvStats = ViewBindings.findChildViewById(rootView, id);
      if (tvStats == null) {
        break missingId;
      }

      id = R.id.txt_Locked;
      TextView txtLocked = ViewBindings.findChildViewById(rootView, id);
      if (txtLocked == null) {
        break missingId;
      }

      id = R.id.txt_switch_label;
      TextView txtSwitchLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtSwitchLabel == null) {
        break missingId;
      }

      // Reached only when every required lookup succeeded; topSection is the one argument that may
      // be null.
      return new FragTypingCompleteNewBinding((FrameLayout) rootView, bibleIntelligenceButtonBinding,
          cmdNext, cmdRetry, container, imgArrow, pblevelprogress, progressLayout, switchReview,
          textView3, topSection, tvAccuracy, tvLevel, tvLvlPoints, tvMessage, tvMessageSecondary,
          tvPoints, tvPointsCurrentLevel, tvPointsNextLevel, tvStats, txtLocked, txtSwitchLabel);
    }
    // Turns the numeric id into its resource name for the message; for example, a missing tvLevel
    // leaves id at R.id.tvLevel and the text ends in id/tvLevel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
