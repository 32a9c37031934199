/*
 * Binds the left-panel layout: a LinearLayout root containing a TabHostExt view, a TabWidget and a
 * FrameLayout under framework ids, two LinearLayouts, two ListViews, a ProgressBar and eleven
 * TextViews. inflate yields the view tree and hands its root to bind. bind resolves 19 ids in
 * field-name order and builds the binding only when every one is found. The first missing id ends
 * the search with a NullPointerException naming it. Two ids come from android.R and the other
 * seventeen from the app's R class.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.TabHostExt;

public final class FragLeftPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView lvRankings;

  @NonNull
  public final ListView lvReview;

  @NonNull
  public final ProgressBar pblevelprogress;

  @NonNull
  public final LinearLayout tab1;

  @NonNull
  public final LinearLayout tab2;

  /**
   * TabHostExt is a class in the app's package, and bind's typed local requires the view under
   * tabHost to be of that class or a subclass.
   */
  @NonNull
  public final TabHostExt tabHost;

  @NonNull
  public final FrameLayout tabcontent;

  @NonNull
  public final TabWidget tabs;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView tvCurrentLevel;

  @NonNull
  public final TextView tvCurrentLevelProgress;

  @NonNull
  public final TextView tvDisplayName;

  @NonNull
  public final TextView tvHeaderPoints;

  @NonNull
  public final TextView tvHeaderVerses;

  @NonNull
  public final TextView tvNextLevelProgress;

  @NonNull
  public final TextView tvPointsCurrentLevel;

  @NonNull
  public final TextView tvPointsNextLevel;

  @NonNull
  public final TextView tvPointsProgress;

  /**
   * Private, and bind is its only caller. bind passes the 19 views in parameter order, each
   * already checked for null.
   */
  private FragLeftPanelBinding(@NonNull LinearLayout rootView, @NonNull ListView lvRankings,
      @NonNull ListView lvReview, @NonNull ProgressBar pblevelprogress, @NonNull LinearLayout tab1,
      @NonNull LinearLayout tab2, @NonNull TabHostExt tabHost, @NonNull FrameLayout tabcontent,
      @NonNull TabWidget tabs, @NonNull TextView textView, @NonNull TextView textView3,
      @NonNull TextView tvCurrentLevel, @NonNull TextView tvCurrentLevelProgress,
      @NonNull TextView tvDisplayName, @NonNull TextView tvHeaderPoints,
      @NonNull TextView tvHeaderVerses, @NonNull TextView tvNextLevelProgress,
      @NonNull TextView tvPointsCurrentLevel, @NonNull TextView tvPointsNextLevel,
      @NonNull TextView tvPointsProgress) {
    this.rootView = rootView;
    this.lvRankings = lvRankings;
    this.lvReview = lvReview;
    this.pblevelprogress = pblevelprogress;
    this.tab1 = tab1;
    this.tab2 = tab2;
    this.tabHost = tabHost;
    this.tabcontent = tabcontent;
    this.tabs = tabs;
    this.textView = textView;
    this.textView3 = textView3;
    this.tvCurrentLevel = tvCurrentLevel;
    this.tvCurrentLevelProgress = tvCurrentLevelProgress;
    this.tvDisplayName = tvDisplayName;
    this.tvHeaderPoints = tvHeaderPoints;
    this.tvHeaderVerses = tvHeaderVerses;
    this.tvNextLevelProgress = tvNextLevelProgress;
    this.tvPointsCurrentLevel = tvPointsCurrentLevel;
    this.tvPointsNextLevel = tvPointsNextLevel;
    this.tvPointsProgress = tvPointsProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The LinearLayout root; every public field is a descendant of it.
    return rootView;
  }

  @NonNull
  public static FragLeftPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach: the root's layout_ attributes have no container to supply layout
    // params, and the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragLeftPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so the value passed to bind is the layout root rather
    // than parent. A true flag needs a non-null parent, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.frag_left_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragLeftPanelBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    missingId: {
      // Lookups run in field-name order, which puts the two ListViews first and the eleven
      // TextViews last.
      id = R.id.lvRankings;
      ListView lvRankings = ViewBindings.findChildViewById(rootView, id);
      if (lvRankings == null) {
        break missingId;
      }

      id = R.id.lvReview;
      ListView lvReview = ViewBindings.findChildViewById(rootView, id);
      if (lvReview == null) {
        break missingId;
      }

      id = R.id.pblevelprogress;
      ProgressBar pblevelprogress = ViewBindings.findChildViewById(rootView, id);
      if (pblevelprogress == null) {
        break missingId;
      }

      id = R.id.tab1;
      LinearLayout tab1 = ViewBindings.findChildViewById(rootView, id);
      if (tab1 == null) {
        break missingId;
      }

      id = R.id.tab2;
      LinearLayout tab2 = ViewBindings.findChildViewById(rootView, id);
      if (tab2 == null) {
        break missingId;
      }

      id = R.id.tabHost;
      TabHostExt tabHost = ViewBindings.findChildViewById(rootView, id);
      if (tabHost == null) {
        break missingId;
      }

      // A framework id: if this view is missing, getResourceName reports android:id/tabcontent
      // instead of a name in the app's package.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
      if (tabcontent == null) {
        break missingId;
      }

      // Assigning to a TabWidget local casts the found view, so a different class under
      // android:id/tabs throws ClassCastException instead of the missing-view error.
      id = android.R.id.tabs;
      TabWidget tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // Only views below this rootView are searched, so a textView id declared in another layout
      // does not satisfy or disturb this lookup.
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

      id = R.id.tvCurrentLevel;
      TextView tvCurrentLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentLevel == null) {
        break missingId;
      }

      id = R.id.tvCurrentLevelProgress;
      TextView tvCurrentLevelProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentLevelProgress == null) {
        break missingId;
      }

      id = R.id.tvDisplayName;
      TextView tvDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (tvDisplayName == null) {
        break missingId;
      }

      id = R.id.tvHeaderPoints;
      TextView tvHeaderPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderPoints == null) {
        break missingId;
      }

      id = R.id.tvHeaderVerses;
      TextView tvHeaderVerses = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderVerses == null) {
        break missingId;
      }

      id = R.id.tvNextLevelProgress;
      TextView tvNextLevelProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvNextLevelProgress == null) {
        break missingId;
      }

      id = R.id.tvPointsCurrentLevel;
      TextView tvPointsCurrentLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsCurrentLevel == null) {
        break missingId;
      }

      id = R.id.tvPointsNextLevel;
      TextView tvPointsNextLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsNextLevel == null) {
        break missingId;
      }

      id = R.id.tvPointsProgress;
      TextView tvPointsProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsProgress == null) {
        break missingId;
      }

      // Reached only when all 19 lookups succeed. The LinearLayout cast then depends on bind being
      // handed this layout's root, as inflate does.
      return new FragLeftPanelBinding((LinearLayout) rootView, lvRankings, lvReview,
          pblevelprogress, tab1, tab2, tabHost, tabcontent, tabs, textView, textView3,
          tvCurrentLevel, tvCurrentLevelProgress, tvDisplayName, tvHeaderPoints, tvHeaderVerses,
          tvNextLevelProgress, tvPointsCurrentLevel, tvPointsNextLevel, tvPointsProgress);
    }
    // For example, a layout without pblevelprogress fails at the third lookup, before the tab ids
    // are checked, and the message names only pblevelprogress's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
