/*
 * Gives typed, non-null access to the views of the frag_profile layout: a root LinearLayout and
 * ten child views. The children are two buttons, two switches, an image, two text views, two edit
 * fields and a Space held under the name textView. Both inflate overloads end in bind, and bind is
 * the only caller of the private constructor, so every instance has passed all ten lookups. bind
 * looks up views by id in a fixed order and throws on the first one it cannot find, so a partially
 * bound object is never returned.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnChangeImage;

  @NonNull
  public final Switch chkDailyReview;

  @NonNull
  public final Switch chkWeeklyReview;

  @NonNull
  public final Button cmdLogout;

  @NonNull
  public final ImageView ivProfile;

  /**
   * Typed as Space, so bind needs the view with id textView to be a Space; if it is another
   * widget, the generic lookup fails with ClassCastException when the result is assigned.
   */
  @NonNull
  public final Space textView;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView tvDisplayName;

  @NonNull
  public final EditText txtDisplayName;

  @NonNull
  public final EditText txtEmailAddress;

  private FragProfileBinding(@NonNull LinearLayout rootView, @NonNull Button btnChangeImage,
      @NonNull Switch chkDailyReview, @NonNull Switch chkWeeklyReview, @NonNull Button cmdLogout,
      @NonNull ImageView ivProfile, @NonNull Space textView, @NonNull TextView textView3,
      @NonNull TextView tvDisplayName, @NonNull EditText txtDisplayName,
      @NonNull EditText txtEmailAddress) {
    this.rootView = rootView;
    this.btnChangeImage = btnChangeImage;
    this.chkDailyReview = chkDailyReview;
    this.chkWeeklyReview = chkWeeklyReview;
    this.cmdLogout = cmdLogout;
    this.ivProfile = ivProfile;
    this.textView = textView;
    this.textView3 = textView3;
    this.tvDisplayName = tvDisplayName;
    this.txtDisplayName = txtDisplayName;
    this.txtEmailAddress = txtEmailAddress;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers can use LinearLayout methods
   * without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no container to resolve the root's layout_ attributes
   * against, so those attributes are not applied.
   */
  @NonNull
  public static FragProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so layout parameters can be built from it, and the inflater never
    // attaches the root; attaching is done by addView below, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.frag_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragProfileBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id still set.
    int id;
    // Order decides the message: if cmdLogout and ivProfile are both absent, id still holds the
    // cmdLogout id at the break, so only cmdLogout is named.
    missingId: {
      id = R.id.btnChangeImage;
      Button btnChangeImage = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeImage == null) {
        break missingId;
      }

      id = R.id.chkDailyReview;
      Switch chkDailyReview = ViewBindings.findChildViewById(rootView, id);
      if (chkDailyReview == null) {
        break missingId;
      }

      id = R.id.chkWeeklyReview;
      Switch chkWeeklyReview = ViewBindings.findChildViewById(rootView, id);
      if (chkWeeklyReview == null) {
        break missingId;
      }

      id = R.id.cmdLogout;
      Button cmdLogout = ViewBindings.findChildViewById(rootView, id);
      if (cmdLogout == null) {
        break missingId;
      }

      id = R.id.ivProfile;
      ImageView ivProfile = ViewBindings.findChildViewById(rootView, id);
      if (ivProfile == null) {
        break missingId;
      }

      id = R.id.textView;
      Space textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.tvDisplayName;
      TextView tvDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (tvDisplayName == null) {
        break missingId;
      }

      id = R.id.txtDisplayName;
      EditText txtDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (txtDisplayName == null) {
        break missingId;
      }

      id = R.id.txtEmailAddress;
      EditText txtEmailAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtEmailAddress == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; any other root type fails here with
      // ClassCastException rather than the missing-view message.
      return new FragProfileBinding((LinearLayout) rootView, btnChangeImage, chkDailyReview,
          chkWeeklyReview, cmdLogout, ivProfile, textView, textView3, tvDisplayName,
          txtDisplayName, txtEmailAddress);
    }
    // Reached only through a break, since success returns inside the block; the label and this
    // String can share a name because Java keeps labels in their own namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
