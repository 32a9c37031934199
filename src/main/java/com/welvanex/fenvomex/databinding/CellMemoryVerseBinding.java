/*
 * Holds direct references to the fifteen named child views of the cell_memory_verse layout, whose
 * root is a LinearLayout, so callers reach them without their own lookups. Either inflate overload
 * creates the layout and hands the new view to bind, and bind can also be called alone on a view
 * inflated elsewhere. bind resolves every ID in a fixed order and builds the object only when all
 * are found; the first missing one ends the lookup with a NullPointerException naming that ID. All
 * fields are final, so a binding stays tied to the one view tree it was built from.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class CellMemoryVerseBinding implements ViewBinding {
  /**
   * The inflated layout root, private and exposed only through getRoot; bind casts it to
   * LinearLayout, so a root of another type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnEdit;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageView imgCheck;

  @NonNull
  public final ImageView imgRecorded;

  @NonNull
  public final LinearLayout ll;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView tvBullet;

  @NonNull
  public final TextView tvDaysUntilReview;

  @NonNull
  public final TextView tvReviewFrequency;

  @NonNull
  public final TextView tvTranslation;

  @NonNull
  public final TextView tvVerseReference;

  @NonNull
  public final TextView tvVerseText;

  @NonNull
  public final View vReviewProgress1;

  @NonNull
  public final View vReviewProgress2;

  private CellMemoryVerseBinding(@NonNull LinearLayout rootView, @NonNull Button btnEdit,
      @NonNull ImageView imageView2, @NonNull ImageView imgCheck, @NonNull ImageView imgRecorded,
      @NonNull LinearLayout ll, @NonNull TextView textView, @NonNull TextView textView3,
      @NonNull TextView tvBullet, @NonNull TextView tvDaysUntilReview,
      @NonNull TextView tvReviewFrequency, @NonNull TextView tvTranslation,
      @NonNull TextView tvVerseReference, @NonNull TextView tvVerseText,
      @NonNull View vReviewProgress1, @NonNull View vReviewProgress2) {
    this.rootView = rootView;
    this.btnEdit = btnEdit;
    this.imageView2 = imageView2;
    this.imgCheck = imgCheck;
    this.imgRecorded = imgRecorded;
    this.ll = ll;
    this.textView = textView;
    this.textView3 = textView3;
    this.tvBullet = tvBullet;
    this.tvDaysUntilReview = tvDaysUntilReview;
    this.tvReviewFrequency = tvReviewFrequency;
    this.tvTranslation = tvTranslation;
    this.tvVerseReference = tvVerseReference;
    this.tvVerseText = tvVerseText;
    this.vReviewProgress1 = vReviewProgress1;
    this.vReviewProgress2 = vReviewProgress2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is left
   * detached; the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static CellMemoryVerseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CellMemoryVerseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, while a non-null parent still supplies
    // layout parameters for the root; attaching is done separately just below.
    View root = inflater.inflate(R.layout.cell_memory_verse, parent, false);
    // When attachToParent is true the parent must not be null, since addView is called on it
    // directly and a null parent throws a NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellMemoryVerseBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception.
    int id;
    // The labeled block gives an early exit: each failed lookup breaks out to the throw below with
    // id still holding the ID that failed, and only a full pass reaches the return inside.
    missingId: {
      // Lookups run in field order, so when several views are absent the error reports the first
      // one; with btnEdit present and imageView2 and imgCheck both missing, it names imageView2.
      id = R.id.btnEdit;
      Button btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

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

      id = R.id.imgRecorded;
      ImageView imgRecorded = ViewBindings.findChildViewById(rootView, id);
      if (imgRecorded == null) {
        break missingId;
      }

      id = R.id.ll;
      LinearLayout ll = ViewBindings.findChildViewById(rootView, id);
      if (ll == null) {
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

      id = R.id.tvBullet;
      TextView tvBullet = ViewBindings.findChildViewById(rootView, id);
      if (tvBullet == null) {
        break missingId;
      }

      id = R.id.tvDaysUntilReview;
      TextView tvDaysUntilReview = ViewBindings.findChildViewById(rootView, id);
      if (tvDaysUntilReview == null) {
        break missingId;
      }

      id = R.id.tvReviewFrequency;
      TextView tvReviewFrequency = ViewBindings.findChildViewById(rootView, id);
      if (tvReviewFrequency == null) {
        break missingId;
      }

      id = R.id.tvTranslation;
      TextView tvTranslation = ViewBindings.findChildViewById(rootView, id);
      if (tvTranslation == null) {
        break missingId;
      }

      id = R.id.tvVerseReference;
      TextView tvVerseReference = ViewBindings.findChildViewById(rootView, id);
      if (tvVerseReference == null) {
        break missingId;
      }

      id = R.id.tvVerseText;
      TextView tvVerseText = ViewBindings.findChildViewById(rootView, id);
      if (tvVerseText == null) {
        break missingId;
      }

      id = R.id.vReviewProgress1;
      View vReviewProgress1 = ViewBindings.findChildViewById(rootView, id);
      if (vReviewProgress1 == null) {
        break missingId;
      }

      id = R.id.vReviewProgress2;
      View vReviewProgress2 = ViewBindings.findChildViewById(rootView, id);
      if (vReviewProgress2 == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; the child lookups above never check
      // the root's own type.
      return new CellMemoryVerseBinding((LinearLayout) rootView, btnEdit, imageView2, imgCheck,
          imgRecorded, ll, textView, textView3, tvBullet, tvDaysUntilReview, tvReviewFrequency,
          tvTranslation, tvVerseReference, tvVerseText, vReviewProgress1, vReviewProgress2);
    }
    // getResourceName turns the numeric ID into its full resource name so the message identifies
    // the view; id is always assigned here because every break follows an assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
