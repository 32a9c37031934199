/*
 * Binds the frag_stats layout: a LinearLayout root with a ListView menu, a ProgressBar and six
 * TextViews, all exposed as public final fields. Both inflate overloads go through bind. bind
 * resolves the eight child ids in a fixed order and throws on the first one it cannot find, so
 * every field of a returned binding is non-null. The fields are final, so the references never
 * change after bind; only the state inside the views can change.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class FragStatsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView lvStatsMenu;

  /**
   * The field name copies the id pblevelprogress exactly, including its all-lowercase spelling, so
   * code must use that same spelling.
   */
  @NonNull
  public final ProgressBar pblevelprogress;

  @NonNull
  public final TextView tvCurrentLevel;

  @NonNull
  public final TextView tvCurrentLevelProgress;

  @NonNull
  public final TextView tvNextLevelProgress;

  @NonNull
  public final TextView tvPointsCurrentLevel;

  @NonNull
  public final TextView tvPointsNextLevel;

  @NonNull
  public final TextView tvPointsProgress;

  /**
   * Private, so the only way to get an instance is bind, which passes only views it has already
   * checked for null.
   */
  private FragStatsBinding(@NonNull LinearLayout rootView, @NonNull ListView lvStatsMenu,
      @NonNull ProgressBar pblevelprogress, @NonNull TextView tvCurrentLevel,
      @NonNull TextView tvCurrentLevelProgress, @NonNull TextView tvNextLevelProgress,
      @NonNull TextView tvPointsCurrentLevel, @NonNull TextView tvPointsNextLevel,
      @NonNull TextView tvPointsProgress) {
    this.rootView = rootView;
    this.lvStatsMenu = lvStatsMenu;
    this.pblevelprogress = pblevelprogress;
    this.tvCurrentLevel = tvCurrentLevel;
    this.tvCurrentLevelProgress = tvCurrentLevelProgress;
    this.tvNextLevelProgress = tvNextLevelProgress;
    this.tvPointsCurrentLevel = tvPointsCurrentLevel;
    this.tvPointsNextLevel = tvPointsNextLevel;
    this.tvPointsProgress = tvPointsProgress;
  }

  /**
   * Returns the same root that was passed to bind, typed as LinearLayout so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragStatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is not left to the inflater; the addView call below does it, so a null parent
    // with attachToParent true cannot work.
    View root = inflater.inflate(R.layout.frag_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragStatsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id still set.
    int id;
    missingId: {
      // Lookup order only affects the error: if pblevelprogress and tvPointsProgress are both
      // absent, id still holds pblevelprogress at the break, so that name is reported.
      id = R.id.lvStatsMenu;
      ListView lvStatsMenu = ViewBindings.findChildViewById(rootView, id);
      if (lvStatsMenu == null) {
        break missingId;
      }

      id = R.id.pblevelprogress;
      ProgressBar pblevelprogress = ViewBindings.findChildViewById(rootView, id);
      if (pblevelprogress == null) {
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

      // The cast throws ClassCastException if the root view is not a LinearLayout.
      return new FragStatsBinding((LinearLayout) rootView, lvStatsMenu, pblevelprogress,
          tvCurrentLevel, tvCurrentLevelProgress, tvNextLevelProgress, tvPointsCurrentLevel,
          tvPointsNextLevel, tvPointsProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
