/*
 * Shows the app logo with sign-up, sign-in and "later" choices. Sign-up and sign-in both push
 * FragLogin onto the BottomNavigationController stack, and "later" hands off to
 * OnboardingState.finish. The static SignUpInRestart restarts the app and, for users without a web
 * account, brings this screen back afterwards.
 */
package com.welvanex.fenvomex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.welvanex.fragment_stack.BottomNavigationController;

/**
 * Offers sign up, sign in and "later" options and displays the bible_memory logo.
 */
public class FragSignUpInLater extends STFragment implements View.OnClickListener {

    /**
     * Both branches call Utilities.restart. Only non-web users also have the current fragment
     * replaced with this screen.
     */
    public static void SignUpInRestart(final FragmentActivity activity) {

        ScriptureBrain brain = ScriptureBrain.getInstance(activity);
        if (!brain.isWebUser()) {

            Utilities.restart(activity);

            // The replacement is posted to the main looper 500 ms after restart returns, so it
            // runs on a later turn of the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BottomNavigationController.getInstance().replaceFragment(new FragSignUpInLater());
                }
            }, 500);
        } else {
            Utilities.restart(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_up_in_later, container, false);
        // The white background is set here in code, on top of whatever background the layout
        // supplies.
        view.setBackgroundResource(R.color.white);
        view.findViewById(R.id.txtSignUp).setOnClickListener(this);
        view.findViewById(R.id.txtSignIn).setOnClickListener(this);
        view.findViewById(R.id.txtSignUpLater).setOnClickListener(this);

        ImageView imgView = view.findViewById(R.id.imgLogo);
        imgView.setImageResource(R.drawable.bible_memory_logo);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Sign-in and sign-up share one case, since FragLogin serves both.
        switch (v.getId()) {
            case R.id.txtSignIn:
            case R.id.txtSignUp:
                BottomNavigationController.getInstance().pushFragment(new FragLogin());
                break;

            case R.id.txtSignUpLater:
                OnboardingState.finish(requireActivity());
                break;
        }
    }

}
