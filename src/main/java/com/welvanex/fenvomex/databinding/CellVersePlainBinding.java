/*
 * Binds a LinearLayout row for a verse: a drag handle image plus reference, translation and verse
 * text views. inflate builds the tree and hands it to bind. bind looks up iv_drag, tvReference,
 * tvTranslation and tvVerseText in that order. It returns a binding only when all four are
 * present, otherwise it throws naming the first absent ID.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class CellVersePlainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivDrag;

  @NonNull
  public final TextView tvReference;

  @NonNull
  public final TextView tvTranslation;

  @NonNull
  public final TextView tvVerseText;

  private CellVersePlainBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivDrag,
      @NonNull TextView tvReference, @NonNull TextView tvTranslation,
      @NonNull TextView tvVerseText) {
    this.rootView = rootView;
    this.ivDrag = ivDrag;
    this.tvReference = tvReference;
    this.tvTranslation = tvTranslation;
    this.tvVerseText = tvVerseText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CellVersePlainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent leaves the row unattached and without layout params from its XML
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CellVersePlainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false plus the manual addView keeps layout params from parent while letting the
    // caller choose whether to attach. A true flag with a null parent cannot be honoured.
    View root = inflater.inflate(R.layout.cell_verse_plain, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellVersePlainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each check that fails breaks here with id still set to that view's ID. Lookup order
    // therefore decides which view is named when several are missing.
    missingId: {
      id = R.id.iv_drag;
      ImageView ivDrag = ViewBindings.findChildViewById(rootView, id);
      if (ivDrag == null) {
        break missingId;
      }

      id = R.id.tvReference;
      TextView tvReference = ViewBindings.findChildViewById(rootView, id);
      if (tvReference == null) {
        break missingId;
      }

      id = R.id.tvTranslation;
      TextView tvTranslation = ViewBindings.findChildViewById(rootView, id);
      if (tvTranslation == null) {
        break missingId;
      }

      id = R.id.tvVerseText;
      TextView tvVerseText = ViewBindings.findChildViewById(rootView, id);
      if (tvVerseText == null) {
        break missingId;
      }

      // The cast to LinearLayout is deferred until after every child lookup has passed.
      return new CellVersePlainBinding((LinearLayout) rootView, ivDrag, tvReference, tvTranslation,
          tvVerseText);
    }
    // For example, with only tvTranslation missing, iv_drag and tvReference succeed, the third
    // check breaks, and the message carries tvTranslation's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
