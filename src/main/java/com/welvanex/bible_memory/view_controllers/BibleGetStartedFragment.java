/*
 * Shows the get-started screen for a user with no Bible translation chosen. Tapping its button
 * pushes a BibleListFragment onto the bottom-navigation stack.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.R;

public class BibleGetStartedFragment extends Fragment implements View.OnClickListener {


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return init(inflater.inflate(R.layout.fragment_bible_get_started, container, false));
    }

    /**
     * Binds this fragment as the click listener of btn_get_started and returns the same view, so
     * onCreateView can inflate and wire the view in one expression.
     */
    private View init(View view) {
        Button btnContinue = view.findViewById(R.id.btn_get_started);
        btnContinue.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onClick(View v) {
        // Pushes rather than replaces, so this screen stays on the stack below the list.
        BottomNavigationController.getInstance().pushFragment(BibleListFragment.newInstance(false, false));

    }
}
