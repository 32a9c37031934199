/*
 * Binds the cell_ranking layout, a LinearLayout root with five TextViews, to final fields.
 * Inflating goes through bind, which looks the five IDs up in order and throws a
 * NullPointerException naming the first one it cannot find, so a returned binding always holds all
 * five views.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welvanex.fenvomex.R;

public final class CellRankingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvDisplayName;

  @NonNull
  public final TextView tvLevel;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvRanking;

  @NonNull
  public final TextView tvVerseCount;

  private CellRankingBinding(@NonNull LinearLayout rootView, @NonNull TextView tvDisplayName,
      @NonNull TextView tvLevel, @NonNull TextView tvPoints, @NonNull TextView tvRanking,
      @NonNull TextView tvVerseCount) {
    this.rootView = rootView;
    this.tvDisplayName = tvDisplayName;
    this.tvLevel = tvLevel;
    this.tvPoints = tvPoints;
    this.tvRanking = tvRanking;
    this.tvVerseCount = tvVerseCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached with no parent, so the caller must place getRoot() into a hierarchy.
   */
  @NonNull
  public static CellRankingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CellRankingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; attachment, when asked for, is a separate addView
    // call that needs a non-null parent.
    View root = inflater.inflate(R.layout.cell_ranking, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CellRankingBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception.
    int id;
    // Each lookup sets id before searching, so a break leaves the failing ID for the message after
    // the block.
    missingId: {
      // Order matters only for error reporting: with tvDisplayName and tvLevel present but
      // tvPoints and tvVerseCount missing, the exception names tvPoints.
      id = R.id.tvDisplayName;
      TextView tvDisplayName = ViewBindings.findChildViewById(rootView, id);
      if (tvDisplayName == null) {
        break missingId;
      }

      id = R.id.tvLevel;
      TextView tvLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvLevel == null) {
        break missingId;
      }

      id = R.id.tvPoints;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tvRanking;
      TextView tvRanking = ViewBindings.findChildViewById(rootView, id);
      if (tvRanking == null) {
        break missingId;
      }

      id = R.id.tvVerseCount;
      TextView tvVerseCount = ViewBindings.findChildViewById(rootView, id);
      if (tvVerseCount == null) {
        break missingId;
      }

      return new CellRankingBinding((LinearLayout) rootView, tvDisplayName, tvLevel, tvPoints,
          tvRanking, tvVerseCount);
    }
    // Converts the numeric ID to its resource name so the message names the view rather than an
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
