/*
 * Builds a vertical column of icons, one per TagNoteSpan, with a thin divider between neighbouring
 * icons. A span's color picks either a tinted tag icon or an outline note icon. When the view is
 * attached it plays a short circular reveal, which grows from the corner chosen by the two reverse
 * flags. Those flags must be set before attaching, and they reset to false once the animation
 * ends. Tapping an icon turns the child's index back into a span index. It then opens notes or
 * tags for that span's verse, using the current translation, book and chapter from Versification.
 */
package com.welvanex.bible_memory.view_controllers;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.drawable.DrawableCompat;

import com.welvanex.bible_memory.bible_utilities.TagNoteSpan;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.R;

public class TagNotesListView extends LinearLayout implements View.OnClickListener {

    /**
     * Choose the reveal's origin: false uses the left or top edge, and true uses the measured
     * width or height.
     */
    private boolean mIsReverseXAxisAnim, mIsReverseYAxisAnim;
    private int imageSize;
    /**
     * Kept in display order, because onClick turns a child index back into an index into this
     * array.
     */
    private TagNoteSpan[] mSpans;

    public TagNotesListView(Context context, TagNoteSpan[] spans, int imageSize) {
        super(context);

        mSpans = spans;
        this.imageSize = imageSize;

        init();
    }

    public TagNotesListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public TagNotesListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {

        setOrientation(VERTICAL);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_login_et));
        setPadding(30, 30, 30, 30);

        // With three spans the children become icon, divider, icon, divider, icon, so the icons
        // sit at indexes 0, 2 and 4.
        for (int i = 0; i < mSpans.length; i++) {

            addImage(mSpans[i].getColor(), mSpans[i].getType());

            // Leaves out the divider after the last icon, so the column has no trailing line.
            if(i != mSpans.length - 1) {
                addDivider();
            }
        }
    }

    private void addImage(int color, int type) {

        ImageView imageView = new ImageView(getContext());

        getResources().getDimension(R.dimen.DimenExp_25);

        // Each icon is square, and both sides take the DimenExp_25 dimension converted to whole
        // pixels.
        LayoutParams layoutParams = new LayoutParams((int) getResources().getDimension(R.dimen.DimenExp_25), (int) getResources().getDimension(R.dimen.DimenExp_25));

        // A color of -1 selects the note outline icon; any other value tints the tag icon with
        // that color.
        if (color != -1) {
            // mutate() gives this icon its own drawable state, so the tint does not spread to
            // other drawables loaded from the same resource.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_tag_grey_filled).mutate();
            DrawableCompat.setTint(drawable, color);
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_note_out_line));
        }
        imageView.setOnClickListener(this);
        addView(imageView, layoutParams);
    }

    private void addDivider() {

        View view = new View(getContext());
        view.setBackgroundResource(R.drawable.divider_icon_list);

        // Each divider is full width and 2 pixels tall, with 10 pixels of margin above and below
        // it.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        layoutParams.topMargin =  10;
        layoutParams.bottomMargin =  10;

        addView(view, layoutParams);
    }

    private void reveal() {

        // With a 100x300 view and only the Y flag set, the circle starts at (0, 300) and its
        // radius grows from 0 to max(100, 300) = 300.
        Animator animator = ViewAnimationUtils.createCircularReveal(this
                , mIsReverseXAxisAnim ? getMeasuredWidth() : 0
                , mIsReverseYAxisAnim ? getMeasuredHeight() : 0
                , 0
                , Math.max(getMeasuredWidth(), getMeasuredHeight()));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Resets both flags, so the next reveal starts from the top-left unless a setter
                // is called again beforehand.
                mIsReverseYAxisAnim = false;
                mIsReverseXAxisAnim = false;
            }
            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        animator.setDuration(200);
        animator.start();
    }

    public void setReverseXAxisAnim(boolean isReverseXAxisAnim) {
        mIsReverseXAxisAnim = isReverseXAxisAnim;
    }

    public void setReverseYAxisAnim(boolean isReverseYAxisAnim) {
        mIsReverseYAxisAnim = isReverseYAxisAnim;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, using the measured size available at that point.
        reveal();
    }

    @Override
    public void onClick(View v) {

        // Images and dividers alternate, so every second child is an image
        int pos = indexOfChild(v) / 2;

        // The verse comes from the span, while translation, book and chapter come from the current
        // Versification state; the last argument is always 0.
        Versification.VerseReference verseReference = new Versification.VerseReference(
                Versification.getInstance().getCurrentBibleTranslationId(),
                Versification.getInstance().getCurrentBibleBookIndex(),
                Versification.getInstance().getCurrentBibleChapter(),
                mSpans[pos].getVerseNumber(), 0);

        // Type 1 opens the notes screen for the verse; any other type opens the tags screen with
        // false as its second argument.
        if (mSpans[pos].getType() == 1) {
            BottomNavigationController.getInstance().pushFragment(BibleNotesFragment.newInstance(verseReference));
        } else {
            BottomNavigationController.getInstance().pushFragment(BibleTagsFragment.newInstance(verseReference, false));
        }
    }
}
