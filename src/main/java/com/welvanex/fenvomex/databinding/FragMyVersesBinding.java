/*
 * Holds the view tree of the frag_my_verses layout: a RelativeLayout root plus a FabMenu, a
 * RecyclerView, a ProgressBar and a SearchBar, each looked up by ID. Both inflate methods end in
 * bind, and code that already has the tree can call bind directly. Bind resolves every child
 * before the constructor runs, so once an instance exists none of its view fields is null.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fab_menu.FabMenu;
import com.welvanex.fenvomex.R;
import com.welvanex.search_bar.SearchBar;

/**
 * FragMyVersesBinding provides access to all views in the frag_my_verses layout.
 */
public final class FragMyVersesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FabMenu fabMenu;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final SearchBar searchBar;

  /**
   * Private, so bind is the only way to get an instance, and every argument has passed a null
   * check before it reaches here.
   */
  private FragMyVersesBinding(@NonNull RelativeLayout rootView, @NonNull FabMenu fabMenu,
      @NonNull RecyclerView list, @NonNull ProgressBar progressBar,
      @NonNull SearchBar searchBar) {
    this.rootView = rootView;
    this.fabMenu = fabMenu;
    this.list = list;
    this.progressBar = progressBar;
    this.searchBar = searchBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragMyVersesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragMyVersesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here and the view is added by hand afterwards. That way bind receives
    // the layout's own root, which an attaching inflate would not return, since it returns the
    // parent instead. Passing attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.frag_my_verses, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragMyVersesBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block while id still holds the ID that failed, so the
    // error path can name it; only the first missing view in this order is reported.
    missingId: {
      id = R.id.fab_menu;
      FabMenu fabMenu = ViewBindings.findChildViewById(rootView, id);
      if (fabMenu == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.search_bar;
      SearchBar searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new FragMyVersesBinding((RelativeLayout) rootView, fabMenu, list, progressBar,
          searchBar);
    }
    // Turns the ID into its package-qualified name; with only the search bar absent, the message
    // ends in package:id/search_bar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
