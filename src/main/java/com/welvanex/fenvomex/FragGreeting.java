/*
 * Shows the frag_greeting layout. onCreate sets the greeting title and screen title "Greeting",
 * but onCreateView runs later and replaces them with the app name and "FragGreeting", so the later
 * values win.
 */
package com.welvanex.fenvomex;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragGreeting extends STFragment {
    private FragmentActivity context;
    private View vFragWelcomeHello;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        setTitle(getResources().getString(R.string.greeting_title));
        setScreenTitle("Greeting");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setScreenTitle("FragGreeting");
        vFragWelcomeHello = inflater.inflate(R.layout.frag_greeting, container, false);

        setTitle(getResources().getString(R.string.app_name));

        return vFragWelcomeHello;
    }
}
