/*
 * Binds the selection_card_item layout, a CardView holding a title, a subtitle, a checkmark image
 * and a plain View used as a circle, to typed fields. inflate builds the tree, and bind looks up
 * the four children in a fixed order, creating the binding only when all are present. Otherwise a
 * NullPointerException names the first id not found.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class SelectionCardItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView cardSubtitle;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final ImageView selectionCheckmark;

  /**
   * Typed as a plain View, so callers get no widget-specific methods without a cast of their own.
   */
  @NonNull
  public final View selectionCircle;

  private SelectionCardItemBinding(@NonNull CardView rootView, @NonNull TextView cardSubtitle,
      @NonNull TextView cardTitle, @NonNull ImageView selectionCheckmark,
      @NonNull View selectionCircle) {
    this.rootView = rootView;
    this.cardSubtitle = cardSubtitle;
    this.cardTitle = cardTitle;
    this.selectionCheckmark = selectionCheckmark;
    this.selectionCircle = selectionCircle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectionCardItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating against parent without attaching lets the layout parameters match the parent type;
   * the later addView requires parent to be non-null when attachToParent is true.
   */
  @NonNull
  public static SelectionCardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.selection_card_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectionCardItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups start with the subtitle, so if both the subtitle and the title are absent, the
      // message names card_subtitle.
      id = R.id.card_subtitle;
      TextView cardSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (cardSubtitle == null) {
        break missingId;
      }

      id = R.id.card_title;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.selection_checkmark;
      ImageView selectionCheckmark = ViewBindings.findChildViewById(rootView, id);
      if (selectionCheckmark == null) {
        break missingId;
      }

      id = R.id.selection_circle;
      View selectionCircle = ViewBindings.findChildViewById(rootView, id);
      if (selectionCircle == null) {
        break missingId;
      }

      // The cast means the layout's root must be a CardView.
      return new SelectionCardItemBinding((CardView) rootView, cardSubtitle, cardTitle,
          selectionCheckmark, selectionCircle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
