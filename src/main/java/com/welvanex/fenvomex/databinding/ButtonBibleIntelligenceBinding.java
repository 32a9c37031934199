/*
 * Binds the button_bible_intelligence layout, whose root is itself a Button, so no child lookup is
 * needed. bind casts the root and stores the same object twice: once as the private root and once
 * as the public bibleIntelligenceButton field.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.welvanex.fenvomex.R;

/**
 * A view binding for a layout file.
 */
public final class ButtonBibleIntelligenceBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  @NonNull
  public final Button bibleIntelligenceButton;

  private ButtonBibleIntelligenceBinding(@NonNull Button rootView,
      @NonNull Button bibleIntelligenceButton) {
    this.rootView = rootView;
    this.bibleIntelligenceButton = bibleIntelligenceButton;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonBibleIntelligenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ButtonBibleIntelligenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.button_bible_intelligence, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonBibleIntelligenceBinding bind(@NonNull View rootView) {
    // With no child lookups there is no ID to report, so a null root is caught here and named
    // "rootView" in the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a Button throws ClassCastException here.
    Button bibleIntelligenceButton = (Button) rootView;

    return new ButtonBibleIntelligenceBinding((Button) rootView, bibleIntelligenceButton);
  }
}
