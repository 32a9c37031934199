/*
 * Binds the bible_toolbar layout: a ConstraintLayout root plus four required children, namely a
 * Button, an ImageButton, an ImageView and a TextView. Each child is fetched by ID and held in a
 * public final field. Both inflate overloads inflate the layout and pass the root to bind, which
 * alone calls the private constructor.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

/**
 * A view binding for a layout file.
 */
public final class BibleToolbarBinding implements ViewBinding {
  /**
   * Returned by getRoot and typed as ConstraintLayout, so callers can use ConstraintLayout methods
   * on the root without a cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnRight;

  @NonNull
  public final ImageButton imgMenu;

  @NonNull
  public final ImageView imgSearch;

  @NonNull
  public final TextView txtTitle;

  private BibleToolbarBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnRight,
      @NonNull ImageButton imgMenu, @NonNull ImageView imgSearch, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnRight = btnRight;
    this.imgMenu = imgMenu;
    this.imgSearch = imgSearch;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BibleToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Asks the parent for layout params but attaches the root only through addView when
   * attachToParent is set. With attachToParent true, a null parent throws.
   */
  @NonNull
  public static BibleToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bible_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookups run in the order btn_right, img_menu, img_search, txt_title. For example, a tree
   * lacking both img_search and txt_title throws naming img_search, because that check comes
   * first.
   */
  @NonNull
  public static BibleToolbarBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by name.
    int id;
    missingId: {
      id = R.id.btn_right;
      Button btnRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRight == null) {
        break missingId;
      }

      id = R.id.img_menu;
      ImageButton imgMenu = ViewBindings.findChildViewById(rootView, id);
      if (imgMenu == null) {
        break missingId;
      }

      id = R.id.img_search;
      ImageView imgSearch = ViewBindings.findChildViewById(rootView, id);
      if (imgSearch == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root handed in is not a ConstraintLayout.
      return new BibleToolbarBinding((ConstraintLayout) rootView, btnRight, imgMenu, imgSearch,
          txtTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
