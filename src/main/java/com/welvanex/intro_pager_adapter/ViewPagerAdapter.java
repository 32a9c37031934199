/*
 * Base PagerAdapter that uses each page's View as its key object. Subclasses supply views through
 * getItem, which this class adds to and removes from the container.
 */
package com.welvanex.intro_pager_adapter;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewPagerAdapter extends PagerAdapter {

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        // A new view is built on each call, so pages are recreated rather than reused.
        View view = getItem(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {

        // Identity comparison works because instantiateItem returned the view itself as the key.
        return (view == object);
    }

    public abstract View getItem(int position);
}
