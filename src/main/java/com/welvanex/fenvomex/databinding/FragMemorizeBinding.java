/*
 * Binds the frag_memorize layout, whose root is a RelativeLayout, to 29 public view fields. These
 * are toggle buttons, plus/minus buttons, progress bars, text views, an input EditText, a StepView
 * from the com.welvanex.step_view package, and nested containers. Both inflate methods produce the
 * root and hand it to bind. bind checks twenty-eight child IDs in a fixed order and reuses the
 * root itself as llContainer. It then either constructs the binding or throws with the name of the
 * first missing ID. The constructor takes every view positionally in the same order as the fields.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;
import com.welvanex.step_view.StepView;

public final class FragMemorizeBinding implements ViewBinding {
  /**
   * Private and returned by getRoot. It is the same object as llContainer, because bind passes the
   * cast root for both.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bottomControlsContainer;

  @NonNull
  public final Button btnPlayEachEntryMinus;

  @NonNull
  public final Button btnPlayEachEntryPlus;

  @NonNull
  public final Button btnPlayNextMinus;

  @NonNull
  public final Button btnPlayNextPlus;

  @NonNull
  public final ImageView ivIllustration;

  @NonNull
  public final LinearLayout llAudioPanel;

  /**
   * Not looked up by ID. bind fills it by casting rootView, so it always equals getRoot().
   */
  @NonNull
  public final RelativeLayout llContainer;

  @NonNull
  public final LinearLayout llControls;

  /**
   * A RelativeLayout nested inside the root, separate from llContainer even though both share the
   * ll prefix.
   */
  @NonNull
  public final RelativeLayout llMemorize;

  @NonNull
  public final LinearLayout llPlayEachEntry;

  @NonNull
  public final LinearLayout llPlayOnlyTheNext;

  @NonNull
  public final LinearLayout llReferenceDrill;

  @NonNull
  public final LinearLayout llShuffle;

  @NonNull
  public final ProgressBar pbPlayNext;

  @NonNull
  public final ProgressBar progress;

  /**
   * Its class comes from the step_view package, so the layout must declare that class under this
   * ID or the lookup in bind fails with a cast error.
   */
  @NonNull
  public final StepView stepView;

  @NonNull
  public final ScrollView svVerseText;

  @NonNull
  public final ToggleButton tbPlayCollection;

  @NonNull
  public final ToggleButton tbPlayReference;

  @NonNull
  public final ToggleButton tbReferenceDrill;

  @NonNull
  public final ToggleButton tbShuffle;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView tvOriginal;

  @NonNull
  public final TextView tvPlayEachEntry;

  @NonNull
  public final TextView tvPlayNext;

  @NonNull
  public final TextView tvStats;

  @NonNull
  public final EditText txtInput;

  /**
   * All arguments are positional and several share a type, for example four Buttons, four
   * ToggleButtons and seven TextViews. Swapping two same-typed arguments here or at the call in
   * bind still compiles but wires fields to the wrong views.
   */
  private FragMemorizeBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottomControlsContainer, @NonNull Button btnPlayEachEntryMinus,
      @NonNull Button btnPlayEachEntryPlus, @NonNull Button btnPlayNextMinus,
      @NonNull Button btnPlayNextPlus, @NonNull ImageView ivIllustration,
      @NonNull LinearLayout llAudioPanel, @NonNull RelativeLayout llContainer,
      @NonNull LinearLayout llControls, @NonNull RelativeLayout llMemorize,
      @NonNull LinearLayout llPlayEachEntry, @NonNull LinearLayout llPlayOnlyTheNext,
      @NonNull LinearLayout llReferenceDrill, @NonNull LinearLayout llShuffle,
      @NonNull ProgressBar pbPlayNext, @NonNull ProgressBar progress,
      @NonNull StepView stepView, @NonNull ScrollView svVerseText,
      @NonNull ToggleButton tbPlayCollection, @NonNull ToggleButton tbPlayReference,
      @NonNull ToggleButton tbReferenceDrill, @NonNull ToggleButton tbShuffle,
      @NonNull TextView textView, @NonNull TextView textView3, @NonNull TextView tvOriginal,
      @NonNull TextView tvPlayEachEntry, @NonNull TextView tvPlayNext, @NonNull TextView tvStats,
      @NonNull EditText txtInput) {
    this.rootView = rootView;
    this.bottomControlsContainer = bottomControlsContainer;
    this.btnPlayEachEntryMinus = btnPlayEachEntryMinus;
    this.btnPlayEachEntryPlus = btnPlayEachEntryPlus;
    this.btnPlayNextMinus = btnPlayNextMinus;
    this.btnPlayNextPlus = btnPlayNextPlus;
    this.ivIllustration = ivIllustration;
    this.llAudioPanel = llAudioPanel;
    this.llContainer = llContainer;
    this.llControls = llControls;
    this.llMemorize = llMemorize;
    this.llPlayEachEntry = llPlayEachEntry;
    this.llPlayOnlyTheNext = llPlayOnlyTheNext;
    this.llReferenceDrill = llReferenceDrill;
    this.llShuffle = llShuffle;
    this.pbPlayNext = pbPlayNext;
    this.progress = progress;
    this.stepView = stepView;
    this.svVerseText = svVerseText;
    this.tbPlayCollection = tbPlayCollection;
    this.tbPlayReference = tbPlayReference;
    this.tbReferenceDrill = tbReferenceDrill;
    this.tbShuffle = tbShuffle;
    this.textView = textView;
    this.textView3 = textView3;
    this.tvOriginal = tvOriginal;
    this.tvPlayEachEntry = tvPlayEachEntry;
    this.tvPlayNext = tvPlayNext;
    this.tvStats = tvStats;
    this.txtInput = txtInput;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragMemorizeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching. The caller must add the returned
    // RelativeLayout to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragMemorizeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the layout root rather than the parent. attachToParent is
    // honoured by the addView call below, so bind always receives the RelativeLayout.
    View root = inflater.inflate(R.layout.frag_memorize, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragMemorizeBinding bind(@NonNull View rootView) {
    // Assigned before each lookup so that, after a break, it still names the view that was not
    // found.
    int id;
    missingId: {
      // The resource entry uses underscores, bottom_controls_container, while the field is
      // camelCase. A rename in the layout has to be made on this constant.
      id = R.id.bottom_controls_container;
      LinearLayout bottomControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlsContainer == null) {
        break missingId;
      }

      id = R.id.btnPlayEachEntryMinus;
      Button btnPlayEachEntryMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayEachEntryMinus == null) {
        break missingId;
      }

      id = R.id.btnPlayEachEntryPlus;
      Button btnPlayEachEntryPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayEachEntryPlus == null) {
        break missingId;
      }

      id = R.id.btnPlayNextMinus;
      Button btnPlayNextMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayNextMinus == null) {
        break missingId;
      }

      id = R.id.btnPlayNextPlus;
      Button btnPlayNextPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayNextPlus == null) {
        break missingId;
      }

      id = R.id.ivIllustration;
      ImageView ivIllustration = ViewBindings.findChildViewById(rootView, id);
      if (ivIllustration == null) {
        break missingId;
      }

      id = R.id.llAudioPanel;
      LinearLayout llAudioPanel = ViewBindings.findChildViewById(rootView, id);
      if (llAudioPanel == null) {
        break missingId;
      }

      // llContainer is taken by casting the root instead of a lookup, because findChildViewById
      // searches only the descendants of rootView. This step never breaks, and id keeps
      // R.id.llAudioPanel until the next assignment.
      RelativeLayout llContainer = (RelativeLayout) rootView;

      id = R.id.llControls;
      LinearLayout llControls = ViewBindings.findChildViewById(rootView, id);
      if (llControls == null) {
        break missingId;
      }

      id = R.id.llMemorize;
      RelativeLayout llMemorize = ViewBindings.findChildViewById(rootView, id);
      if (llMemorize == null) {
        break missingId;
      }

      id = R.id.llPlayEachEntry;
      LinearLayout llPlayEachEntry = ViewBindings.findChildViewById(rootView, id);
      if (llPlayEachEntry == null) {
        break missingId;
      }

      id = R.id.llPlayOnlyTheNext;
      LinearLayout llPlayOnlyTheNext = ViewBindings.findChildViewById(rootView, id);
      if (llPlayOnlyTheNext == null) {
        break missingId;
      }

      id = R.id.llReferenceDrill;
      LinearLayout llReferenceDrill = ViewBindings.findChildViewById(rootView, id);
      if (llReferenceDrill == null) {
        break missingId;
      }

      id = R.id.llShuffle;
      LinearLayout llShuffle = ViewBindings.findChildViewById(rootView, id);
      if (llShuffle == null) {
        break missingId;
      }

      id = R.id.pbPlayNext;
      ProgressBar pbPlayNext = ViewBindings.findChildViewById(rootView, id);
      if (pbPlayNext == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.stepView;
      // The unchecked generic cast makes a view of another class under stepView fail here, before
      // any caller uses it.
      StepView stepView = ViewBindings.findChildViewById(rootView, id);
      if (stepView == null) {
        break missingId;
      }

      id = R.id.svVerseText;
      ScrollView svVerseText = ViewBindings.findChildViewById(rootView, id);
      if (svVerseText == null) {
        break missingId;
      }

      id = R.id.tbPlayCollection;
      ToggleButton tbPlayCollection = ViewBindings.findChildViewById(rootView, id);
      if (tbPlayCollection == null) {
        break missingId;
      }

      id = R.id.tbPlayReference;
      ToggleButton tbPlayReference = ViewBindings.findChildViewById(rootView, id);
      if (tbPlayReference == null) {
        break missingId;
      }

      id = R.id.tbReferenceDrill;
      ToggleButton tbReferenceDrill = ViewBindings.findChildViewById(rootView, id);
      if (tbReferenceDrill == null) {
        break missingId;
      }

      id = R.id.tbShuffle;
      ToggleButton tbShuffle = ViewBindings.findChildViewById(rootView, id);
      if (tbShuffle == null) {
        break missingId;
      }

      // Unlike in the main menu binding, textView and textView3 are required here, and their
      // absence aborts the bind.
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

      id = R.id.tvOriginal;
      TextView tvOriginal = ViewBindings.findChildViewById(rootView, id);
      if (tvOriginal == null) {
        break missingId;
      }

      id = R.id.tvPlayEachEntry;
      TextView tvPlayEachEntry = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayEachEntry == null) {
        break missingId;
      }

      id = R.id.tvPlayNext;
      TextView tvPlayNext = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayNext == null) {
        break missingId;
      }

      id = R.id.tvStats;
      TextView tvStats = ViewBindings.findChildViewById(rootView, id);
      if (tvStats == null) {
        break missingId;
      }

      // Last of the twenty-eight checks. Passing it means every required view exists and the
      // binding can be built.
      id = R.id.txtInput;
      EditText txtInput = ViewBindings.findChildViewById(rootView, id);
      if (txtInput == null) {
        break missingId;
      }

      // The root is cast again for rootView and was already cast for llContainer, so both fields
      // hold the same object. Argument order must match the constructor parameters.
      return new FragMemorizeBinding((RelativeLayout) rootView, bottomControlsContainer,
          btnPlayEachEntryMinus, btnPlayEachEntryPlus, btnPlayNextMinus, btnPlayNextPlus,
          ivIllustration, llAudioPanel, llContainer, llControls, llMemorize, llPlayEachEntry,
          llPlayOnlyTheNext, llReferenceDrill, llShuffle, pbPlayNext, progress, stepView,
          svVerseText, tbPlayCollection, tbPlayReference, tbReferenceDrill, tbShuffle, textView,
          textView3, tvOriginal, tvPlayEachEntry, tvPlayNext, tvStats, txtInput);
    }
    // For example, if tvStats is absent, id is R.id.tvStats when the block is left. The message
    // then ends with a name of the form package:id/tvStats.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
