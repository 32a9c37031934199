/*
 * Runs the registration screen: the user enters a display name, email and password, and the
 * register button sends them as a GET request to the remote registration endpoint on a background
 * AsyncTask. A 36-character reply is stored as the user's id through registerUser, and then a
 * second task syncs the database while a cancelable dialog is shown. Whether the sync finishes or
 * is cancelled, the code broadcasts msg_UserLogin, clears the back stack, shows FragMainMenu in
 * frameRight and sets the action bar to standard navigation. In tab navigation mode, a skip link
 * creates a local user and reaches the main menu without registering. The dlgSync field is shared
 * by the sync callbacks, the Cancel button and onPause.
 */
package com.welvanex.fenvomex;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FragRegister extends Fragment {
	/**
	 * Set in onCreate and used by every listener below, including the cast to ActivityMain, so the
	 * host must be an ActivityMain.
	 */
	private FragmentActivity context;
	/**
	 * Assigned only after a successful registration and reset to null in onPause, so every reader
	 * checks it for null first.
	 */
	private AlertDialog dlgSync = null;
	
	private TextView txtDisplayName, txtPassword, txtEmail, txtError;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here because onCreate runs before onCreateView, which needs the activity.
		context = this.getActivity();
	}
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	             Bundle savedInstanceState) {
		
		final View v = inflater.inflate(R.layout.frag_register, container, false);
		
		final ScrollView svRegister= (ScrollView)v.findViewById(R.id.scrollView);
		
		txtEmail = (TextView)v.findViewById(R.id.txtEmail);
		txtPassword = (TextView)v.findViewById(R.id.txtPassword);
		txtDisplayName = (TextView)v.findViewById(R.id.txtDisplayName);
		
		// The fields are emptied each time the view is built, so a recreated view never shows
		// earlier input.
		txtDisplayName.setText("");
		txtPassword.setText("");
		txtEmail.setText("");
		
		
		// While the display name field has focus, the form scrolls 100 pixels down to keep the
		// field above the keyboard; when focus leaves, it scrolls back to the top.
		txtDisplayName.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	if (hasFocus)
            	{
            	     // make smooth scroll to bottom for bottom edit text
                    svRegister.smoothScrollTo(0, 100);
            	}
            	else
            	{
            		svRegister.smoothScrollTo(0, 0);
            	}
            }
        });
		
		txtError = (TextView)v.findViewById(R.id.txtError);
		
		((LinearLayout)v.findViewById(R.id.llContainer)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the container background outside the inputs dismisses the soft keyboard.
				Utilities.HideKeyboard(context);		
			}
			
		});
		
		((ActivityMain)context).hideAds();

		// The skip link is shown only in tab navigation mode and is hidden in any other mode; when
		// there is no action bar, neither branch runs and the link stays visible with no click
		// handler.
		TextView tvSkip = (TextView)v.findViewById(R.id.tvSkipThis);
		if (context.getActionBar() != null) {
			if (context.getActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
				
				tvSkip.setPaintFlags(tvSkip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

				tvSkip.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The skip path creates a local user with no server call and then repeats
						// the post-sync steps, without any dialog or orientation unlock.
						ScriptureBrain.getInstance(context).createIPhoneUser();
						
						Utilities.startSyncService(context);
						
						FrameLayout frameLeftTablet = (FrameLayout)context.findViewById(R.id.frameLeft);
	            		if (frameLeftTablet != null) {
	            			// The left pane exists only in layouts that define frameLeft, and it
	            			// is made visible only in landscape.
	            			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	            				frameLeftTablet.setVisibility(View.VISIBLE);
	            			}
	            		}
	            		// Other screens listening locally for msg_UserLogin learn that a user is
	            		// now set.
	            		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_UserLogin"));
	            		
	            		Utilities.clearBackStackImmediate(context.getSupportFragmentManager());
	            		
	    				Utilities.transact(context,new FragMainMenu(),"FragMainMenu",true,false);

	    				context.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					}

				});
			}
			else {
				tvSkip.setVisibility(View.GONE);
			}
		}
		
		Button btnRegister = (Button)v.findViewById(R.id.btnRegister);
		
		btnRegister.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The email is lowercased and trimmed before it is sent and stored; the password
				// is taken exactly as typed.
				final String sEmail = txtEmail.getText().toString().toLowerCase().trim();
				final String sPassword = txtPassword.getText().toString();
				
				// A blank or whitespace-only name is replaced with the register_anonymous string,
				// which is written back into the field so the next line reads it.
				if (txtDisplayName.getText().toString().trim().equals("")){
					txtDisplayName.setText(getResources().getString(R.string.register_anonymous));
				}
				
				final String sDisplayName = txtDisplayName.getText().toString().trim();
				
				// Orientation stays locked until a result arrives; the two error branches unlock
				// it at once, while the success branch unlocks only in the sync task's
				// onPostExecute or onCancelled.
				Utilities.LockOrientation(context);
				AlertStacked adSaving = null;
				
				adSaving = new AlertStacked(context)
										.setTitle(getResources().getString(R.string.register_registering))
										.setMessage("");
				
				// This progress dialog is dismissed first in onPostExecute, before the result is
				// examined.
				final Dialog dlgRegister = adSaving.show();

				AsyncTask<String, Integer, String> atskRegister = new AsyncTask<String, Integer, String>(){
					@Override
					protected String doInBackground(String... params) {
						String url = params[0];
						// This sentinel is returned only when an IOException occurs, and
						// onPostExecute compares against it to choose the internet-error alert.
						String response = "ERROR!";
						
						try 
					    {
					         URL u = new URL(url);
					         InputStream is = u.openStream();
					         // The whole response body comes back as text, so a server error
					         // message also reaches onPostExecute and falls into the final branch.
					         return Utilities.convertStreamToString(is);
					    } 
					    catch(IOException ex) 
					    {
					        ex.printStackTrace();
					    }
						
						return response;
					}
					
					@Override
					protected void onPostExecute(String result) {
						dlgRegister.dismiss();
						
						// A 36-character result is taken as an id, as in a GUID written 8-4-4-4-12
						// with hyphens (32 hex digits plus 4 hyphens); "ERROR!" is 6 characters,
						// so it falls through to the next test.
						if (result.length() == 36){
							//valid guid (result is guid if successful)
							//write user info to db
							ScriptureBrain.getInstance(context).registerUser(sEmail,sDisplayName,result);
							
							final AsyncTask<String, Integer, Boolean> atskSync =(AsyncTask<String, Integer, Boolean>) new AsyncTask<String, Integer, Boolean>(){
								@Override
								protected Boolean doInBackground(String... params) {
									// The running task passes itself to syncDB, and the returned
									// Boolean goes to onPostExecute.
									return ScriptureBrain.getInstance(context).syncDB(context,this);
								}
								
								@Override
								protected void onPostExecute(Boolean result) {
									Utilities.UnlockOrientation(context);
									
									FrameLayout frameLeftTablet = (FrameLayout)context.findViewById(R.id.frameLeft);
		            				if (frameLeftTablet != null) {
		            					if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		            						frameLeftTablet.setVisibility(View.VISIBLE);
		            					}
		            				}
		            				
		            				// closed the alert dialog if it was open
		            				if (dlgSync != null){
		            					dlgSync.dismiss();
		            				}

		            				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_UserLogin"));

		            				Utilities.clearBackStackImmediate(context.getSupportFragmentManager());
		
									context.getSupportFragmentManager().beginTransaction()
		            				.setCustomAnimations( R.anim.slide_in_right,
    	                                  R.anim.slide_out_left,
    	                                  R.anim.slide_in_left,
    	                                  R.anim.slide_out_right)
		            				.replace(R.id.frameRight, new FragMainMenu(), "FragMainMenu" )
		            				.commit();
		            				
		            				context.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
								}
								
								@Override
								protected void onCancelled() {
									// cancel(true) from the Cancel button leads here instead of to
									// onPostExecute, and the user still reaches the main menu;
									// unlike onPostExecute, the left pane is shown whatever the
									// orientation.
									super.onCancelled();
									
									Utilities.UnlockOrientation(context);
									
									// show left menu regardless
		            				FrameLayout frameLeftTablet = (FrameLayout)context.findViewById(R.id.frameLeft);
		            				if (frameLeftTablet != null) {
		            					frameLeftTablet.setVisibility(View.VISIBLE);
		            				}
		            				
		            				// closed the sync alert dialog if it was open
		            				if (dlgSync != null && dlgSync.isShowing()){
		            					dlgSync.dismiss();
		            				}

		            				// broadcast user login regardless
		            				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_UserLogin"));

		            				// clear back stack
		            				Utilities.clearBackStackImmediate(context.getSupportFragmentManager());

		            				// load main menu
		            				context.getSupportFragmentManager().beginTransaction()
		            				.setCustomAnimations( R.anim.slide_in_right,
    	                                  R.anim.slide_out_left,
    	                                  R.anim.slide_in_left,
    	                                  R.anim.slide_out_right)
		            				.replace(R.id.frameRight, new FragMainMenu(), "FragMainMenu" )
		            				.commit();
		            				
		            				context.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
								}
							};
							
							// sync the database, then load the main menu
                            atskSync.execute(sEmail);

                            // show a syncing dialog that lets the user cancel the sync
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(getResources().getString(R.string.register_syncing_title));
                            builder.setMessage(getResources().getString(R.string.register_syncing_msg));
                            // cancel(true) also interrupts the thread running doInBackground, and
                            // the callback that follows is onCancelled.
                            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // cancel the sync
                                    atskSync.cancel(true);

                                }
                            });

                            // Kept in the field so the sync callbacks and onPause can dismiss it.
                            dlgSync=builder.create();
                            dlgSync.show();
						}
						else if (result.equals("ERROR!")){
							// An IOException while fetching the URL ends here with an
							// internet-connection alert.
							Utilities.UnlockOrientation(context);
							new AlertStacked(context)
								.setTitle(getResources().getString(R.string.register_internet_title))
								.setMessage(getResources().getString(R.string.register_internet_msg))
								.setPositiveButton(getResources().getString(R.string.ok), null)
								.show();
						}
						else
						{
							Utilities.UnlockOrientation(context);
							// Any other server reply, together with the email, is turned into the
							// shown message by getRegistrationFriendlyError.
							new AlertStacked(context)
							.setTitle(getResources().getString(R.string.register_error))
							.setMessage(ScriptureBrain.getInstance(context).getRegistrationFriendlyError(result,sEmail))
							.setPositiveButton(getResources().getString(R.string.ok),null)
							.show();
							
							if (context != null ){
								View view = context.findViewById(R.id.scrollView);
								if (view != null ){
									// Scrolls the form back to the top so the fields are visible
									// again after the error.
									view.scrollTo(0,0);
								}
							}
						}
					}
				};
				
				// Email, password and nickname are passed through Uri.encode, while the device id
				// and version go in as returned; platform is "kindle" on a Kindle Fire and
				// "android" otherwise.
				String sBaseURL = String.format("%s/ScriptureRegistration.axd?email=%s&password=%s&nickname=%s&deviceid=%s&platform=%s&version=%s",
						Utilities.getRemoteHost(context),
						Uri.encode(sEmail),
						Uri.encode(sPassword),
						Uri.encode(sDisplayName),
						Utilities.getAppId(context),
						Utilities.IsKindleFire() ? "kindle" : "android",
						Utilities.getAppVersion(context));
				
				// The URL becomes params[0] in doInBackground.
				atskRegister.execute(sBaseURL);
			}
			
		});
		 
	    return v;
	 }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		// dismiss the sync dialog if it's showing
		if (dlgSync != null && dlgSync.isShowing()){
			// The dialog is dismissed on pause and the field is nulled, so later sync callbacks
			// skip their dismiss; nothing shows the dialog again on resume.
			dlgSync.dismiss();
		}
		
		// set back var to null
		dlgSync = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Utilities.isTablet(context);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// The keyboard is hidden when the fragment stops, so it does not stay open over the next
		// screen.
		Utilities.HideKeyboard(getActivity());
	}
}
