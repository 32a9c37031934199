/*
 * Wraps the fragment_memory_bible layout, whose CustomConstraint root holds a FrameLayout, a
 * chapter ScrollView, a title TextView and an included button. The button is exposed not as a view
 * but as its own ButtonBibleIntelligenceBinding, built by calling that class's bind on the found
 * view. inflate builds the tree and hands the root to bind.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.bible_memory.bible_utilities.CustomConstraint;
import com.welvanex.fenvomex.R;

public final class FragmentMemoryBibleBinding implements ViewBinding {
  @NonNull
  private final CustomConstraint rootView;

  /**
   * Nested binding built from the view with id bibleIntelligenceButton, rather than that view
   * itself.
   */
  @NonNull
  public final ButtonBibleIntelligenceBinding bibleIntelligenceButton;

  @NonNull
  public final FrameLayout fl;

  @NonNull
  public final ScrollView svChapter;

  @NonNull
  public final TextView txtTitle;

  private FragmentMemoryBibleBinding(@NonNull CustomConstraint rootView,
      @NonNull ButtonBibleIntelligenceBinding bibleIntelligenceButton, @NonNull FrameLayout fl,
      @NonNull ScrollView svChapter, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.bibleIntelligenceButton = bibleIntelligenceButton;
    this.fl = fl;
    this.svChapter = svChapter;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public CustomConstraint getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMemoryBibleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMemoryBibleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach false returns the layout root for bind. A true attachToParent then adds it to parent,
    // which must not be null.
    View root = inflater.inflate(R.layout.fragment_memory_bible, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMemoryBibleBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bibleIntelligenceButton;
      // Looked up as a plain View, since only the nested binding built from it is kept.
      View bibleIntelligenceButton = ViewBindings.findChildViewById(rootView, id);
      if (bibleIntelligenceButton == null) {
        break missingId;
      }
      // The nested bind runs before fl and the rest are checked, so if it throws, the remaining
      // lookups never run.
      ButtonBibleIntelligenceBinding binding_bibleIntelligenceButton = ButtonBibleIntelligenceBinding.bind(bibleIntelligenceButton);

      id = R.id.fl;
      FrameLayout fl = ViewBindings.findChildViewById(rootView, id);
      if (fl == null) {
        break missingId;
      }

      id = R.id.sv_chapter;
      ScrollView svChapter = ViewBindings.findChildViewById(rootView, id);
      if (svChapter == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // The cast requires the root to be a CustomConstraint; otherwise it throws
      // ClassCastException.
      return new FragmentMemoryBibleBinding((CustomConstraint) rootView,
          binding_bibleIntelligenceButton, fl, svChapter, txtTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
