/*
 * Builds a floating action button that fans a set of menu items out on an arc layout with a
 * rotation animation and dims the frame behind them. Construction reads an icon array and a label
 * array from XML attributes, adds the button, then creates one item per label on the arc. Every
 * click, from the button or from an item, lands in onClick. While a toggle animation runs, onClick
 * ignores input; otherwise it toggles the menu and forwards the click to the registered listeners.
 * mIsRevealed and mIsToggling are the state that toggleMenu, the overlay methods and the animation
 * listener read and update.
 */
package com.welvanex.fab_menu;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;

import com.welvanex.fenvomex.R;
import com.ogaclejapan.arclayout.MarginedArcLayout;

import java.util.ArrayList;
import java.util.List;

public class FabMenu extends FrameLayout implements View.OnClickListener {

    /**
     * Items in the order they were added; its size decides whether a fab click toggles the menu or
     * goes to FabClickListener.
     */
    private List<View> mMenuItems;
    private Context mContext;
    private MarginedArcLayout mArcLayout;
    private Button mFab;
    /**
     * True while the menu is open; toggleMenu flips it before the overlay methods read it.
     */
    private boolean mIsRevealed;
    /**
     * Set at the start of toggleMenu and cleared when the arc rotation ends; onClick drops every
     * click while it is set.
     */
    private boolean mIsToggling;
    /**
     * Milliseconds shared by the arc rotation, the overlay fade and the fab spin, so all three
     * finish together.
     */
    private int mAnimationDuration;
    private FabItemClickListener mFabItemClickListener;
    private FabClickListener mFabClickListener;
    /**
     * Parallel with mLabels: entry i of each describes the same item.
     */
    private int[] mIcons;
    private CharSequence[] mLabels;

    public FabMenu(Context context) {
        super(context);
        init(context, null);
    }

    public FabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FabMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        mMenuItems = new ArrayList<>();
        mAnimationDuration = 500;
        mIcons = new int[0];
        mLabels = new CharSequence[0];

