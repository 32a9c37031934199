package com.welvanex.fenvomex;

import androidx.fragment.app.ListFragment;

/**
 * The list-screen counterpart of STFragment: it keeps the screen title and shows it in the
 * toolbar on resume. The host must be an ActivityMain.
 */
public class STListFragment extends ListFragment implements ISTFragment {

    private String mTitle;
    private CharSequence mPreviousBarTitle;
    private boolean bSetTitleImmediate;

    public void setTitle (String title)
    {
        mTitle = title;
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        ((ActivityMain)getActivity()).setToolbarTitle(this.mTitle);
    }

    public CharSequence getBarTitle() { return mTitle; }

    public void setBarTitle(CharSequence title) { mTitle = title == null ? null : title.toString(); }

    public CharSequence getScreenTitle() { return mTitle; }

    public void setScreenTitle(CharSequence title) { setBarTitle(title); }

    public CharSequence getPreviousBarTitle() { return mPreviousBarTitle; }

    public void setPreviousBarTitle(CharSequence title) { mPreviousBarTitle = title; }

    public boolean getbSetTitleImmediate() { return bSetTitleImmediate; }

    public void setbSetTitleImmediate(boolean bSetTitleImmediate) { this.bSetTitleImmediate = bSetTitleImmediate; }
}
