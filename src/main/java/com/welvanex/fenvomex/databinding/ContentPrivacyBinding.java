/*
 * Binds a privacy content panel: a header container with a title, the privacy text body, a top
 * close image and a close button. inflate builds the tree and delegates to bind. bind finds the
 * five children in a fixed order and returns a binding only when every one is present. Otherwise
 * it throws naming the first ID it could not resolve, so callers get a complete set of non-null
 * views or an exception.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class ContentPrivacyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final RelativeLayout headerContainer;

  @NonNull
  public final TextView privacyText;

  @NonNull
  public final ImageView topCloseButton;

  @NonNull
  public final TextView txtPrivacyTitle;

  private ContentPrivacyBinding(@NonNull LinearLayout rootView, @NonNull Button closeButton,
      @NonNull RelativeLayout headerContainer, @NonNull TextView privacyText,
      @NonNull ImageView topCloseButton, @NonNull TextView txtPrivacyTitle) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.headerContainer = headerContainer;
    this.privacyText = privacyText;
    this.topCloseButton = topCloseButton;
    this.txtPrivacyTitle = txtPrivacyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the panel is created detached and its XML layout attributes are not applied
    // through a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params. The view is added to it only when
    // attachToParent is true, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.content_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentPrivacyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order close_button, header_container, privacy_text, top_close_button,
    // txt_privacy_title. A failed lookup exits this block with id holding the failed ID.
    missingId: {
      id = R.id.close_button;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // header_container is searched only within this panel's root, so the same ID used in another
      // layout does not interfere.
      id = R.id.header_container;
      RelativeLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.privacy_text;
      TextView privacyText = ViewBindings.findChildViewById(rootView, id);
      if (privacyText == null) {
        break missingId;
      }

      id = R.id.top_close_button;
      ImageView topCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (topCloseButton == null) {
        break missingId;
      }

      id = R.id.txt_privacy_title;
      TextView txtPrivacyTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtPrivacyTitle == null) {
        break missingId;
      }

      // The LinearLayout cast runs after all lookups. A root of the wrong type surfaces as
      // ClassCastException, not as a missing-ID message.
      return new ContentPrivacyBinding((LinearLayout) rootView, closeButton, headerContainer,
          privacyText, topCloseButton, txtPrivacyTitle);
    }
    // Turns the numeric ID left in id into its readable package:type/entry name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
