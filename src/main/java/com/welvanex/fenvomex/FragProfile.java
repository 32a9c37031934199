/*
 * Profile screen that loads the user's remote profile (forwarding address, nickname, daily and
 * weekly review flags) behind a cancellable progress dialog as soon as the view is built. The Save
 * action sends the edited values back through ScriptureBrain and stores the nickname in the local
 * iPhoneUser record. Each network task is tied to its dialog: dismissing the dialog before the
 * task finishes cancels the task, and a cancelled task pops this fragment off the
 * bottom-navigation stack. An image picker shows the chosen picture, and a logout button (hidden
 * here) confirms, logs out and restarts the app.
 */
package com.welvanex.fenvomex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.welvanex.dal.iPhoneUser;
import com.welvanex.fragment_stack.BottomNavigationController;

public class FragProfile extends STFragment {

	private Switch chkDailyReview;
	private Switch chkWeeklyReview;
	FragmentActivity context;
	private EditText txtDisplayName;
	private EditText txtEmailAddress;
	private int iActionBarDisplayOptions;
	private ImageView ivProfile;
	/**
	 * URI of the image chosen in the picker, set in onActivityResult and shown in ivProfile.
	 */
	private Uri pickedImageUri;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.frag_profile, container, false);

		setTitle(getString(R.string.profile));

		txtEmailAddress = (EditText) rootView.findViewById(R.id.txtEmailAddress);
		txtDisplayName = (EditText) rootView.findViewById(R.id.txtDisplayName);
		chkDailyReview = (Switch) rootView.findViewById(R.id.chkDailyReview);
		chkWeeklyReview = (Switch) rootView.findViewById(R.id.chkWeeklyReview);

		ivProfile = (ImageView) rootView.findViewById(R.id.ivProfile);
		Button mBtEvent = (Button) rootView.findViewById(R.id.btnChangeImage);
		mBtEvent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent imagePickerIntent = new Intent(Intent.ACTION_PICK);

				imagePickerIntent.setType("image/*");
				startActivityForResult(imagePickerIntent, 101);
			}
		});

		// Build and show our dialog, and then bring in the profile from the
		// webserver
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogTheme);

		builder.setTitle(R.string.profile_loading);

		builder.setCancelable(true);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		// The shown dialog is kept so the load task can dismiss it and a dismiss listener can be
		// attached after the task starts.
		final AlertDialog dSync = builder.show();

		// Make the call
		final AsyncTask<Void, Integer, Recordset> tskProfile = new AsyncTask<Void, Integer, Recordset>() {
			@Override
			protected Recordset doInBackground(final Void... params) {
				// Perform network call and fetch the data
				return ScriptureBrain.getInstance(getActivity()).getWebUserProfile(this);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// Reached when the dismiss listener cancels the load, so backing out of the
				// loading dialog also leaves the profile screen.
				BottomNavigationController.getInstance().popFragment();
			}

			@Override
			protected void onPostExecute(final Recordset result) {
				super.onPostExecute(result);
				// A null result or zero records counts as no connection, and the screen is closed
				// through a non-cancellable alert whose OK button pops the fragment.
				if ((result == null) || (result.recordCount.intValue() == 0)) {
					dSync.dismiss();
					new AlertStacked(context).setCancelable(false).setTitle(R.string.profile_no_internet_title).setMessage(R.string.profile_no_internet_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							BottomNavigationController.getInstance().popFragment();
						}
					}).show();
				} else {
					// Preload the data
					txtEmailAddress.setText(result.getRow(0).getData("forwardingaddress"));
					txtDisplayName.setText(result.getRow(0).getData("nickname"));
					chkDailyReview.setChecked(result.getRow(0).getData("dailyreview").equals("yes"));
					chkWeeklyReview.setChecked(result.getRow(0).getData("weeklyreview").equals("yes"));
					dSync.dismiss();
				}
			}
		}.execute();

		// Add listener so we can catch cancels
		dSync.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				// Any dismissal (Cancel button, back key or outside touch, since the dialog is
				// cancelable) cancels a load that hasn't finished.
				if (tskProfile.getStatus() != AsyncTask.Status.FINISHED) {
					tskProfile.cancel(true);
				}
			}
		});

		// Logout button, hidden by default
		final Button btnLogout = (Button) rootView.findViewById(R.id.cmdLogout);
		btnLogout.setVisibility(View.GONE);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogTheme);

				builder.setTitle(R.string.profile_logout);
				builder.setMessage(R.string.profile_logout_msg);

				builder.setCancelable(true);
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Do nothing
					}// onClick
				});// setNegativeButton

				// Logout runs before the restart, so the app comes back up without the session.
				builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {

						// Perform logout
						ScriptureBrain.getInstance(getActivity()).Logout();

						// Reboot
						Utilities.restart(context);
					}// onClick
				});// setPositiveButton

				// Show
				builder.show();

			}// onClick
		});// btnLogout

		return rootView;
	}// onCreateView

	/**
	 * Runs from the Save action view; it shows a saving dialog and saves in the background with
	 * the same dismiss-to-cancel pairing as the load.
	 */
	public void saveChanges() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogTheme);

		Utilities.HideKeyboard(context);

		builder.setTitle(R.string.profile_saving);

		builder.setCancelable(true);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		final AlertDialog dSync = builder.show();
		// Field values are read on the UI thread into finals before the task starts, so the
		// background work uses this snapshot and never touches the views.
		final String email = txtEmailAddress.getText().toString();
		final String displayName = txtDisplayName.getText().toString();
		final Boolean weeklyReview = chkWeeklyReview.isChecked();
		final Boolean dailyReview = chkDailyReview.isChecked();

		// Make the call
		final AsyncTask<Void, Integer, Boolean> tskSave = new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(final Void... params) {
				// Perform network call and save the data
				ScriptureBrain.getInstance(getActivity()).saveWebUserProfile(email, displayName, weeklyReview, dailyReview);

				// Save the changes into our iPhoneUser
				iPhoneUser iu = new iPhoneUser(context, ScriptureBrain.getInstance(context).sUserName);
				// Only the nickname is copied to the local user record; email and review flags go
				// only to the web profile.
				iu.NickName = displayName;
				iu.save();

				// Done, return
				dSync.dismiss();
				return true;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// A save cancelled through its dialog also closes the screen.
				BottomNavigationController.getInstance().popFragment();
			}// onCancelled
		}.execute();
		// Add listener so we can catch cancels
		dSync.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				if (tskSave.getStatus() != AsyncTask.Status.FINISHED) {
					tskSave.cancel(true);
				}
			}
		});

	}// saveChanges

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

		// Draw the default menu first
		super.onCreateOptionsMenu(menu, inflater);

		// Save
		MenuItem item = menu.add(0, 11, 0, R.string.save);
		// The save item uses a custom action view, whose clicks don't reach onOptionsItemSelected,
		// so the TextView's own listener calls saveChanges.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setActionView(R.layout.menu_item);
		TextView tv = (TextView) item.getActionView();
		tv.setText(item.getTitle());
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveChanges();
			}
		});
	}// onCreateOptionsMenu

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Ignores other request codes and cancelled picks, and shows the returned URI directly.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {

			pickedImageUri = data.getData();
			ivProfile.setImageURI(pickedImageUri);
		}
	}// onActivityResult

	/**
	 * Decodes twice: first with inJustDecodeBounds to read only the dimensions, then for real with
	 * the sample size those dimensions give.
	 */
	private Bitmap decodeSampledBitmapFromDescriptor(final AssetFileDescriptor fileDescriptor, final int reqWidth, final int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
	}// decodeSampledBitmapFromDescriptor

	private int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Starts at 4 and doubles while both half-dimensions divided by it stay at least the
		// requested size. For example, 8000x6000 with a request of 500x500 gives halves 4000 and
		// 3000: 1000 and 750 pass at 4, giving 8; at 8, 375 fails, so 8 is returned. An image
		// already within the request returns 4.
		int inSampleSize = 4;

		if ((height > reqHeight) || (width > reqWidth)) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while (((halfHeight / inSampleSize) >= reqHeight) && ((halfWidth / inSampleSize) >= reqWidth)) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}// calculateInSampleSize
} // Fragment
