/*
 * Binds a terms content panel with a header container, a title, the terms text, a close image, a
 * cancel button and two agree buttons typed as AppCompatButton. inflate builds the tree and hands
 * it to bind. bind resolves the seven children in a fixed order and returns a binding only when
 * all are found. Otherwise it throws with the name of the first ID it could not find.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class ContentTermsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as AppCompatButton, so the view found at agree_button must be that class or a subclass.
   * Another type fails with ClassCastException at the assignment in bind.
   */
  @NonNull
  public final AppCompatButton agreeButton;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final RelativeLayout headerContainer;

  @NonNull
  public final TextView termsText;

  @NonNull
  public final AppCompatButton topAgreeButton;

  @NonNull
  public final TextView txtTermsTitle;

  private ContentTermsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton agreeButton, @NonNull ImageView btnClose,
      @NonNull Button cancelButton, @NonNull RelativeLayout headerContainer,
      @NonNull TextView termsText, @NonNull AppCompatButton topAgreeButton,
      @NonNull TextView txtTermsTitle) {
    this.rootView = rootView;
    this.agreeButton = agreeButton;
    this.btnClose = btnClose;
    this.cancelButton = cancelButton;
    this.headerContainer = headerContainer;
    this.termsText = termsText;
    this.topAgreeButton = topAgreeButton;
    this.txtTermsTitle = txtTermsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentTermsBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the panel without a parent, so it is returned detached and without container-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentTermsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater only uses parent for layout params. Attaching is done
    // explicitly below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.content_terms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentTermsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first. A break from any failed check therefore leaves the exact ID to
    // report after the block.
    missingId: {
      id = R.id.agree_button;
      AppCompatButton agreeButton = ViewBindings.findChildViewById(rootView, id);
      if (agreeButton == null) {
        break missingId;
      }

      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.header_container;
      RelativeLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.terms_text;
      TextView termsText = ViewBindings.findChildViewById(rootView, id);
      if (termsText == null) {
        break missingId;
      }

      // Like agree_button, this view must be an AppCompatButton. A plain Button at this ID passes
      // the null check only to fail the implicit cast.
      id = R.id.top_agree_button;
      AppCompatButton topAgreeButton = ViewBindings.findChildViewById(rootView, id);
      if (topAgreeButton == null) {
        break missingId;
      }

      id = R.id.txt_terms_title;
      TextView txtTermsTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTermsTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only once all seven children are resolved.
      return new ContentTermsBinding((LinearLayout) rootView, agreeButton, btnClose, cancelButton,
          headerContainer, termsText, topAgreeButton, txtTermsTitle);
    }
    // For example, if cancel_button and terms_text are both absent, the break happens at
    // cancel_button, so only its resource name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
