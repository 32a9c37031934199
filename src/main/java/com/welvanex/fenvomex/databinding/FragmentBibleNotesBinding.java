/*
 * Wraps the notes layout in a binding with two references: the ConstraintLayout root and the
 * RecyclerView found under rv_notes. Callers obtain it through inflate, which inflates without
 * attaching and hands the root to bind, or by calling bind on an existing view. Either way, a
 * missing rv_notes ends in a NullPointerException carrying its resource name, never in a binding
 * with a null field.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

/**
 * Backing ViewBinding for fragment_bible_notes.xml.
 *
 * Purpose:
 * - Exposes a typed reference for:
 *   - getRoot()      -> ConstraintLayout
 *   - rvNotes        -> RecyclerView
 *
 */
public final class FragmentBibleNotesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView rvNotes;

  private FragmentBibleNotesBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView rvNotes) {
    this.rootView = rootView;
    this.rvNotes = rvNotes;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and attachToParent set to false.
   */
  @NonNull
  public static FragmentBibleNotesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBibleNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only supplies layout params here. The attach step below calls addView on
    // it, so passing true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_bible_notes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBibleNotesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // findChildViewById searches the children of rootView, so rv_notes must sit below the root
      // rather than be the root itself.
      id = R.id.rv_notes;
      RecyclerView rvNotes = ViewBindings.findChildViewById(rootView, id);
      if (rvNotes == null) {
        break missingId;
      }

      return new FragmentBibleNotesBinding((ConstraintLayout) rootView, rvNotes);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