        // Without attributes both arrays stay empty, and no items exist until MenuEditor.buildMenu
        // runs.
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FabMenu, 0, 0);
            // index 0: icon list array resource
            final int resourceId = a.getResourceId(0, 0);
            // A zero id means the attribute is absent, which leaves mIcons empty.
            if (resourceId != 0) {
                TypedArray ta = context.getResources().obtainTypedArray(resourceId);

                // Copies each resource id out so the typed array can be recycled; an entry that is
                // not a resource becomes 0.
                mIcons = new int[ta.length()];
                for (int i = 0; i < mIcons.length; i++) {
                    int id = ta.getResourceId(i, 0);
                    mIcons[i] = id;
                }
                ta.recycle();
            }
            // index 1: labels
            mLabels = a.getTextArray(1);
            // getTextArray returns null when the attribute is missing; an empty array makes
            // addViews add nothing.
            if (mLabels == null) {
                mLabels = new String[]{};
            }
            a.recycle();
        }

        // The fab is added first, so the arc layout added after it is drawn above it in the frame.
        addFab(context);
        addMarginedArcLayout(context, mLabels, mIcons);
    }

    private void addMarginedArcLayout(Context context, CharSequence[] labels, int[] icons) {
        ViewGroup parent = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_arc, this, false);
        mArcLayout = parent.findViewById(R.id.arc_layout);
        addView(mArcLayout);
        // Default arc radius; setChildAxisRadius can replace it later.
        mArcLayout.setAxisRadius(getResources().getDimensionPixelOffset(R.dimen.layout_child_offset_large));
        addViews(labels, icons);
    }

    /**
     * Returns the dimension in whole pixels.
     */
    private int getDimension(int id) {
        return getResources().getDimensionPixelOffset(id);
    }

    private void addFab(Context context) {
        mFab = new Button(context);
        LayoutParams params = new LayoutParams(getDimension(R.dimen.fab_size), getDimension(R.dimen.fab_size));
        // Pins the fab to the bottom end corner of the frame.
        params.gravity = Gravity.BOTTOM | Gravity.END;

        int margin = getDimension(R.dimen.fab_menu_margin);
        params.setMargins(margin, margin, margin, margin);

        mFab.setLayoutParams(params);
        mFab.setBackgroundResource(R.drawable.ic_add_fab);
        // onClick uses this id to tell the fab apart from the item buttons.
        mFab.setId(R.id.fabMenu);
        mFab.setOnClickListener(this);
        addView(mFab);
    }


    private void addViews(CharSequence[] labels, int[] icons) {

        // icons needs at least as many entries as labels, because label i is paired with icons[i].
        for (int i = 0; i < labels.length; i++) {
            ItemFabMenu item = new ItemFabMenu(mContext);
            // Ids count down: with three labels the items get ids 3, 2 and 1, and the clicked id
            // is what FabItemClickListener receives.
            item.setItemId(labels.length - i);
            item.setLabel(labels[i].toString());
            item.setItemIcon(icons[i]);
            item.setItemClickListener(this);
            addMenuItem(item);
        }

    }

    /**
     * Public, so callers can add their own item; it joins the arc layout and counts toward
     * shouldToggle.
     */
    public void addMenuItem(ItemFabMenu item) {
        mMenuItems.add(item);
        mArcLayout.addView(item);
    }

    public void showOverlay() {
        // Runs after mIsRevealed has flipped to true, so the dimmed frame becomes clickable and
        // absorbs touches aimed at views behind it.
        setClickable(mIsRevealed);
        // The "backgroundColor" property makes the animator call setBackgroundColor on this frame;
        // the fade starts from 0, which is fully transparent.
        ObjectAnimator animator = ObjectAnimator.ofObject(
                this, "backgroundColor",
                new ArgbEvaluator(), 0, 0xDA000000);
        animator.setDuration(mAnimationDuration);
        animator.start();
    }

    public void hideOverlay() {
        // Runs with mIsRevealed already false, so the frame stops taking clicks as it fades back
        // to transparent.
        setClickable(mIsRevealed);
        ObjectAnimator animator = ObjectAnimator.ofObject(
                this, "backgroundColor",
                new ArgbEvaluator(), 0xDA000000, 0);
        animator.setDuration(mAnimationDuration);
        animator.start();
    }

    private MarginedArcLayout getMarginedArcLayout() {
        return mArcLayout;
    }

    @Override
    public void onClick(View v) {
        if (!mIsToggling) {
            if (v.getId() == R.id.fabMenu) {
                // A fab click toggles only when items exist; with none, the fab acts as a plain
                // button reported to FabClickListener.
                if (shouldToggle())
                    toggleMenu();
                else if (mFabClickListener != null)
                    mFabClickListener.onFabMenuClicked();
            } else {
                // An item click first closes the open menu, then reports the item's id.
                toggleMenu();
                if (mFabItemClickListener != null)
                    mFabItemClickListener.onFabItemClicked(v.getId());
            }
        }
    }

    private boolean shouldToggle() {
        return mMenuItems.size() > 0;
    }

    private void toggleMenu() {

        mIsToggling = true;

        final MarginedArcLayout layout = getMarginedArcLayout();
        layout.setVisibility(View.VISIBLE);

        Animation rotate;
        // The pivot is the arc layout's width and height, its bottom-right corner. Closing swings
        // the items from 0 to -145 degrees; opening swings them from 145 back to 0.
        if (mIsRevealed)
            rotate = new RotateAnimation(0, -145, layout.getWidth(), layout.getHeight());
        else
            rotate = new RotateAnimation(145, 0, layout.getWidth(), layout.getHeight());

        mIsRevealed = !mIsRevealed;

        rotate.setDuration(mAnimationDuration);
        // Fill-after holds the end position until onAnimationEnd clears the animation.
        rotate.setFillAfter(true);
        rotate.setFillEnabled(true);

        mArcLayout.startAnimation(rotate);
        // mIsRevealed already holds the new state here, so it picks the direction of the overlay
        // fade.
        if (!mIsRevealed)
            hideOverlay();
        else
            showOverlay();

        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsToggling = false;
                mArcLayout.clearAnimation();
                // Only after closing: the layout was made visible at the start of the toggle, so
                // this hides it once the items have swung away.
                if (!mIsRevealed)
                    mArcLayout.setVisibility(mArcLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animateFab();
    }

    private void animateFab() {
        // The rotation accumulates: -45 degrees after the first toggle, -90 after the second, and
        // so on.
        mFab.animate().rotationBy(-45)
                .setDuration(mAnimationDuration)
                .setInterpolator(new LinearInterpolator())
                .start();
    }

    /**
     * Goes through onClick, so it obeys the toggling guard and leaves the menu alone when there
     * are no items.
     */
    public void toggle() {
        mFab.callOnClick();
    }

    /**
     * res is a dimension resource id, not a pixel value.
     */
    public void setChildAxisRadius(int res) {
        mArcLayout.setAxisRadius(getDimension(res));
    }

    public void setFabClickListener(FabClickListener fabClickListener) {
        mFabClickListener = fabClickListener;
    }

    public void setFabItemClickListener(FabItemClickListener fabItemClickListener) {
        mFabItemClickListener = fabItemClickListener;
    }

    /**
     * Each call returns a new editor that works on this menu's arrays.
     */
    public MenuEditor getMenuEditor() {
        return new MenuEditor();
    }


    /**
     * Clears the listeners on the fab and on each item view held in mMenuItems.
     */
    public void removeListeners() {
        for (View v : mMenuItems) {
            v.setOnClickListener(null);
        }
        mFab.setOnClickListener(null);
    }

    /**
     * buildMenu appends items built from the stored arrays; existing items stay, so calling it
     * twice adds each item twice.
     */
    public class MenuEditor {
        /**
         * Labels for the next buildMenu; pair them with setItemIcons holding at least as many
         * entries.
         */
        public void setItemLabels(String[] labels) {
            mLabels = labels;
        }

        public void setItemIcons(int[] icons) {
            mIcons = icons;
        }

        public void buildMenu() {
            addViews(mLabels, mIcons);
        }
    }
}
