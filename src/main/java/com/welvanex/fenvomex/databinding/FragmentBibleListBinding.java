/*
 * Binds the bible list layout, giving typed access to its ConstraintLayout root and the single
 * RecyclerView under rv_bibles. inflate creates the view and passes it to bind. bind looks up
 * rv_bibles among the root's descendants and throws a NullPointerException naming it if it is
 * absent, so a returned binding always has both fields set.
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
 * Backing ViewBinding for fragment_bible_list.xml.
 *
 * Purpose:
 * - Exposes a typed reference for:
 *   - getRoot()            -> ConstraintLayout
 *   - rvBibles             -> RecyclerView
 *
 */
public final class FragmentBibleListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView rvBibles;

  /**
   * Private; only bind constructs instances, after the RecyclerView has been found.
   */
  private FragmentBibleListBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView rvBibles) {
    this.rootView = rootView;
    this.rvBibles = rvBibles;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBibleListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBibleListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the inflated root itself, which bind needs.
    View root = inflater.inflate(R.layout.fragment_bible_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBibleListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // With one view, the only name the exception below can report is rv_bibles. The root is cast
      // to ConstraintLayout only after this lookup succeeds.
      id = R.id.rv_bibles;
      RecyclerView rvBibles = ViewBindings.findChildViewById(rootView, id);
      if (rvBibles == null) {
        break missingId;
      }

      return new FragmentBibleListBinding((ConstraintLayout) rootView, rvBibles);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
