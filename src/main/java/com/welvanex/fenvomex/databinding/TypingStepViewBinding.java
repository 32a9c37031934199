/*
 * Wraps the typing_step_view layout, a LinearLayout with three buttons, behind typed fields. Both
 * inflate methods finish in bind, which finds step1, step2 and step3 by ID beneath the root, in
 * that order, and builds the binding only if all three exist.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class TypingStepViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button step1;

  @NonNull
  public final Button step2;

  @NonNull
  public final Button step3;

  private TypingStepViewBinding(@NonNull LinearLayout rootView, @NonNull Button step1,
      @NonNull Button step2, @NonNull Button step3) {
    this.rootView = rootView;
    this.step1 = step1;
    this.step2 = step2;
    this.step3 = step3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TypingStepViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TypingStepViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView after inflating with attach false, so bind always receives the
    // layout's root rather than the parent. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.typing_step_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TypingStepViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.step1;
      // The found view is assigned as a Button, so a view with this ID but of another type fails
      // with ClassCastException at this assignment.
      Button step1 = ViewBindings.findChildViewById(rootView, id);
      if (step1 == null) {
        break missingId;
      }

      id = R.id.step2;
      Button step2 = ViewBindings.findChildViewById(rootView, id);
      if (step2 == null) {
        break missingId;
      }

      id = R.id.step3;
      Button step3 = ViewBindings.findChildViewById(rootView, id);
      if (step3 == null) {
        break missingId;
      }

      return new TypingStepViewBinding((LinearLayout) rootView, step1, step2, step3);
    }
    // Reached only through a break, when id holds the first missing step's ID. For example, it
    // holds the step2 ID when step1 exists but step2 does not, and the exception gives that ID's
    // full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
