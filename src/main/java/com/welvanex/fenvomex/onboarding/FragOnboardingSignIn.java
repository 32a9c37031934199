package com.welvanex.fenvomex.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welvanex.fenvomex.FragLogin;
import com.welvanex.fenvomex.OnboardingState;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.Utilities;

/**
 * Sign in/sign up screen for onboarding users
 * Allows users to create an account or continue without login
 */
public class FragOnboardingSignIn extends STFragment {
    
    /**
     * This screen extends STFragment, not BaseOnboardingFragment, so it logs no screen events and
     * never updates the stored onboarding step.
     */
    private static final String TAG = "FragOnboardingSignIn";
    
    // UI Components
    private Button btnSignUp;
    private Button btnSignIn;
    private TextView btnContinueWithoutSignup;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_onboarding_signin, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The views must be looked up before listeners are attached; a missing id in the layout
        // gives a NullPointerException in setupClickListeners.
        initializeViews(view);
        setupClickListeners();
    }
    
    private void initializeViews(View view) {
        btnSignUp = view.findViewById(R.id.btn_sign_up);
        btnSignIn = view.findViewById(R.id.btn_sign_in);
        btnContinueWithoutSignup = view.findViewById(R.id.btn_continue_without_signup);
    }
    
    private void setupClickListeners() {
        // Sign up button - navigate to login
        btnSignUp.setOnClickListener(v -> navigateToLogin());
        
        // Sign in button - navigate to login
        btnSignIn.setOnClickListener(v -> navigateToLogin());
        
        // Continue without signup button - complete onboarding
        btnContinueWithoutSignup.setOnClickListener(v -> continueWithoutSignup());
    }
    
    /**
     * Navigate to login/signup screen
     */
    private void navigateToLogin() {
        // Unlike BaseOnboardingFragment.navigateToLogin, this does not record LOGIN as the current
        // step.
        Utilities.transact(new FragLogin());
    }
    
    /**
     * Continue without signing up - complete onboarding
     */
    private void continueWithoutSignup() {
        // Mark onboarding as complete
        OnboardingState.finish(requireActivity());
    }
    
    public static FragOnboardingSignIn newInstance() {
        return new FragOnboardingSignIn();
    }
}
