/*
 * Base fragment that keeps a title string and pushes it to the hosting ActivityMain toolbar when
 * resumed or updated. The static onStart helper works on any ISTFragment: it logs a screen-load
 * analytics event, then, if the fragment has a bar title, fades the action bar's current title out
 * over 400 ms and shows the new title when the fade ends. The instance methods cast the host to
 * ActivityMain and onStart casts it to AppCompatActivity without checks, so the host must be those
 * types.
 */
package com.welvanex.fenvomex;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class STFragment extends Fragment {

    private String mTitle;

    public void setScreenTitle(CharSequence title)
    {
        mTitle = title.toString();
    }

    public CharSequence getBarTitle()
    {
        return mTitle;
    }

    public void setTitle (String title)
    {
        mTitle = title;
    }
    public void setTitle (Activity activity, String title, int alpha)
    {
        SpannableString title1 = new SpannableString(title);
        // Multiplying by 16777216 (2^24) moves alpha into the top byte of the ARGB value with
        // black RGB; alpha 128 gives 0x80000000, and int overflow above 127 still gives that bit
        // pattern.
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan((alpha * 16777216));
        title1.setSpan(foregroundColorSpan, 0, title1.length(), 0);
        if (activity != null)
            ((ActivityMain) activity).setToolbarTitle(title1);
        // Only the plain text is kept; the color span is not stored in mTitle.
        mTitle = title1.toString();
    }

    public void updateTitle (String title)
    {
        // Needs an attached activity; getActivity() is null before attachment or after detachment.
        mTitle = title;
        ((ActivityMain)getActivity()).setToolbarTitle(mTitle);
    }

    @Override
    public void onResume ()
    {
        // Reapplies the stored title each time the fragment returns to the foreground.
        super.onResume();
        ((ActivityMain)getActivity()).setToolbarTitle(this.mTitle);
    }

    static public void onStart (final ISTFragment frag) {

        // Log an analytics event
        CharSequence barTitle = frag.getScreenTitle();
        String sText = "";
        if (barTitle != null)
            sText = barTitle.toString();
        // The screen-load event is logged even when the fragment has no bar title.
        Utilities.LogAnalyticsEvent(frag.getActivity(),"Screen Load", sText, "",0L);

        if (frag.getBarTitle() == null) {
            return;
        }

        final ActionBar actionBar = ((AppCompatActivity) frag.getActivity()).getSupportActionBar();

        // Fade out the previous title and then show the new title
        CharSequence title = actionBar.getTitle();
        if (title == null)
            title = "";

        // Stores the outgoing title on the fragment so the fade below reads it back through
        // getPreviousBarTitle.
        frag.setPreviousBarTitle(title);
        if (frag.getPreviousBarTitle() == null)
            return;

        final SpannableString oldTitle = new SpannableString(frag.getPreviousBarTitle());
        // Animates alpha from 255 down to 0; each frame re-spans the old title with that alpha and
        // sets it on the action bar.
        ValueAnimator va = ValueAnimator.ofInt(255, 0);
        int duration = 400;
        va.setDuration(duration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan((value * 16777216));
                oldTitle.setSpan(foregroundColorSpan,0, oldTitle.length(),0);
                actionBar.setTitle(oldTitle);
            }

        });
        va.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The new title appears only when the fade ends; a cancelled animation leaves the
                // faded old title in place.
                actionBar.setTitle(frag.getBarTitle());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

        });
        va.start();
    }
}
