/*
 * Shows a screen with the SDK login button, which asks for the publish_actions permission, and
 * routes the login activity's result back through a CallbackManager. The manager is created in
 * onCreate, so it exists before onCreateView registers the button's callback with it and before
 * onActivityResult forwards results to it.
 */
package com.welvanex.fenvomex;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;
import java.util.List;

public class FragFacebook extends STFragment {
    public CallbackManager callbackManager;
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    public FragmentActivity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.facebook_title));
        setScreenTitle("Facebook Login");

        // Callback manager that receives the login result
        callbackManager = CallbackManager.Factory.create();

    }

    @Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding here is how the SDK learns the login outcome; without it the registered
        // callback is never called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        final View myFragmentView = inflater.inflate(R.layout.frag_facebook, container, false);

        // Login button
        final LoginButton facebookLoginButton = (LoginButton) myFragmentView.findViewById(R.id.fbLogin);
        facebookLoginButton.setPublishPermissions(PERMISSIONS);
        // Makes the button start login from this fragment, so the result arrives in this
        // fragment's onActivityResult.
        facebookLoginButton.setFragment(this);
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException e) {

                    }
        });

        return myFragmentView;
    }
}
