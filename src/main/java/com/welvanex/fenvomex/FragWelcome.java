/*
 * Runs the welcome flow as a four-page swipe pager with a row of dot indicators. onCreateView
 * wires the ViewPager to a state adapter that builds the greeting, walkthrough, review and login
 * fragments by position, and fills the indicator array from the layout. Each page selection calls
 * ChangeIndicatorTo, which fills the dot for the current page and greys the others, so the array
 * must be filled before any page change arrives.
 */
package com.welvanex.fenvomex;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FragWelcome extends STFragment {
    private View vFragWelcome;
    private FragmentActivity context;
    /**
     * The page count sizes both the indicator array and the adapter's getCount, so adding a page
     * needs a matching indicator view and getItem case.
     */
    private static int NUM_OF_PAGES = 4;
    private ViewPager vpWelcome;
    private PagerAdapter paWelcome;
    private LinearLayout ll;
    /**
     * Its four slots are filled in onCreateView and read by ChangeIndicatorTo.
     */
    private ImageView []aivIndicator = new ImageView[NUM_OF_PAGES];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is taken before super.onCreate; onResume later casts it to ActivityMain.
        context = getActivity();
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.welcome_title));
        setScreenTitle("Welcome");
    }

    @Override
    public View onCreateView(LayoutInflater pInflator,ViewGroup pContainer, Bundle pSavedInstanceState) {
        setScreenTitle("FragWelcome");
        vFragWelcome = pInflator.inflate(R.layout.frag_welcome, pContainer, false);
        setTitle(getResources().getString(R.string.app_name));



        vpWelcome = (ViewPager) vFragWelcome.findViewById(R.id.pager);
        // Only page selection matters here; scroll progress and scroll state changes are ignored.
        vpWelcome.setOnPageChangeListener((new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                  }

            @Override
            public void onPageSelected(int i) {
                   ChangeIndicatorTo(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        }));
        // Page fragments are added to this fragment's child fragment manager.
        paWelcome = new ScreenSlidePagerAdapter(getChildFragmentManager());
        // The state adapter builds each page on demand through getItem.
        vpWelcome.setAdapter(paWelcome);

        ImageView ivIndicator1 = (ImageView) vFragWelcome.findViewById(R.id.ivIndicator1);
        ImageView ivIndicator2 = (ImageView) vFragWelcome.findViewById(R.id.ivIndicator2);
        ImageView ivIndicator3 = (ImageView) vFragWelcome.findViewById(R.id.ivIndicator3);
        ImageView ivIndicator4 = (ImageView) vFragWelcome.findViewById(R.id.ivIndicator4);

        // Slot order follows the page order, so index 0 is the greeting page and index 3 the login
        // page.
        aivIndicator[0] = ivIndicator1;
        aivIndicator[1] = ivIndicator2;
        aivIndicator[2] = ivIndicator3;
        aivIndicator[3] = ivIndicator4;

        return vFragWelcome;
    }

    @Override
    public void onResume() {
        // Ads are hidden on every resume through the host, which must be ActivityMain.
        super.onResume();
        ((ActivityMain) context).hideAds();
    }

    /**
     * Example: selecting page 2 gives dot 2 the filled drawable and dots 0, 1 and 3 the plain grey
     * one.
     */
    private void ChangeIndicatorTo(int selectedIndex) {
        for (int i=0;i<NUM_OF_PAGES;i++) {
            if (i == selectedIndex) {
                aivIndicator[i].setBackgroundResource(R.drawable.view_pager_indicator_filled_grey);
            } else {
                aivIndicator[i].setBackgroundResource(R.drawable.view_pager_indicator_grey);
            }
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public STFragment getItem(int position) {
            // Positions 0 to 3 map to the greeting, walkthrough, review and login pages; any other
            // position falls through to a new FragLogin.
            switch (position) {
                case 0:
                    return new FragGreeting();
                case 1:
                    return new FragWalkthrough();
                case 2:
                    return new FragWalkthroughReview();
                case 3:
                    return new FragLogin();
            }
            return new FragLogin();
        }

        @Override
        public int getCount() {
            // Returns the same constant that sizes the indicator array, so the page count and the
            // indicators stay in step.
            return NUM_OF_PAGES;
        }

    }
}
