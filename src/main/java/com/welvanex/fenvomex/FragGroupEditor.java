/*
 * Lets the user create or edit a group's name, description, private flag and image. When an access
 * code arrives in the arguments, the fields are filled from Utilities.getGroupAsync. Otherwise a
 * default logo is scaled to about 180 by 200 and shown. An image picked from the gallery comes
 * back through onActivityResult and is decoded at a reduced size. Save checks the text fields,
 * compresses whatever the image view shows to PNG and sends it with saveGroupAsync. On success it
 * resyncs ScriptureBrain, broadcasts msg_GroupEdited and pops the screen. Delete takes the same
 * sync-and-broadcast path but clears the whole navigation stack. Each network call is wrapped in
 * msg_ShowLoadingPopup and msg_HideLoadingPopup broadcasts.
 */
package com.welvanex.fenvomex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.fragment_stack.BottomNavigationController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FragGroupEditor extends STFragment {

    private EditText txtGroupName, txtGroupDescription;
    private ImageView ivGroupImage;
    private CheckBox chkPrivate;
    private Button btnChangeImage, btnSave, btnCancel, btnDelete;
    private Context context;
    /**
     * Access code of the group being edited, read from the "AccessCode" argument. Null or empty
     * means a new group, and that decides whether data is loaded, what Delete does and that an
     * empty code is sent on save.
     */
    private String sAccessCode;
    /**
     * Request code for the image picker; onActivityResult matches on the literal 101, so the two
     * values must stay equal.
     */
    private int REQUEST_CODE = 101;
    private int iItemId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the title is left unset and sAccessCode stays null, so the screen
        // behaves as a creator.
        Bundle args = getArguments();
        if(args != null) {
            sAccessCode = getArguments().getString("AccessCode");
            // isNewGroup only chooses the title; loading versus the default image is decided by
            // sAccessCode in onCreateView.
            boolean isNewGroup = args.getBoolean("isNewGroup", false);
            if (isNewGroup){
                setTitle(getString(R.string.group_creator_title));
            }
            else {
                setTitle(getString(R.string.group_editor_title));
            }
        }
        // Without this onCreateOptionsMenu is never called, so miSave, which saveGroup enables and
        // disables, would not be set.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflate, final ViewGroup parent, Bundle savedState){
        // Captured here and used by every later listener and callback in this class.
        context = getActivity();
        View view = inflate.inflate(R.layout.frag_group_editor, parent, false);
        txtGroupName = view.findViewById(R.id.txtGroupName);
        txtGroupDescription = view.findViewById(R.id.txtGroupDescription);
        ivGroupImage = view.findViewById(R.id.ivGroupImage);
        chkPrivate = view.findViewById(R.id.chkPrivate);
        btnChangeImage = view.findViewById(R.id.btnChangeImage);
        btnDelete = view.findViewById(R.id.btnDelete);
        btnSave = view.findViewById(R.id.btnSave);
        btnCancel = view.findViewById(R.id.btnCancel);

        if(sAccessCode != null && !sAccessCode.isEmpty()){
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
            Utilities.getGroupAsync(context, sAccessCode, Utilities.getUserName(context), new Utilities.IGroupInfo() {
                @Override
                public void onLoadComplete(boolean gotData, String groupName, String groupDesc, String imageId, boolean isPublic, boolean editable, boolean isOwner) {
                    txtGroupName.setText(groupName);
                    txtGroupDescription.setText(groupDesc);
                    // The checkbox means private, so its state is the inverse of isPublic.
                    chkPrivate.setChecked(!isPublic);

                    // The group image is read from the app files directory as imageId + ".jpg".
                    Bitmap btp = Utilities.loadBitmapFromFilesDirectory(context, imageId + ".jpg");
                    ivGroupImage.setImageBitmap(btp);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                }
            });
        }
        else {
            // The side that exceeds its limit (180 wide, 200 high) by more is pinned to that limit
            // and the other side scales in proportion. For example, 200x400 gives differences 20
            // and 200, so the result is 180 wide by 360 high. A small 90x100 image gives -90 and
            // -100 and is enlarged to 180x200.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.group_logo);
            float height = bmp.getHeight();
            float width = bmp.getWidth();
            float heightMinusMax = height - 200;
            float widthMinusMax = width - 180;

            Bitmap bmpScaled = null;
            if (heightMinusMax > widthMinusMax) {
                bmpScaled = Bitmap.createScaledBitmap(bmp, 180, (int) (height * (180f / width)), true);
            } else {
                bmpScaled = Bitmap.createScaledBitmap(bmp, (int) (width * (200f / height)), 200, true);
            }

            ivGroupImage.setImageBitmap(bmpScaled);
        }

        btnChangeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                // The picked image returns to onActivityResult under REQUEST_CODE.
                startActivityForResult(photoPickerIntent, REQUEST_CODE);

            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so repeated taps cannot open several dialogs. Cancel or a
                // failed delete enables it again.
                btnDelete.setEnabled(false);
                // Only a group that already has an access code can be deleted; for a new group the
                // button just leaves the screen.
                if(sAccessCode != null && !sAccessCode.isEmpty()) {
                    new AlertStacked(context)
                            .setTitle(R.string.group_editor_delete)
                            .setMessage(R.string.group_editor_delete_msg)
                            .setPositiveButton(R.string.group_editor_delete_btn, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
                                    Utilities.deleteGroupAsync(context, sAccessCode, Utilities.getUserName(context), new Utilities.ISendCompleteStatus() {
                                        @Override
                                        public void onComplete(boolean isSuccessful) {
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                            if(isSuccessful) {
                                                // The local database is resynced before
                                                // msg_GroupEdited is sent, so listeners reload after
                                                // the sync. The whole navigation stack is then
                                                // cleared rather than one level popped.
                                                ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_GroupEdited"));
                                                        BottomNavigationController.getInstance().clearStack();
                                                    }
                                                });
                                            }
                                            else {
                                                // Any failure is reported as a connection problem,
                                                // and the button is enabled again so the user can
                                                // retry.
                                                Utilities.messageBox(context, getString(R.string.group_editor_no_internet), getString(R.string.group_editor_no_internet_msg));
                                                btnDelete.setEnabled(true);
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    btnDelete.setEnabled(true);
                                }
                            })
                            .show();
                }
                else {
                    BottomNavigationController.getInstance().popFragment();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BottomNavigationController.getInstance().popFragment();

            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as the Save action in the options menu.
                saveGroup();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Only the image picker's code is handled; other request codes fall through unchanged.
        switch (requestCode) {
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = imageReturnedIntent.getData();
                    // The full image is shown from the URI first. If opening the descriptor throws
                    // IOException, this image stays in place.
                    ivGroupImage.setImageURI(selectedImage);

                    AssetFileDescriptor fileDescriptor = null;
                    try {
                        fileDescriptor = context.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
                        // Decoded against a 180 wide by 200 high target to keep the bitmap small,
                        // since saveGroup later sends what the view shows.
                        Bitmap scaledBitmap = decodeSampledBitmapFromDescriptor(fileDescriptor, 180, 200);
                        ivGroupImage.setImageBitmap(scaledBitmap);
                        fileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    /**
     * Set in onCreateOptionsMenu. saveGroup disables it while a save runs and re-enables it when
     * the callback returns.
     */
    MenuItem miSave;
    /**
     * Checks the trimmed name, then the trimmed description, so whitespace-only input counts as
     * empty. The first empty field shows an error and nothing is sent.
     */
    private void saveGroup(){
        Utilities.HideKeyboard((FragmentActivity) context);
        if (txtGroupName.getText().toString().trim().equals("")){
            showError(getString(R.string.group_editor_empty_name));
        }
        else if (txtGroupDescription.getText().toString().trim().equals("")) {
            showError(getString(R.string.group_editor_empty_description));
        }
        else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
            // Save, Cancel and Delete are all locked while the request runs, so a second save or a
            // delete cannot overlap it. The callback unlocks them whatever the result.
            miSave.setEnabled(false);
            btnSave.setEnabled(false);
            btnCancel.setEnabled(false);
            btnDelete.setEnabled(false);
            // The image sent is whatever the view currently displays: the default logo, the loaded
            // group image or a picked one.
            Bitmap bmp = Utilities.loadBitmapFromView(ivGroupImage);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 does not lower the image quality.
            bmp.compress(Bitmap.CompressFormat.PNG, 0, stream);
            byte[] image = stream.toByteArray();
            ByteArrayInputStream fis = new ByteArrayInputStream(image);
            // A null access code is sent as an empty string, and the byte length travels with the
            // stream.
            Utilities.saveGroupAsync(context, sAccessCode == null ? "" : sAccessCode, Utilities.getUserName(context), txtGroupName.getText().toString(), txtGroupDescription.getText().toString(), chkPrivate.isChecked(), fis, image.length, new Utilities.ISendCompleteStatus() {
                @Override
                public void onComplete(boolean allGood) {
                    miSave.setEnabled(true);
                    btnSave.setEnabled(true);
                    btnCancel.setEnabled(true);
                    btnDelete.setEnabled(true);

                    // The badge call runs on every completion, whether or not the save succeeded.
                    RewardsSystemMethods.giveBadge("Team Leader",context);
                    if(allGood) {
                        // On success the loading popup stays up through the resync. It is hidden
                        // only after syncDB finishes, just before the broadcast and pop.
                        ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                            @Override
                            public void run() {
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_GroupEdited"));
                                BottomNavigationController.getInstance().popFragment();
                            }
                        });
                    }
                    else {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                        // On failure the user stays on the screen with the controls enabled again,
                        // and the message has an empty title.
                        Utilities.messageBox(context, "", getString(R.string.group_editor_no_internet_msg));
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 11 with a custom action view, so a tap reaches the listener below rather than
        // onOptionsItemSelected.
        miSave = menu.add(0, 11, 0, R.string.save);
        miSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        miSave.setActionView(R.layout.menu_item);
        // The action view inflated from menu_item is cast to a TextView and shows the item's
        // title.
        TextView mTextView = (TextView) miSave.getActionView();
        mTextView.setText(miSave.getTitle());
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveGroup();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every selection is reported as handled; Save works through the action view's own click
        // listener.
        return true;

    }

    /**
     * Shows an alert with an empty title and an OK button that only dismisses it.
     */
    private void showError(String sMessage) {
        new AlertStacked(context)
                .setTitle("")
                .setMessage(sMessage)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Picks the decode downsampling factor from the bounds read into options. For a 1600x2000
     * image with a 180x200 target, the halves are 800 and 1000. At 4 they give 200 ≥ 180 and 250 ≥
     * 200, so the factor doubles to 8. At 8, 1000/8 = 125 < 200, so 8 is returned and the decode
     * is about 200x250.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // This starting value is also returned unchanged when the image already fits within the
        // target. A 150x150 image is therefore still decoded at a quarter of its size.
        int inSampleSize = 4;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double the sample size (starting at 4) while the halved image still
            // stays at least as large as the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Reads the same descriptor twice: once for the size only, then for pixels at the computed
     * sample size.
     */
    private Bitmap decodeSampledBitmapFromDescriptor(AssetFileDescriptor fileDescriptor, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // Bounds-only decode: no bitmap is returned, but outWidth and outHeight are filled for
        // calculateInSampleSize.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Must be reset, or the second decode would also return no bitmap.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
    }
}
