/*
 * Inflates the bottom_sheet layout and returns it unchanged; the fragment attaches no listeners
 * and holds no data.
 */
package com.welvanex.bible_memory.view_controllers;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvanex.fenvomex.R;

public class BottomSheetFragment extends Fragment {


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return init(inflater.inflate(R.layout.bottom_sheet, container, false));
    }

    /**
     * Adds nothing to the inflated view.
     */
    private View init(View view) {

        return view;
    }

}
