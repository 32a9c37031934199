package com.welvanex.step_view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvanex.fenvomex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * StepView
 *
 * Custom vertical step indicator for typing practice. This view displays step labels (optional)
 * and a sequence of step buttons connected by progress lines. It allows toggling step selection,
 * animating label visibility, detecting tablet layouts, and responding to step-click events.
 */
public class StepView extends LinearLayout implements View.OnClickListener
{
    /**
     * List of all step-indicator buttons.
     */
    private List<View> steps;

    /**
     * List of line views between each step.
     */
    private List<View> lines;

    /**
     * Optional listener for step click events.
     */
    private StepClickListener mClickListener;

    /**
     * Flag specifying whether step labels should be shown.
     */
    private boolean showLabels = true;

    /**
     * Constructs a StepView from code.
     *
     * @param context The Context used to create the view.
     */
    public StepView(Context context)
    {
        super(context);
        init();
    }

    /**
     * Constructs a StepView from XML with attributes.
     *
     * @param context The Context used to create the view.
     * @param attrs   The attribute set from XML.
     */
    public StepView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * Constructs a StepView from XML with attributes and style.
     *
     * @param context  The Context used to create the view.
     * @param attrs    The attribute set from XML.
     * @param defStyle Default style reference.
     */
    public StepView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes the layout, inflates children, and prepares step and line views.
     */
    private void init()
    {
        setOrientation(VERTICAL);
        steps = new ArrayList<>();
        lines = new ArrayList<>();

        // inflate labels above step buttons
        LayoutInflater.from(getContext()).inflate(R.layout.step_view_labels, this, true);
        // inflate step buttons and lines
        LayoutInflater.from(getContext()).inflate(R.layout.typing_step_view, this, true);

        // index 1 corresponds to the button row container in the inflated layout
        ViewGroup group = (ViewGroup) getChildAt(1);
        // Child index 1 is the button row only while the labels layout adds exactly one child at
        // index 0.
        final int count = group.getChildCount();
        // Each Button is a step and every other child is a line, in row order. toggle pairs step i
        // with line i, so the row needs at least as many lines as buttons.
        for (int i = 0; i < count; i++)
        {
            View v = group.getChildAt(i);
            if (v instanceof Button)
            {
                v.setOnClickListener(this);
                steps.add(v);
            }
            else
            {
                lines.add(v);
            }
        }
    }

    /**
     * Handles clicks on step buttons and forwards events to the registered listener.
     *
     * @param v The clicked view.
     */
    @Override
    public void onClick(View v)
    {
        View label = null;
        // An id matching none of the three steps leaves selectedStep at 0 and label null. The
        // first step is then selected and 0 is reported to the listener.
        int selectedStep = 0;

        int i = v.getId();
        if (i == R.id.step1)
        {
            label = findViewById(R.id.txtStep1);
        }
        else if (i == R.id.step2)
        {
            label = findViewById(R.id.txtStep2);
            selectedStep = 1;
        }
        else if (i == R.id.step3)
        {
            label = findViewById(R.id.txtStep3);
            selectedStep = 2;
        }

        // Selection changes before the label and listener, so the listener runs after the new
        // state is applied.
        toggle(selectedStep);

        if (label != null && showLabels)
        {
            showLabel(label);
        }

        if (mClickListener != null)
        {
            mClickListener.onStepClicked(selectedStep);
        }
    }

    /**
     * Toggles selection state of steps and lines up to the specified index.
     *
     * @param selectedStep The zero-based index of the last selected step.
     */
    private void toggle(int selectedStep)
    {
        int count = steps.size();
        for (int i = 0; i < count; i++)
        {
            if (i <= selectedStep)
            {
                steps.get(i).setSelected(true);
                lines.get(i).setSelected(true);
            }
            else
            {
                steps.get(i).setSelected(false);
                lines.get(i).setSelected(false);
            }
        }
    }

    /**
     * Animates fade-out of a label view.
     *
     * @param label The view to animate.
     */
    private void showLabel(final View label)
    {
        // The label fades from its current alpha to 0 over 500 ms. The end listener then hides it
        // and resets alpha to 1, so the next click starts fully opaque.
        label.setVisibility(VISIBLE);
        label.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                label.setVisibility(INVISIBLE);
                label.setAlpha(1.0f);
                label.clearAnimation();
            }
        });
    }

    /**
     * Sets the selected step and updates visual state.
     *
     * @param step The zero-based index of the step to select.
     */
    public void setSelectedStep(int step)
    {
        toggle(step);
    }

    /**
     * Removes the labels view, hiding all step labels.
     */
    public void noLabels()
    {
        showLabels = false;
        // Call at most once: after this removal the button row becomes child 0.
        removeViewAt(0);
    }

    /**
     * Registers a callback to be invoked when a step is clicked.
     *
     * @param listener The listener to set.
     */
    public void setStepClickListener(StepClickListener listener)
    {
        mClickListener = listener;
    }

    /**
     * Determines whether the device is considered a tablet based on its smallest dimension.
     *
     * @param context The context used to retrieve display metrics.
     * @return True if the smallest screen dimension in dp is at least 533; false otherwise.
     */
    public static boolean isTablet(Context context)
    {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        wm.getDefaultDisplay().getSize(size);

        // Pixels divided by density give dp, truncated to int. 1200x1920 px at density 2.0 is
        // 600x960 dp; the smallest side is 600, so it counts as a tablet. 532.9 dp truncates to
        // 532 and does not.
        int width = (int) (size.x / metrics.density);
        int height = (int) (size.y / metrics.density);
        int smallestWidth = Math.min(width, height);

        return smallestWidth >= 533;
    }
}
