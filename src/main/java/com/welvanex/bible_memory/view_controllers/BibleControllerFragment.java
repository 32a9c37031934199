/*
 * Picks the first screen of the Bible tab and pushes it onto the bottom-navigation stack. With no
 * current translation id it shows the get-started screen. If the license for that id is not yet
 * accepted, it shows the license screen. Otherwise it shows the memory Bible pager. The fragment's
 * own view is only an inflated parent layout.
 */
package com.welvanex.bible_memory.view_controllers;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.Utilities;

public class BibleControllerFragment extends STFragment {


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance skips init(), so the child pushed on first creation is not pushed a
        // second time after a configuration change.
        if (savedInstanceState == null) {
            init();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fragment_bible_parent, container, false);
    }

    private void init() {
        Fragment f = null;

        if (TextUtils.isEmpty(Versification.getInstance().getCurrentBibleTranslationId())) {
            f = new BibleGetStartedFragment();
        } else if (!Utilities.GetPreferenceBoolean(Versification.getInstance().getCurrentBibleTranslationId().concat("LicenseAccepted"), false, getContext())) {
            f = new LicenseFragment();
        } else {
            f = new MemoryBiblePagerFragment();
        }

        // Runs once, when the fragment is first created without saved state.
        BottomNavigationController.getInstance().pushFragment(f);
    }


    /**
     * Has an empty body: calling it changes nothing.
     */
    public void reload() {

    }
}
