/*
 * Binds the media_control_view layout's three buttons and volume seek bar to typed fields, and
 * exposes the ConstraintLayout root twice: as getRoot's result and as clMediaControls. inflate
 * builds the tree, and bind checks the four child ids in order, so an object exists only when all
 * were found. The first miss ends in a NullPointerException naming its id.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class MediaControlViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnMusic;

  @NonNull
  public final ImageView btnPauseResume;

  @NonNull
  public final ImageView btnStop;

  @NonNull
  public final ConstraintLayout clMediaControls;

  @NonNull
  public final SeekBar sbVolume;

  private MediaControlViewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnMusic,
      @NonNull ImageView btnPauseResume, @NonNull ImageView btnStop,
      @NonNull ConstraintLayout clMediaControls, @NonNull SeekBar sbVolume) {
    this.rootView = rootView;
    this.btnMusic = btnMusic;
    this.btnPauseResume = btnPauseResume;
    this.btnStop = btnStop;
    this.clMediaControls = clMediaControls;
    this.sbVolume = sbVolume;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaControlViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, because addView is called on it after
   * inflation.
   */
  @NonNull
  public static MediaControlViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.media_control_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaControlViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The id is set before each lookup so that the throw below reports the view that was
      // missing.
      id = R.id.btnMusic;
      ImageView btnMusic = ViewBindings.findChildViewById(rootView, id);
      if (btnMusic == null) {
        break missingId;
      }

      id = R.id.btnPauseResume;
      ImageView btnPauseResume = ViewBindings.findChildViewById(rootView, id);
      if (btnPauseResume == null) {
        break missingId;
      }

      id = R.id.btnStop;
      ImageView btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      // The root layout itself is the media controls container.
      ConstraintLayout clMediaControls = (ConstraintLayout) rootView;

      // Because clMediaControls takes no lookup, the only ids that can reach the throw are
      // btnMusic, btnPauseResume, btnStop and sbVolume.
      id = R.id.sbVolume;
      SeekBar sbVolume = ViewBindings.findChildViewById(rootView, id);
      if (sbVolume == null) {
        break missingId;
      }

      // Reached only after all four lookups succeeded. Passing rootView twice is what makes
      // getRoot and clMediaControls return the same container.
      return new MediaControlViewBinding((ConstraintLayout) rootView, btnMusic, btnPauseResume,
          btnStop, clMediaControls, sbVolume);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
