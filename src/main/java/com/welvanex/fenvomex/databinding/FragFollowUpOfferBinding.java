/*
 * Binds the frag_follow_up_offer layout, a ScrollView root with a title, two subtitles, a waveform
 * image, a close image and two buttons, btn_free_trial and btn_continue_lite. inflate builds the
 * tree, then bind checks seven ids in order and either returns the binding or throws naming the
 * first id it did not find.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragFollowUpOfferBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed ImageView, not Button, so btn_close in the layout must be an ImageView or a subclass, or
   * the lookup in bind throws ClassCastException.
   */
  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final Button btnContinueLite;

  @NonNull
  public final Button btnFreeTrial;

  @NonNull
  public final ImageView ivWaveform;

  @NonNull
  public final TextView tvSubtitle1;

  @NonNull
  public final TextView tvSubtitle2;

  @NonNull
  public final TextView tvTitle;

  private FragFollowUpOfferBinding(@NonNull ScrollView rootView, @NonNull ImageView btnClose,
      @NonNull Button btnContinueLite, @NonNull Button btnFreeTrial, @NonNull ImageView ivWaveform,
      @NonNull TextView tvSubtitle1, @NonNull TextView tvSubtitle2, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnContinueLite = btnContinueLite;
    this.btnFreeTrial = btnFreeTrial;
    this.ivWaveform = ivWaveform;
    this.tvSubtitle1 = tvSubtitle1;
    this.tvSubtitle2 = tvSubtitle2;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragFollowUpOfferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragFollowUpOfferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false stops the inflater from attaching, so the returned view is the ScrollView itself,
    // which bind then casts. A true attachToParent with a null parent throws NullPointerException
    // at addView.
    View root = inflater.inflate(R.layout.frag_follow_up_offer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragFollowUpOfferBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so when a check breaks out here the code after the
    // block reports exactly the id that was missing.
    missingId: {
      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_continue_lite;
      Button btnContinueLite = ViewBindings.findChildViewById(rootView, id);
      if (btnContinueLite == null) {
        break missingId;
      }

      id = R.id.btn_free_trial;
      Button btnFreeTrial = ViewBindings.findChildViewById(rootView, id);
      if (btnFreeTrial == null) {
        break missingId;
      }

      id = R.id.iv_waveform;
      ImageView ivWaveform = ViewBindings.findChildViewById(rootView, id);
      if (ivWaveform == null) {
        break missingId;
      }

      id = R.id.tv_subtitle1;
      TextView tvSubtitle1 = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle1 == null) {
        break missingId;
      }

      id = R.id.tv_subtitle2;
      TextView tvSubtitle2 = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle2 == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast to ScrollView, so a layout with a different root type fails here with
      // ClassCastException.
      return new FragFollowUpOfferBinding((ScrollView) rootView, btnClose, btnContinueLite,
          btnFreeTrial, ivWaveform, tvSubtitle1, tvSubtitle2, tvTitle);
    }
    // For example, a layout without tv_title yields a message ending in id/tv_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
