package com.welvanex.step_view;

/**
 * StepClickListener
 *
 * Callback interface for receiving step click events from {@link StepView}.
 */
public interface StepClickListener
{
    /**
     * Called when a step in the StepView is clicked.
     *
     * @param step The zero-based index of the clicked step.
     */
    void onStepClicked(int step);
}
