/*
 * Binds the cell_bible layout: a ConstraintLayout root and eleven required descendants, each held
 * in a public final field. They include a nested ConstraintLayout, a FrameLayout, an
 * AppCompatImageView, a ProgressBar and five TextViews. Both inflate overloads end in bind, which
 * calls the private constructor only once every ID has resolved, so no field of a built binding is
 * ever null.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

/**
 * A view binding for a layout file.
 */
public final class CellBibleBinding implements ViewBinding {
  /**
   * The private root returned by getRoot. clPriceContainer has the same ConstraintLayout type but
   * is always a descendant, since findChildViewById never matches the root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clPriceContainer;

  @NonNull
  public final FrameLayout flSelection;

  /**
   * Declared as AppCompatImageView, so bind's generic lookup is assigned to that type. A view with
   * this ID that is only a plain ImageView would throw ClassCastException at that assignment.
   */
  @NonNull
  public final AppCompatImageView imgIcon;

  @NonNull
  public final ImageView imgSelected;

  @NonNull
  public final LinearLayout llLogo;

  @NonNull
  public final ProgressBar progressPrice;

  @NonNull
  public final TextView txtBibleAbb;

  @NonNull
  public final TextView txtBibleName;

  @NonNull
  public final TextView txtPrice;

  @NonNull
  public final TextView txtSelect;

  @NonNull
  public final TextView txtTitle;

  /**
   * The parameter order must match the order in which bind passes the views. Several parameters
   * share the TextView type, so swapping two of them would still compile but bind the wrong views.
   */
  private CellBibleBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clPriceContainer, @NonNull FrameLayout flSelection,
      @NonNull AppCompatImageView imgIcon, @NonNull ImageView imgSelected,
      @NonNull LinearLayout llLogo, @NonNull ProgressBar progressPrice,
      @NonNull TextView txtBibleAbb, @NonNull TextView txtBibleName, @NonNull TextView txtPrice,
      @NonNull TextView txtSelect, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.clPriceContainer = clPriceContainer;
    this.flSelection = flSelection;
    this.imgIcon = imgIcon;
    this.imgSelected = imgSelected;
    this.llLogo = llLogo;
    this.progressPrice = progressPrice;
    this.txtBibleAbb = txtBibleAbb;
    this.txtBibleName = txtBibleName;
    this.txtPrice = txtPrice;
    this.txtSelect = txtSelect;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CellBibleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Layout params come from parent whenever one is given, even if attachToParent is false; the
   * root is attached only through the explicit addView.
   */
  @NonNull
  public static CellBibleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.cell_bible, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellBibleBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by name.
    int id;
    // Eleven lookups run from cl_price_container to txtTitle. id is reassigned before each one, so
    // a break leaves it naming the lookup that failed.
    missingId: {
      id = R.id.cl_price_container;
      ConstraintLayout clPriceContainer = ViewBindings.findChildViewById(rootView, id);
      if (clPriceContainer == null) {
        break missingId;
      }

      id = R.id.fl_selection;
      FrameLayout flSelection = ViewBindings.findChildViewById(rootView, id);
      if (flSelection == null) {
        break missingId;
      }

      id = R.id.img_icon;
      AppCompatImageView imgIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgIcon == null) {
        break missingId;
      }

      id = R.id.img_selected;
      ImageView imgSelected = ViewBindings.findChildViewById(rootView, id);
      if (imgSelected == null) {
        break missingId;
      }

      id = R.id.ll_logo;
      LinearLayout llLogo = ViewBindings.findChildViewById(rootView, id);
      if (llLogo == null) {
        break missingId;
      }

      id = R.id.progress_price;
      ProgressBar progressPrice = ViewBindings.findChildViewById(rootView, id);
      if (progressPrice == null) {
        break missingId;
      }

      id = R.id.txt_bible_abb;
      TextView txtBibleAbb = ViewBindings.findChildViewById(rootView, id);
      if (txtBibleAbb == null) {
        break missingId;
      }

      id = R.id.txt_bible_name;
      TextView txtBibleName = ViewBindings.findChildViewById(rootView, id);
      if (txtBibleName == null) {
        break missingId;
      }

      id = R.id.txt_price;
      TextView txtPrice = ViewBindings.findChildViewById(rootView, id);
      if (txtPrice == null) {
        break missingId;
      }

      id = R.id.txt_select;
      TextView txtSelect = ViewBindings.findChildViewById(rootView, id);
      if (txtSelect == null) {
        break missingId;
      }

      // This layout uses the ID txtTitle, not txt_title as in the toolbar and bottom sheet
      // bindings; the field named txtTitle receives it.
      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // Because the root is cast last, a wrong root type is reported only after all eleven
      // children resolve.
      return new CellBibleBinding((ConstraintLayout) rootView, clPriceContainer, flSelection,
          imgIcon, imgSelected, llLogo, progressPrice, txtBibleAbb, txtBibleName, txtPrice,
          txtSelect, txtTitle);
    }
    // For instance, a cell lacking progress_price but containing every other view throws with a
    // message ending in id/progress_price, because the five lookups before it succeed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
