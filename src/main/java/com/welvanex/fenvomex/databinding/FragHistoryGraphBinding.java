/*
 * Binds the history-graph layout: it inflates the layout or takes an already inflated root, finds
 * the two month buttons, the bar chart and the month label by id, and holds them in final fields.
 * Both inflate overloads end in bind. bind either returns a binding with every view present or
 * throws, and the private constructor is called only from there, so no field of a binding is ever
 * null.
 */
package com.welvanex.fenvomex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;
import com.welvanex.fenvomex.R;

public final class FragHistoryGraphBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnMonthLeft;

  @NonNull
  public final Button btnMonthRight;

  @NonNull
  public final BarChart chart;

  @NonNull
  public final TextView tvGraphMonth;

  private FragHistoryGraphBinding(@NonNull LinearLayout rootView, @NonNull Button btnMonthLeft,
      @NonNull Button btnMonthRight, @NonNull BarChart chart, @NonNull TextView tvGraphMonth) {
    this.rootView = rootView;
    this.btnMonthLeft = btnMonthLeft;
    this.btnMonthRight = btnMonthRight;
    this.chart = chart;
    this.tvGraphMonth = tvGraphMonth;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The LinearLayout returned here is the view a caller places on screen; every public field is
    // a descendant of it.
    return rootView;
  }

  @NonNull
  public static FragHistoryGraphBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no container to produce layout params,
    // and the view is not attached; the caller adds getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragHistoryGraphBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the returned view is the layout's own root
    // rather than parent, and bind gets the right view; attaching is done by hand below. When
    // attachToParent is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.frag_history_graph, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragHistoryGraphBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    missingId: {
      // The checks run in field-name order; when several views are missing, only the first in that
      // order is reported.
      id = R.id.btnMonthLeft;
      Button btnMonthLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnMonthLeft == null) {
        break missingId;
      }

      id = R.id.btnMonthRight;
      Button btnMonthRight = ViewBindings.findChildViewById(rootView, id);
      if (btnMonthRight == null) {
        break missingId;
      }

      id = R.id.chart;
      // findChildViewById is generic, so assigning its result to a BarChart local casts it; a view
      // of another class under this id throws ClassCastException rather than the missing-view
      // error.
      BarChart chart = ViewBindings.findChildViewById(rootView, id);
      if (chart == null) {
        break missingId;
      }

      id = R.id.tvGraphMonth;
      TextView tvGraphMonth = ViewBindings.findChildViewById(rootView, id);
      if (tvGraphMonth == null) {
        break missingId;
      }

      // This line is reached only when all four lookups return non-null. The cast requires bind to
      // be given a LinearLayout root, as inflate does.
      return new FragHistoryGraphBinding((LinearLayout) rootView, btnMonthLeft, btnMonthRight,
          chart, tvGraphMonth);
    }
    // id still holds the lookup that failed. getResourceName gives it in package:id/entry form, so
    // a layout without the chart produces a message ending in id/chart.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
