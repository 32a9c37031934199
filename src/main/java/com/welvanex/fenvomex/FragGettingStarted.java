/*
 * Presents the first screen for a user who is not signed in, with login, register and continue
 * choices. Login and register both open FragLogin, differing only in the transaction tag. Continue
 * asks for confirmation, then creates a user through ScriptureBrain.createIPhoneUser, starts the
 * sync service, broadcasts msg_UserLogin, clears the back stack and shows the main menu, in that
 * order.
 */
package com.welvanex.fenvomex;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public class FragGettingStarted extends STFragment {
    private FragmentActivity context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View v = inflater.inflate(R.layout.frag_getting_started, container, false);

        setScreenTitle("FragGettingStarted");
        ((ActivityMain)context).hideAds();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnLogin = (Button)view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragLogin frag = new FragLogin();
                Utilities.transact(context, frag, "FragLogin");
            }
        });

        Button btnRegister = (Button)view.findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragLogin frag = new FragLogin();
                // Same FragLogin class as the login button; only the tag passed to transact is
                // "FragRegister".
                Utilities.transact(context, frag, "FragRegister");
            }
        });

        Button btnContinue = (Button)view.findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ask for confirmation before continuing
                AlertStacked alertBuilder = new AlertStacked(context);
                // Cancel passes a null listener, so it only closes the dialog; all the account
                // setup runs in the OK handler.
                alertBuilder.setTitle(getResources().getString(R.string.getstarted_warning))
                        .setMessage(getResources().getString(R.string.getstarted_warning_msg))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Create iPhone user
                                ScriptureBrain.getInstance(context).createIPhoneUser();

                                // Start the sync service
                                Utilities.startSyncService(context);

                                // Make the frameLeft visible if it hasn't been already
                                FrameLayout frameLeft = (FrameLayout)context.findViewById(R.id.frameLeft);
                                // The left frame is shown only when the layout has one and the
                                // device is in landscape; in portrait its visibility is left as it
                                // was.
                                if (frameLeft != null)
                                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        frameLeft.setVisibility(View.VISIBLE);
                                    }

                                // Notify activities that we're logged in now
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_UserLogin"));

                                // Remove all other fragments currently on the stack
                                Utilities.clearBackStackImmediate(context.getSupportFragmentManager());

                                // Show the main menu
                                FragMainMenu frag = new FragMainMenu();
                                // The back stack is cleared before the main menu is pushed, so the
                                // getting-started screens are not left beneath it.
                                Utilities.transact(context, frag, "FragMainMenu", true, false);
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
            }
        });
    }
}
