/*
 * Interface for fragments whose bar title, previous bar title and screen title can be read and
 * set, along with a flag for setting the title immediately.
 */
package com.welvanex.fenvomex;

import androidx.fragment.app.FragmentActivity;

public interface ISTFragment {
    FragmentActivity getActivity();
    CharSequence getBarTitle();
    CharSequence getPreviousBarTitle();
    CharSequence getScreenTitle();
    void setScreenTitle(CharSequence title);
    boolean getbSetTitleImmediate();
    void setbSetTitleImmediate(boolean bSetTitleImmediate);
    void setBarTitle (CharSequence title);
    void setPreviousBarTitle (CharSequence title);
}
