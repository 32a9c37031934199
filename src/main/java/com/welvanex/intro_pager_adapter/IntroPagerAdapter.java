package com.welvanex.intro_pager_adapter;

import android.content.Context;
import android.view.View;

/**
 * Class for pager item adapter
 */
public class IntroPagerAdapter extends ViewPagerAdapter {

    private final Context mContext;
    private IntroModel[] mIntroModels;

    /**
     * Constructor
     *
     * @param c context
     */
    public IntroPagerAdapter(Context c) {

        mContext = c;
    }

    @Override
    public View getItem(int position) {

        // Builds a new view on every call. setIntroModels must run first, though with no models
        // getCount is 0 and this is never called.
        return new ItemIntroView(mContext, mIntroModels[position]);
    }

    @Override
    public int getCount() {

        return mIntroModels == null ? 0 : mIntroModels.length;
    }

    @Override
    public int getItemPosition(Object object) {

        // Pages are rebuilt from the current models after each data change.
        return POSITION_NONE;
    }

    /**
     * Public method, used to pass intro models to the adapter
     * It's call triggers adapter notification
     *
     * @param models intro item array
     */
    public void setIntroModels(IntroModel[] models) {

        mIntroModels = models;
        // Tells the pager to refresh its page count and dots.
        notifyDataSetChanged();
    }
}
