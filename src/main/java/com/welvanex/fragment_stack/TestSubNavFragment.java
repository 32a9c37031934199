/*
 * Empty fragment that only passes onResume to the superclass.
 */
package com.welvanex.fragment_stack;

import androidx.fragment.app.Fragment;

public class TestSubNavFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
    }
}
