/*
 * Binds the frag_pro_accounts layout: a LinearLayout root holding a ListView and a TextView. Both
 * inflate methods route through bind, which throws if either view is missing, so a returned
 * binding holds both.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

/**
 * FragProAccountsBinding provides access to all views in the frag_pro_accounts layout.
 */
public final class FragProAccountsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A ListView, not a RecyclerView; bind's assignment casts to this type and throws
   * ClassCastException on a mismatch.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final TextView textView;

  private FragProAccountsBinding(@NonNull LinearLayout rootView, @NonNull ListView list,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.list = list;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragProAccountsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragProAccountsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching manually after inflating keeps the inflated root, not the parent, as bind's
    // argument; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.frag_pro_accounts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragProAccountsBinding bind(@NonNull View rootView) {
    int id;
    // list is checked before textView, so if both are absent only list is named in the error.
    missingId: {
      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The cast fails with ClassCastException unless the root is a LinearLayout.
      return new FragProAccountsBinding((LinearLayout) rootView, list, textView);
    }
    // Converts the failing ID to its package-qualified name, such as package:id/textView, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
