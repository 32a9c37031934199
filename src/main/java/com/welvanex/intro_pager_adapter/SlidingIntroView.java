/*
 * A FrameLayout holding a ViewPager, its IntroPagerAdapter, and a TabLayout of dots tied to the
 * pager. Callers pass slide models with setPagerItems, which hands them to the adapter and
 * rebuilds the pages. One page-change listener can be tracked for later removal.
 */
package com.welvanex.intro_pager_adapter;

import android.content.Context;
import androidx.annotation.NonNull;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.welvanex.fenvomex.R;

public class SlidingIntroView extends FrameLayout {

    private ViewPager mViewPager;
    /**
     * Holds only the most recently added listener, which removeOnPageChangeListener removes.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private IntroPagerAdapter mViewPagerAdapter;

    public SlidingIntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SlidingIntroView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Both constructors come here; the adapter is set on the pager before the tab dots are tied to
     * it.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_sliding_intro, this);
        mViewPager = findViewById(R.id.pager_splash);
        mViewPagerAdapter = new IntroPagerAdapter(getContext());
        mViewPager.setAdapter(mViewPagerAdapter);
        TabLayout tabDots = findViewById(R.id.tabDots);
        tabDots.setupWithViewPager(mViewPager, true);
    }

    public void setPagerItems(@NonNull IntroModel[] itemArray) {

        // The adapter's getItemPosition returns POSITION_NONE, so each new array rebuilds all
        // pages.
        mViewPagerAdapter.setIntroModels(itemArray);
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {

        // Stores the listener as it adds it; a second call replaces the stored one, so the first
        // can no longer be removed through this class.
        mViewPager.addOnPageChangeListener(mOnPageChangeListener = listener);
    }

    public void removeOnPageChangeListener() {

        // Removes whatever is stored; with no prior add that is null.
        mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
    }
}
