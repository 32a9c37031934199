/*
 * Runs the app's main screen, which combines several parts. A FragNavController draws five tab
 * stacks into frameRight, and the bottom navigation switches between them. Landscape tablets also
 * get a side panel in frameLeft, and the toolbar title animates through a TextSwitcher. Unlicensed
 * users see a rotating ad strip, and a slide-up action sheet serves verses selected in the Bible
 * reader. Local broadcasts, registered in onResume and removed in onPause, drive the level-up and
 * badge popups, the loading dialog and the due-verse badge; the popup state is saved in
 * onSaveInstanceState and shown again after recreation. A launching intent can open a shared
 * verse, collection or group from a link, or start memorization from a notification. The back
 * button and the toolbar arrow share one routine that pops the current tab's stack, and modal
 * overlay views dim the screen while fragments such as BibleIntelligence are open.
 */
package com.welvanex.fenvomex;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvanex.AppController;
import com.welvanex.CommunicationCallBack;
import com.welvanex.DbHandlerTask;
import com.welvanex.SyncWorker;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.android.extensions.ProgressDialog;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.bible_memory.view_controllers.AddBibleVersesFragment;
import com.welvanex.bible_memory.view_controllers.BibleListFragment;
import com.welvanex.bible_memory.view_controllers.BibleMenuListener;
import com.welvanex.bible_memory.view_controllers.BibleNotesFragment;
import com.welvanex.bible_memory.view_controllers.BibleSearchFragment;
import com.welvanex.bible_memory.view_controllers.BibleTagsFragment;
import com.welvanex.bible_memory.view_controllers.BibleToolbar;
import com.welvanex.bible_memory.view_controllers.BottomActionView;
import com.welvanex.bible_memory.view_controllers.BottomSheetMenu;
import com.welvanex.bible_memory.view_controllers.CrossReferencesFragment;
import com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment;
import com.welvanex.bible_memory.view_controllers.MenuListFragment;
import com.welvanex.bible_memory.view_controllers.VerseSelectedListener;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.onboarding.FragWelcome;
import com.welvanex.fenvomex.util.AmazonHelper;
import com.welvanex.fenvomex.util.Logger;
import com.ncapdevi.fragnav.FragNavController;
import com.ncapdevi.fragnav.FragNavTransactionOptions;
import com.fenvomex.bibleintelligence.BibleIntelligence;
import com.fenvomex.bibleintelligence.BibleIntelligenceFragment;
import com.fenvomex.bibleintelligence.BibleIntelligenceHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the callbacks of its fragments and helpers, so they can reach this activity through
 * their host. These cover the Bible toolbar menu, main menu choices, verse selection, Facebook
 * login, data hand-off, the background due-verse count and the nav controller's tab and fragment
 * transactions.
 */
public class ActivityMain extends AppCompatActivity implements BibleMenuListener, CommunicationCallBack
        , DbHandlerTask.CallBacks<Void>, FragLogin.FacebookLoginListener
        , FragMainMenu.MainMenuInteractionListener, FragNavController.TransactionListener
        , VerseSelectedListener, View.OnClickListener {
    // Saved instance state keys
    private static final String KEY_SELECTED_NAVIGATION_TAB = "selectedNavigationTab";
    /**
     * Bundle key for the tag of a fragment that sat in frameRight on a tablet outside the tab
     * stacks. onSaveInstanceState writes it only for tags that isNavControllerFragment rejects,
     * and onCreate checks for the key before it schedules restoreFrameRightFragment.
     */
    private static final String KEY_FRAME_RIGHT_FRAGMENT_TAG = "frameRightFragmentTag";
    /**
     * Bundle key for that fragment's arguments. It is stored only when the fragment had arguments,
     * so restoreFrameRightFragment must accept a missing bundle and falls back to defaults such as
     * chapter 1.
     */
    private static final String KEY_FRAME_RIGHT_FRAGMENT_ARGS = "frameRightFragmentArgs";
    
    // Navigation fragment tags for tablet/phone fragment lifecycle tracking
    private static final String FRAG_MAIN_MENU = "FragMainMenu";
    /**
     * Together with FRAG_MEMORY_BIBLE_PAGER and FRAG_MEMORIZE, these tags form the set tested by
     * isNavControllerFragment. A frameRight fragment whose tag is in the set is left to the nav
     * controller: it is never saved, restored or popped by the tablet-specific code.
     */
    private static final String FRAG_MY_VERSES = "FragMyVerses";
    private static final String FRAG_REVIEW = "FragReview";
    private static final String FRAG_MY_GROUPS = "MyGroupsFragment";

	/**
	 * Records which screen started a Facebook share, so share() knows which button to hide,
	 * whether to award points and which analytics label to log. It is set just before each share()
	 * call; it stays null for shares that set no source, and share() then takes its last branch.
	 */
	private enum sharingFrom {levelUpPopUp, badgePopUp, badgeFragment}

    /**
     * Request code of the system share chooser opened in shareBibleVerse. When the chooser
     * returns, onActivityResult matches this code and clears the verse selection, whatever the
     * chooser's result.
     */
    private static final int SHARE_REQUEST_CODE = 10;
    
    /**
     * Tab fragment tags compared in isNavControllerFragment; a change here must match the tags the
     * fragments actually carry, or the tablet save and clear logic treats them as overlay
     * fragments.
     */
    private static final String FRAG_MEMORY_BIBLE_PAGER = "MemoryBiblePagerFragment";
    private static final String FRAG_MEMORIZE = "FragMemorize";
    
    // BibleIntelligenceFragment tag
    private static final String FRAG_BIBLE_INTELLIGENCE = "BibleIntelligence";

    /**
     * Owns the tab stacks shown in frameRight: five roots normally, or one welcome root during
     * onboarding. initNavController replaces it and also publishes it through
     * BottomNavigationController, so other classes can push fragments without a reference to this
     * activity.
     */
    private com.ncapdevi.fragnav.FragNavController navController;
    /**
     * The three overlay views are looked up on the first setModalOverlayVisible call that finds
     * them null, and the cached reference is reused afterwards.
     */
    private View modalOverlay;
    private View modalOverlayRight;
    private View modalOverlayFrameRight;
    /**
     * Assigned this in onCreate and used wherever a Context or FragmentActivity is needed. swapAds
     * stops rescheduling itself when this is null.
     */
    FragmentActivity context;
    /**
     * Main-thread handler that carries the ad flip chain. showAds, hideAds and onPause remove all
     * of its callbacks, which ends the chain until showAds starts it again.
     */
    private Handler adAnimationHandler;
    /**
     * Level-up dialog from the latest showLevelUpPopup call. onPause dismisses it if it is
     * showing, and no other code holds a reference to it.
     */
    Dialog dlgLevel;
    /**
     * Latest due-verse count task. Each setReviewCounter call overwrites it, so onPause can cancel
     * only the most recent one.
     */
    private DbHandlerTask<Void> mCounterTask;
    /**
     * Counter view placed on a bottom navigation item by addBadge. It stays null in onboarding,
     * and onResultReceived returns early while it is null.
     */
    private TextView badge;
    private BottomNavigationView navigationView;
    private BibleToolbar mBibleToolbar;
    Toolbar toolbar;
    private TextSwitcher mTextSwitcher;
    private ViewSwitcher vsBottomAd, vsRightAd;
    /**
     * True from a level-up broadcast until the user dismisses the dialog. A forced dismissal in
     * onPause leaves it true, so the saved state can bring the popup back after recreation.
     */
    private boolean bLevelPopupVisible = false;
    int iLevel = 0;
    int iUserPoints = 0;
    int iBadgeValue = 0;
    private boolean bAlreadySharedLevel = false;
    /**
     * Set once share points were given for the current level-up, which hides the share button and
     * stops a second award. Each new level-up broadcast resets it.
     */
    private boolean fbSharingPointsAwardedLevel = false;
    /**
     * Set while a level or badge popup is open, and cleared on user dismissal or in onPause. It is
     * saved and restored with the other popup state.
     */
    private boolean bListenForFBStateChanges = false;
    /**
     * True when onCreate received saved state or onSaveInstanceState has run since. onResume
     * reopens popups only while this is true.
     */
    private boolean bSavedInstanceState = false;
    private String sBadgeName = "";
    private String sBadgeDescription = "";
    private String sBadgeImage = "";
    /**
     * Drawable name derived from the badge image file name: the image name without .png, in lower
     * case, so Gold.png becomes gold. It is used for the popup image and for the photo shared on
     * Facebook.
     */
    private String sBadgeResourceName;
    /**
     * Guid from the third path segment of a shared-verse link, or null when the link has only two
     * segments.
     */
    private String sVerseGuid;
    private boolean bBadgePopupVisible = false;
    private boolean bAlreadySharedBadge = false;
    private boolean fbSharingPointsAwardedBadge = false;
    /**
     * Map passed in through onDataReceived. getDataReceived never returns null: it hands out a new
     * empty map when this field is null.
     */
    private Map<String,Object> mDataReceived;
    private ProgressDialog mProgressDialog;
    private Dialog dlgBadge;
    private Button btnShareOnFacebookLevel, btnShareOnFacebookBadge;
    /**
     * Facebook callback manager. When it is set, every activity result is forwarded to it before
     * this class handles its own request codes.
     */
    public CallbackManager callbackManager;
    /**
     * Due-verse count written by doInBackGround and read by onResultReceived to set the badge.
     */
    private int mDueVerses;
    public AmazonHelper amazonHelper;

    private sharingFrom sharingFromSource;
    /**
     * Set by share() when it must open the login screen before it can share.
     */
    private boolean mReShare;
    /**
     * Selection state from the last onVerseSelected call. The sheet actions read it, and a
     * zero-count call replaces all four fields with null.
     */
    private ArrayList<Integer> mSelectedVerses;
    private HashMap<Integer, Integer> mVerseStatuses;
    private SpannableStringBuilder mSpannableChapter;
    private Recordset mUserVerses;
    /**
     * Title slide animations, loaded once by setTitlePushAnim and setTitlePopAnim and reused after
     * that.
     */
    private Animation mAnimationSlideFromRight, mAnimationSlideFromLeft, mAnimationSlideToLeft, mAnimationSlideToRight;
    /**
     * True while the verse action sheet is shown. During that time, bottom navigation selections
     * are swallowed and back first hides the sheet.
     */
    private boolean mIsBottomMenuVisible;
    /**
     * Set by onPause before it dismisses the popups, so their dismiss listeners keep the visible
     * flags. The popup can then be saved as open and shown again; onResume clears the flag.
     */
    private boolean bForceClosingDialogs = false;

    // Builds the title views of the toolbar text switcher
    private ViewSwitcher.ViewFactory mFactory = new ViewSwitcher.ViewFactory() {
        @Override
        public View makeView() {
            // Creates one title view per call. The TextSwitcher asks the factory for both of its
            // children, and the current and incoming titles swap between them.
            TextView titleView = new TextView(ActivityMain.this);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(getResources().getColor(R.color.black_lables));
            titleView.setTextAppearance(ActivityMain.this, android.R.style.TextAppearance_Large);
            return titleView;
        }
    };

    //FACEBOOK ************************************************************************************
	private void showLevelUpPopup()
    {
		// Builds the level-up dialog from iLevel and iUserPoints, which the broadcast or the
		// restored state must set first. The previous level is iLevel minus one: with iLevel 5 the
		// dialog shows level 4 and level 5, and under them pointsToLevelUp(4) and
		// pointsToLevelUp(5).
		bListenForFBStateChanges = true;
        LayoutInflater inflater;
        LinearLayout layout;
        inflater = getLayoutInflater();
        layout = (LinearLayout)inflater.inflate(R.layout.frag_level_up_dialog,null);

        TextView tvDlgCurrentLevel = (TextView)layout.findViewById(R.id.tvDlgCurrentLevel);
        tvDlgCurrentLevel.setText(getString(R.string.main_level).concat(" ").concat(Integer.toString(iLevel - 1)));
        TextView tvDlgNextLevel = (TextView)layout.findViewById(R.id.tvDlgNextLevel);
        tvDlgNextLevel.setText(getString(R.string.main_level).concat(" ").concat(Integer.toString(iLevel)));
        TextView tvDlgPointsNextLevel = (TextView)layout.findViewById(R.id.tvDlgPointsNextLevel);
        tvDlgPointsNextLevel.setText("");
        TextView tvDlgLevelPointsCurrentLevel = (TextView)layout.findViewById(R.id.tvPointsCurrentLevel);
        tvDlgLevelPointsCurrentLevel.setText(Integer.toString(RewardsSystemMethods.pointsToLevelUp(iLevel - 1)));
        TextView tvDlgLevelPointsNextLevel = (TextView)layout.findViewById(R.id.tvPointsNextLevel);
        tvDlgLevelPointsNextLevel.setText(Integer.toString(RewardsSystemMethods.pointsToLevelUp(iLevel)));
        TextView tvDlgLevelUpMessage = (TextView)layout.findViewById(R.id.tvDlgLevelUpMessage);
        tvDlgLevelUpMessage.setText(getString(R.string.main_congrats).concat(Integer.toString(iLevel)).concat(getString(R.string.main_congrats_app_name)));
        TextView tvDlgUserPoints = (TextView)layout.findViewById(R.id.tvDlgUserPoints);
        tvDlgUserPoints.setText(Integer.toString(iUserPoints).concat(" ").concat(getString(R.string.pts)));

        this.btnShareOnFacebookLevel = (Button)layout.findViewById(R.id.btnShareOnFacebook);
        this.btnShareOnFacebookLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharingFromSource = sharingFrom.levelUpPopUp;
                share();
            }
        });

        // Once points were paid for sharing this level, the button stays hidden, so a popup shown
        // again after rotation offers no second reward.
        this.btnShareOnFacebookLevel.setVisibility(fbSharingPointsAwardedLevel ? View.GONE : View.VISIBLE);

        // The Continue button has no listener and only closes the dialog. The neutral button opens
        // the instructions screen with jumptopage set to levels.
        dlgLevel = new AlertDialog.Builder(this, R.style.AppAlertDialogTheme)
                .setTitle("")
                .setView(layout)
                .setPositiveButton(R.string.main_level_continue, null)
                .setNeutralButton(R.string.main_level_up_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
						FragInstructions fragInstructions = new FragInstructions();
						Bundle args = new Bundle();
						args.putString( "jumptopage", "levels" );
						fragInstructions.setArguments( args );
						Utilities.transact(fragInstructions, false);
                    }
                })
                .create();

        // Runs on every dismissal, including the forced ones from onPause; bForceClosingDialogs
        // tells the two apart.
        dlgLevel.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only reset the flags if dialog is being closed by a event
                if (!bForceClosingDialogs) {
                    bLevelPopupVisible = false;
					bListenForFBStateChanges = false;
                }
            }
        });

        dlgLevel.show();
    }

	/**
	 * Awards 10 points for a badge share, shows a toast and adds the badge name to the
	 * PointsGivenForBadges string set in preferences. share() calls it after each badge share,
	 * whether it started from the popup or from the badges screen.
	 */
	private void GivePointsForBadge() {
		// Set a flag so we don't give points twice
		fbSharingPointsAwardedBadge = true;
		// Give the user some points
		RewardsSystemMethods.givePoints(10, this.context);
		Toast.makeText(context.getApplicationContext(), "+10 ".concat(getString(R.string.main_ten_points)), Toast.LENGTH_LONG).show();
		// Store the name of the badge to prevent re-giving of 10 points if my app is reloaded
		Preferences.addToStringSet( "PointsGivenForBadges", sBadgeName );
	}

    /**
     * Shows the badge dialog from the badge fields that the broadcast or the restored state set.
     * It must run on the UI thread with those fields already filled in.
     */
    private void showBadgePopup()
    {
	    bListenForFBStateChanges = true;
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.frag_badge_awarded_dialog,null);

        TextView tvDlgBadgeAwardedDialog = (TextView)layout.findViewById(R.id.tvDlgBadgeAwardedDialog);
        tvDlgBadgeAwardedDialog.setText(sBadgeName);
        TextView tvDlgBadgeDescription = (TextView)layout.findViewById(R.id.tvDlgBadgeDescription);
        tvDlgBadgeDescription.setText(sBadgeDescription);
        ImageView ivBadgeImage = (ImageView)layout.findViewById(R.id.ivBadgeImage);
        // The image is looked up by name among this package's drawables. getIdentifier returns 0
        // when no drawable has that name.
        ivBadgeImage.setImageResource(getResources().getIdentifier(sBadgeResourceName, "drawable", Utilities.getPackageName(this.context)));

		this.btnShareOnFacebookBadge = (Button)layout.findViewById(R.id.btnShareOnFacebook);
		this.btnShareOnFacebookBadge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharingFromSource = sharingFrom.badgePopUp;
				share();
			}
		});
		// The share button disappears once points were given for this badge, so a re-shown popup
		// cannot pay twice.
		this.btnShareOnFacebookBadge.setVisibility(fbSharingPointsAwardedBadge ? View.GONE : View.VISIBLE);

		dlgBadge = new AlertDialog.Builder(this, R.style.AppAlertDialogTheme)
                .setTitle(R.string.main_badge_awarded)
                .setView(layout)
                .setPositiveButton(R.string.main_badge_continue, null)
                .setNeutralButton(R.string.main_badge_show, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
	                    // The neutral button opens the badges screen on top of the current stack.
	                    Utilities.transact(new FragBadges(), false);
                    }
                })
                .create();

		dlgBadge.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only reset the flags if dialog is being closed by a event
                if (!bForceClosingDialogs) {
                    bBadgePopupVisible = false;
	                bListenForFBStateChanges = false;
                }
            }
        });

        dlgBadge.show();
    }

	/**
	 * Counts as logged in only when a current access token exists and has not expired. share()
	 * uses the result to choose between the login screen and the share dialog.
	 */
	public boolean FacebookIsLoggedIn() {
		AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
		return currentAccessToken != null && !currentAccessToken.isExpired();
	}
	//*********************************************************************************************

	//BROADCAST RECEIVERS
	BroadcastReceiver badgeGivenBroadcastReceiver = new BroadcastReceiver()
    {
        // Handles msg_BadgeGiven while the activity is resumed: stores the badge details, resets
        // the per-badge reward flag and opens the popup. The sBadgeImage extra is required,
        // because the resource name is derived from it straight away.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            bBadgePopupVisible = true;
	        sBadgeName = intent.getStringExtra("sBadgeName");
            sBadgeDescription = intent.getStringExtra("sBadgeDescription");
            sBadgeImage = intent.getStringExtra("sBadgeImage");
			sBadgeResourceName = sBadgeImage.replace(".png","").toLowerCase();
			iBadgeValue = intent.getIntExtra("iBadgePointValue",0);
			fbSharingPointsAwardedBadge = false;
            showBadgePopup();
        }
    };

	BroadcastReceiver levelUpBroadcastReceiver = new BroadcastReceiver()
    {
        // Handles msg_LevelUp. Missing extras read as 0, and the flags are set before
        // showLevelUpPopup reads them.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            bLevelPopupVisible = true;
            iLevel = intent.getIntExtra("iLevel",0);
            iUserPoints = intent.getIntExtra("iUserPoints", 0);
            fbSharingPointsAwardedLevel = false;
            showLevelUpPopup();
        }
    };

	BroadcastReceiver shareBadgeOnFaceBookBroadcastReceiver = new BroadcastReceiver()
    {
        // Handles msg_ShareBadgeOnFaceBook from the badges screen, which uses different extra keys
        // from msg_BadgeGiven. It shares that badge at once with no popup, tagging the source as
        // badgeFragment.
        @Override
        public void onReceive(Context context, Intent intent)
        {
	        sBadgeName = intent.getStringExtra("BadgeName");
            sBadgeDescription = intent.getStringExtra("BadgeDescription");
            sBadgeImage = intent.getStringExtra("BadgeImage");
			sBadgeResourceName = sBadgeImage.replace(".png","").toLowerCase();
			sharingFromSource = sharingFrom.badgeFragment;
	        share();
        }
    };
    
    BroadcastReceiver showLoadingPopup = new BroadcastReceiver()
    {
        // Lets other screens show this activity's single loading dialog by broadcast. The message
        // is set again each time, because other callers may have changed it.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mProgressDialog.setMessage(R.string.loading);
            mProgressDialog.show();
        }
    };

    BroadcastReceiver hideLoadingPopup = new BroadcastReceiver()
    {
        // Counterpart of showLoadingPopup, and dismisses the same dialog.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mProgressDialog.dismiss();
        }
    };
    
    BroadcastReceiver reviewCounterRefreshReceiver = new BroadcastReceiver()
    {
        // Registered in onResume for every action that can change how many verses are due: edits,
        // deletions, category changes, bucket changes, memorization, login and refresh. Each
        // broadcast starts a fresh count.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            setReviewCounter();
        }
    };
    //***
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);

        // Facebook dialogs deliver their outcome through the callback manager, so every result
        // goes there first.
        if ( callbackManager != null ) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // Handle share from Bible verse view
        if (requestCode == SHARE_REQUEST_CODE) {
            // Returning from the verse share chooser, a zero count and nulls clear the stored
            // selection and hide the sheet. The Bible pager is then told to unmark its verses.
            onVerseSelected(0, null, null, null, null);
            removeSelectedVerses();
        }
	    // Handle notification settings return
	    if (requestCode == NotificationSetupHelper.REQUEST_EXACT_ALARM_PERMISSION) {
		    // Check if permissions were granted after returning from settings
		    if (NotificationPermissionManager.hasAllRequiredPermissions(this)) {
			    // The review notification is scheduled again after returning from the system
			    // settings screen, whatever the permission outcome.
			    ScriptureBrain.getInstance(this).setReviewNotification();
		    } else {
			    ScriptureBrain.getInstance(this).setReviewNotification();
		    }
	    }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the notification permission request is handled here. An empty result array, which
		// the platform delivers when a request is interrupted, falls into the denial branch.
		if (requestCode == NotificationSetupHelper.REQUEST_NOTIFICATION_PERMISSION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				NotificationSetupHelper.onPermissionGranted(this);
			} else {
				// Check if user denied with "Don't ask again"
				boolean permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.POST_NOTIFICATIONS");
				// The negated rationale check lets the helper separate a denial that can be asked
				// again from one that only system settings can undo.
				NotificationSetupHelper.onPermissionDenied(this, permanentlyDenied);
			}
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable edge-to-edge display
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Initialize notification permission for existing users
        NotificationPermissionManager.handleExistingUserMigration(this);

        // Marks a recreation, such as after rotation, as opposed to a fresh launch. Several steps
        // below depend on it: the title restore, user creation, tab sync, frameRight restore and
        // popup state.
        bSavedInstanceState = savedInstanceState != null;
        context = this;
        mDataReceived = new HashMap<String, Object>();
        adAnimationHandler = new Handler();

        // The layout must be set before anything below looks up the toolbar, the ad views, the
        // bottom navigation or the frames.
        setContentView(R.layout.activity_main_relative);
        setupWindowInsets();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTextSwitcher = (TextSwitcher) findViewById(R.id.toolbar_title);
        mTextSwitcher.setFactory(mFactory);
        setSupportActionBar(toolbar);
        // Restores the title saved in onSaveInstanceState; setToolbarTitle(String) ignores an
        // empty string.
        if (bSavedInstanceState) {
            setToolbarTitle(savedInstanceState.getString("title"));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mBibleToolbar = (BibleToolbar) findViewById(R.id.bible_toolbar);
        mBibleToolbar.setMenuListener(this);

        // loading dialog
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(R.string.loading);

        initAds();

        // During onboarding only the welcome screen is used. The controller has a single root, the
        // bottom navigation and side panel are hidden and no due-verse count runs.
        boolean isWelcomeMode = OnboardingState.inProcess(context);
        // A fresh launch outside onboarding with no stored user name creates a local user, before
        // any screen reads user data.
        if (!bSavedInstanceState && !isWelcomeMode &&
                  TextUtils.isEmpty(ScriptureBrain.getInstance(context).sUserName))
              {
                  ScriptureBrain.getInstance(context).createIPhoneUser();
              }

        initNavController(savedInstanceState, isWelcomeMode);
        if (!isWelcomeMode) {
            initNavigationView();
        }
        initFragmentBackStackListener();
        if (bSavedInstanceState && !isWelcomeMode) {
            // Posted to the next message so the controller's restored fragments are attached
            // before the tab switch. The checks skip the work if the activity is finishing or
            // destroyed by then.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !isDestroyed() && !getSupportFragmentManager().isDestroyed()) {
                        syncNavigationViewWithNavController(savedInstanceState);
                    }
                }
            });
        }
        if (isWelcomeMode) {
            fullheight();
            // hide the left panel and the bottom navigation during onboarding
            FrameLayout frameLeft = (FrameLayout) findViewById(R.id.frameLeft);
            if (frameLeft != null) {
                frameLeft.setVisibility(View.GONE);
            }
            View navView = findViewById(R.id.navigation);
            if (navView != null) {
                navView.setVisibility(View.GONE);
            }
        } else {
            initLeftPanel();

	        // Ads start only for unlicensed users; licensed users never reach showAds here.
	        if( !Utilities.isLicensed(context)) {
                showAds();
            }

            // check if we are first time user
            if (ScriptureBrain.getInstance(this).getTotalVerseCount() == 0 && !isWelcomeMode) {
                // if no verse is added
                if (navController != null) {
                    // With no verses at all, My Verses is selected instead of Home. A size above 1
                    // shows that the full five-tab set exists.
                    if (navController.getSize() > 1) {
                        navigationView.setSelectedItemId(R.id.action_my_verses);
                    }
                }
            }
        }
        // Handles a link or notification in the launching intent. A recreated activity keeps the
        // same intent, so this also runs after rotation.
        loadFragmentFromIntent(getIntent());

        // Restore BibleIntelligence fragment if needed after proper initialization
        if (bSavedInstanceState && Utilities.isTablet(this) &&
                savedInstanceState.containsKey(KEY_FRAME_RIGHT_FRAGMENT_TAG)) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    restoreFrameRightFragment(savedInstanceState);
                }
            });
        }

        // for orientation change
        if (bSavedInstanceState) {
            // Popup state saved by onSaveInstanceState; onResume uses these flags to reopen the
            // dialogs.
            bLevelPopupVisible = savedInstanceState.getBoolean("bLevelPopupVisible", false);
            iLevel = savedInstanceState.getInt("iLevel", 0);
            iUserPoints = savedInstanceState.getInt("iUserPoints", 0);
            bAlreadySharedLevel = savedInstanceState.getBoolean("bAlreadySharedLevel");
            fbSharingPointsAwardedLevel = savedInstanceState.getBoolean("fbSharingPointsAwardedLevel");

			// Badge popup
	        bListenForFBStateChanges = savedInstanceState.getBoolean("bListenForFBStateChanges");
            sBadgeResourceName = savedInstanceState.getString("sBadgeResourceName");
            bAlreadySharedBadge = savedInstanceState.getBoolean("bAlreadySharedBadge");
            bBadgePopupVisible= savedInstanceState.getBoolean("bBadgePopupVisible", false);
            sBadgeName = savedInstanceState.getString("sBadgeName","");
            sBadgeDescription = savedInstanceState.getString("sBadgeDescription", "");
            sBadgeImage = savedInstanceState.getString("sBadgeImage", "");
            iBadgeValue = savedInstanceState.getInt("iBadgeValue", iBadgeValue);
            fbSharingPointsAwardedBadge = savedInstanceState.getBoolean("fbSharingPointsAwardedBadge");
        }
        // Starts the first due-verse count; the bottom navigation must exist first, because
        // addBadge creates the badge it updates.
        if (!isWelcomeMode) {
            setReviewCounter();
        }
    }

    /**
     * Builds a new controller over frameRight. Its five roots follow the tab indexes used across
     * this class: 0 main menu, 1 my verses, 2 review, 3 Bible pager, 4 groups. In onboarding the
     * only root is the welcome screen, so getSize() returns 1, and other methods test that to skip
     * tab work. clearAllBottomNavigation also calls this with null state, which discards every
     * stack and starts on tab 0.
     */
    private void initNavController(Bundle savedInstanceState, boolean isWelcomeMode) {
        List<Fragment> fragmentList = new ArrayList<>(5);
        if (isWelcomeMode) {
            fragmentList.add(new FragWelcome());
        } else {
            fragmentList.add(new FragMainMenu());
            fragmentList.add(new FragMyVerses());
            fragmentList.add(new FragReview());
            fragmentList.add(new MemoryBiblePagerFragment());
            fragmentList.add(new MyGroupsFragment());
        }
        navController = new com.ncapdevi.fragnav.FragNavController(getSupportFragmentManager(), R.id.frameRight);
        navController.setTransactionListener(this);
        navController.setRootFragments(fragmentList);
        // The four animations are enter, exit, pop-enter and pop-exit: pushes slide in from the
        // right and pops slide back out to the right.
        navController.setDefaultTransactionOptions(FragNavTransactionOptions.Companion.newBuilder().customAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right).build());
        int selectedNavigationTab = 0; // Default to Home tab
        if (savedInstanceState != null) {
            // The saved tab index and the bundle go to initialize together, so the controller
            // restores that tab's stack and shows it. Without saved state the Home tab, index 0,
            // is shown.
            selectedNavigationTab = savedInstanceState.getInt(KEY_SELECTED_NAVIGATION_TAB, 0);
        }
        navController.initialize(selectedNavigationTab, savedInstanceState);
        // Static hand-off, replaced every time this method runs.
        BottomNavigationController.mNavigationController = navController;
    }

    /**
     * Switching tabs blanks the title and removes both title animations, so the next title appears
     * without a slide.
     */
    @Override public void onTabTransaction(Fragment fragment, int index) {
        // reset title transition
        clearTitleAnim();
    }

    /**
     * Loads the push animations once. It reassigns them only when the switcher holds other
     * animations, so repeated pushes keep the same objects.
     */
    private void setTitlePushAnim() {
        if (mAnimationSlideFromRight == null || mAnimationSlideToLeft == null) {
            mAnimationSlideFromRight = AnimationUtils.loadAnimation(this, R.anim.title_slide_in_right);
            mAnimationSlideToLeft = AnimationUtils.loadAnimation(this, R.anim.title_slide_out_left);
        }
        if (mTextSwitcher.getInAnimation() != mAnimationSlideFromRight) {
            mTextSwitcher.setInAnimation(mAnimationSlideFromRight);
            mTextSwitcher.setOutAnimation(mAnimationSlideToLeft);
        }
    }
    /**
     * Pop counterpart of setTitlePushAnim: new titles slide in from the left and old ones leave to
     * the right.
     */
    private void setTitlePopAnim() {
        if (mAnimationSlideToRight == null || mAnimationSlideFromLeft == null) {
            mAnimationSlideFromLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
            mAnimationSlideToRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        }
        if (mTextSwitcher.getInAnimation() != mAnimationSlideFromLeft) {
            mTextSwitcher.setInAnimation(mAnimationSlideFromLeft);
            mTextSwitcher.setOutAnimation(mAnimationSlideToRight);
            Log.d("POPANIM","assigning");
        }
    }

    /**
     * Empties the current title view directly instead of calling setText on the switcher, so no
     * animation runs and the children do not swap.
     */
    private void clearTitleAnim() {
        TextView currentTextView = (TextView) mTextSwitcher.getCurrentView();
        currentTextView.setText("");
        mTextSwitcher.setInAnimation(null);
        mTextSwitcher.setOutAnimation(null);
    }

    /**
     * Picks the title animation for the next setText by transaction type. A title set by the new
     * fragment then slides in the matching direction.
     */
    @Override public void onFragmentTransaction(Fragment fragment,
                                                FragNavController.TransactionType transactionType) {
        // depending on which type of transaction has occurred
        switch(transactionType) {
            case PUSH:
                setTitlePushAnim();
                break;
            case POP:
                setTitlePopAnim();
                
                // Special handling when popping from FragMemorize - force layout refresh
                if (fragment instanceof FragMemorize) {
                    Log.d("ActivityMain", "Popping from FragMemorize - restoring bottom navigation");

                    // Use a posted runnable to ensure layout refresh happens on next frame
                    findViewById(android.R.id.content).post(new Runnable() {
                        @Override
                        public void run() {
                            // After a pop from FragMemorize, the bottom bar is shown again and the
                            // navigation view and its container lay out once more, after the pop
                            // has settled.
                            showBottomBar();

                            // Force the bottom layout to refresh
                            if (navigationView != null) {
                                navigationView.requestLayout();
                                findViewById(R.id.bottom_layout).requestLayout();
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Animated title change: the switcher uses whatever animations the last transaction chose.
     * Null or empty titles are ignored, as are calls before the toolbar is found.
     */
    public void setToolbarTitle(String strTitle) {
        if (toolbar != null && !TextUtils.isEmpty(strTitle)) {
            mTextSwitcher.setText(strTitle);
        }
    }
    /**
     * Unanimated change: removing both animations first replaces the old title at once. Unlike the
     * String overload, empty text is accepted and clears the title.
     */
    public void setToolbarTitle(CharSequence title) {
        mTextSwitcher.setOutAnimation(null);
        mTextSwitcher.setInAnimation(null);
        mTextSwitcher.setText(title);
    }

    void hideTopBars() {
        hideBibleToolbar();
        hideToolbar();
    }

    /**
     * Hides the action bar and the title switcher together, and showToolbar reverses both.
     */
    private void hideToolbar() {
        getSupportActionBar().hide();
        mTextSwitcher.setVisibility(View.GONE);
    }
    /**
     * Does nothing while the action bar is showing. The Bible toolbar is therefore hidden only on
     * a real switch back to the regular toolbar.
     */
    public void showToolbar() {
        if (!getSupportActionBar().isShowing()) {
            getSupportActionBar().show();
            mTextSwitcher.setVisibility(View.VISIBLE);
            hideBibleToolbar();
        }
    }
    /**
     * The two toolbars never show together: the regular one is hidden before the Bible toolbar
     * appears.
     */
    public void showBibleToolbar() {
        hideToolbar();
        findViewById(R.id.bible_toolbar).setVisibility(View.VISIBLE);
    }
    public void enableBibleToolbarBack(boolean val) {
        mBibleToolbar.enableBackButton(val);
    }
    public void hideBibleToolbar() {
        mBibleToolbar.setVisibility(View.GONE);
    }

    public void setBibleToolbarTitle(String title) {
        BibleToolbar toolbar = (BibleToolbar) findViewById(R.id.bible_toolbar);
        toolbar.setTitle(title);
    }
    
    public void setBibleToolbarReadOnlyMode(boolean isReadOnly) {
        BibleToolbar toolbar = (BibleToolbar) findViewById(R.id.bible_toolbar);
        if (toolbar != null) {
            toolbar.setReadOnlyMode(isReadOnly);
        }
    }

    /**
     * The side panel is used only on tablets in landscape. After a recreation, the fragment
     * manager may already hold a FragLeftPanel; it is then not added again, and only its container
     * is made visible.
     */
    private void initLeftPanel() {
        FrameLayout left = (FrameLayout) findViewById(R.id.frameLeft);
        if (Utilities.isTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getSupportFragmentManager().findFragmentById(R.id.frameLeft) == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frameLeft, new FragLeftPanel())
                        .commit();
            } else {
                left.setVisibility(View.VISIBLE);
            }
        } else {
            left.setVisibility(View.GONE);
        }
    }

    /**
     * A VIEW intent carries a link for loadFragmentFromURI. Any other intent with a source extra
     * comes from a notification, and everything else keeps the default tab.
     */
    private void loadFragmentFromIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            loadFragmentFromURI(intent.getData());
        } else if( intent.getStringExtra( "source") != null ) {
            // notif or audio notif hooks into here
            loadFragmentFromNotificationClick(intent);
        }
    }

    /**
     * Acts only when a user exists: it starts a sync and then pushes FragMemorize onto the My
     * Verses tab. The audio branch reads its extras from getIntent(), which is what the caller
     * passes. It needs a collectionGuid extra, and the value review caches the prioritized review
     * list first.
     */
    private void loadFragmentFromNotificationClick(final Intent intent) {
        if (ScriptureBrain.getInstance(this).sUserName != null) {

            Logger.log("ActivityMain", "onCreate - starting sync for existing user: " + ScriptureBrain.getInstance(this).sUserName);

            SyncWorker.start(context, "ActivityMain.onCreate");

            // Check if we are trying to open the audio notification
            if (intent.getStringExtra("source").equals("audioservice") ) {
                // Opens at the first verse of the given collection, naming the verse through
                // memoryVerseGuid.
                FragMemorize fragMemorize = new FragMemorize();
                Bundle b = new Bundle();
                b.putInt("iIndex", 0);
                b.putString("collectionGuid", getIntent().getStringExtra("collectionGuid"));
                b.putString("memoryVerseGuid", getIntent().getStringExtra("memoryVerseGuid"));
                if (getIntent().getStringExtra("collectionGuid").equals("review")) {
                    ScriptureBrain.getInstance(this).setCachedReviewList(ScriptureBrain.getInstance(this).getPrioritizedMemoryVerses());
                }
                fragMemorize.setArguments(b);
                if (getIntent().getStringExtra("collectionGuid").equals("review")) {
                    // Both outcomes select My Verses, so FragMemorize is pushed onto that tab's
                    // stack.
                    onMainMenuItemClicked(1);
                } else {
                    onMainMenuItemClicked(1);
                }
                Utilities.transact(fragMemorize);

                // otherwise assume it's a notification from clicking the notification in the phone tray
            } else if ( intent.getStringExtra( "source" ).equals( "notification" ) ) {

                // A notification from the tray always opens a review session. The prioritized list
                // is cached first, and FragMemorize starts at index 0 of the review collection.
                FragMemorize fragMemorize = new FragMemorize();
                Bundle b = new Bundle();
                b.putString("memoryverseguid", "");
                b.putInt("iIndex", 0);
                b.putString("collectionGuid", "review");
                ScriptureBrain.getInstance(this).setCachedReviewList(ScriptureBrain.getInstance(this).getPrioritizedMemoryVerses());
                fragMemorize.setArguments(b);

                onMainMenuItemClicked(1);
                Utilities.transact(fragMemorize);

            } else {
                // Unknown source, drop it
                intent.removeExtra("source");
            }
        }
    }

    /**
     * Dispatches on the link path. A second segment of verse or collection, or a first segment of
     * group, is followed by the id in the third segment. For example, the segments a, verse and
     * ABC share verse ABC. The path must have at least two segments. Each kind needs a local user
     * and a web account: without a user name only a notice appears, and without a web account the
     * login screen is offered.
     */
    private void loadFragmentFromURI(final Uri data) {
        List<String> lsPath = data.getPathSegments();
        if (lsPath.get(1).equals("verse")) {
            Utilities.addCrashReportContext(context, "PathSegment: lsPath=" + data);
            if (ScriptureBrain.getInstance(this).sUserName == null) {
                new AlertStacked(context)
                        .setTitle(R.string.main_acct)
                        .setMessage(R.string.main_acct_msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else if (!Utilities.isWebUser(context)) {
                new AlertStacked(context)
                        .setTitle(R.string.main_acct)
                        .setMessage(R.string.main_acct_msg)
                        .setPositiveButton(R.string.main_acct_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utilities.transact(new FragLogin(), true, true);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                // Orientation is locked while the request runs, so the loading dialog and the
                // callbacks stay with this activity instance; the result handler unlocks it.
                Utilities.LockOrientation(context);

                final Dialog dlgLoading = new AlertStacked(context)
                        .setTitle(R.string.main_shared)
                        .setMessage(R.string.main_shared_msg)
                        .create();
                dlgLoading.show();

                // the shared verse guid follows the "verse" path segment
                sVerseGuid = lsPath.size() > 2 ? lsPath.get(2) : null;
                // A two-segment link leaves the guid null; Uri.encode then receives null.
                String verseguid = sVerseGuid;
                try {
                    // The user name goes into the query string unencoded; the guid is encoded.
                    final URL verseUrl = new URL(Utilities.getRemoteHost()
                            + "/ScriptureSharing.axd?action=shareverse&un="
                            + Utilities.getUserName(context)
                            + "&verseguid=" + Uri.encode(verseguid));

                    // The server is asked to share the verse with this user and answers with the
                    // new guid. A read failure leaves the ERROR! marker, which the result handler
                    // checks before anything else.
                    new DbHandlerTask<String>(new DbHandlerTask.CallBacks<String>() {
                        @Override
                        public String doInBackGround() {
                            String sValue = "ERROR!";
                            try {
                                sValue = Utilities.convertStreamToString(verseUrl.openStream());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return sValue;
                        }

                        @Override
                        public void onResultReceived(String result) {
                            dlgLoading.dismiss();
                            Utilities.UnlockOrientation(context);
                            // Any reply other than the marker is taken as a guid; there is no
                            // further validation.
                            if (result.equals("ERROR!")) {
                                new AlertStacked(context)
                                        .setTitle(R.string.main_internet)
                                        .setMessage(R.string.main_internet_msg)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            } else {
                                // The reply is upper-cased and used as the verse guid. A database
                                // sync is started so the shared verse reaches the local database.
                                final String sNewVerseGuid = result.toUpperCase();

                                Logger.log("ActivityMain", "Verse shared successfully, syncing database for new verse: " + sNewVerseGuid);
                                // kick off sync with new sharedVerse (call sync Routines and incorporate the latest copy of the verse (and any other changes that might be on the server)
                                ScriptureBrain.getInstance(context).syncDB((Context) context, (AsyncTask) null, "ActivityMain-verseShared");

                                dlgLoading.dismiss();
                                new AlertStacked(context)
                                        .setTitle(R.string.main_received)
                                        .setMessage(R.string.main_received_msg)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // My Verses is selected first, so FragMemorize lands
                                                // on that tab's stack with the empty guid as its
                                                // collection.
                                                onMainMenuItemClicked(1);

                                                FragMemorize frag = new FragMemorize();
                                                Bundle args = new Bundle();
                                                args.putString("memoryVerseGuid", sNewVerseGuid);
                                                args.putInt("iIndex", 0);
                                                args.putString("collectionGuid", Utilities.getEmptyGuid());
                                                frag.setArguments(args);
                                                navController.pushFragment(frag);
                                            }
                                        })
                                        .show();
                            }
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        } else if (lsPath.get(1).equals("collection")) {
            // Same checks as for verses. Here a plain AsyncTask does the request and passes its
            // own instance to syncDB, and the result opens FragCollectionViewer.
            String categoryguid = lsPath.get(2);
            if (ScriptureBrain.getInstance(this).sUserName == null) {
                new AlertStacked(context)
                        .setTitle(R.string.main_acct)
                        .setMessage(R.string.main_acct_msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else if (!Utilities.isWebUser(context)) {
                new AlertStacked(context)
                        .setTitle(R.string.main_acct)
                        .setMessage(R.string.main_acct_msg)
                        .setPositiveButton(R.string.main_acct_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utilities.transact(new FragLogin(), true, true);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                Utilities.LockOrientation(context);

                final Dialog dlgLoading = new AlertStacked(context)
                        .setTitle(R.string.main_shared)
                        .setMessage(R.string.main_shared_msg)
                        .create();
                dlgLoading.show();

                try {
                    URL categoryUrl = new URL(Utilities.getRemoteHost()
                            + "/ScriptureSharing.axd?action=sharecollection&un="
                            + Utilities.getUserName(context)
                            + "&categoryguid=" + Uri.encode(categoryguid));

                    new AsyncTask<URL, Integer, String>() {
                        @Override
                        protected String doInBackground(URL... params) {
                            String sValue = "ERROR!";
                            try {
                                sValue = Utilities.convertStreamToString(params[0].openStream());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return sValue;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            dlgLoading.dismiss();
                            // On failure, orientation is unlocked before the error alert; on
                            // success, it is unlocked after the sync starts.
                            if (result.equals("ERROR!")) {
                                Utilities.UnlockOrientation(context);
                                new AlertStacked(context)
                                        .setTitle(R.string.main_internet)
                                        .setMessage(R.string.main_internet_msg)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                                Utilities.HideKeyboard(context);

                            } else {
                                final String sNewCategoryGuid = result.toUpperCase();

                                Logger.log("ActivityMain", "Collection shared successfully, syncing database for new collection: " + sNewCategoryGuid);
                                // kick off sync with new sharedVerse (call sync Routines and incorporate the latest copy of the verse (and any other changes that might be on the server)
                                ScriptureBrain.getInstance(context).syncDB(context, this, "ActivityMain-collectionShared");

                                dlgLoading.dismiss();
                                Utilities.UnlockOrientation(context);
                                new AlertStacked(context)
                                        .setTitle(R.string.main_received)
                                        .setMessage(R.string.main_received_collection)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                FragCollectionViewer frag = new FragCollectionViewer();
                                                Bundle args = new Bundle();
                                                args.putString("collectionGuid", sNewCategoryGuid);
                                                frag.setArguments(args);
                                                // During onboarding the tab switch is skipped, and
                                                // the viewer is pushed onto the current stack.
                                                if (!OnboardingState.inProcess(context)) {
                                                    onMainMenuItemClicked(1);
                                                }
                                                navController.pushFragment(frag);
                                            }
                                        })
                                        .show();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, categoryUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        } else if (lsPath.get(0).equals("group")) {
            // Group links make no server call. The viewer is pushed at once with the access code,
            // and a welcome alert shows over it.
            String accessCode = lsPath.get(2);
            if (ScriptureBrain.getInstance(this).sUserName == null) {
                new AlertStacked(context)
                        .setTitle(R.string.main_acct)
                        .setMessage(R.string.main_acct_msg)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else if (!Utilities.isWebUser(context)) {
                new AlertStacked(context)
                        .setTitle(R.string.main_acct)
                        .setMessage(R.string.main_acct_msg)
                        .setPositiveButton(R.string.main_acct_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utilities.transact(new FragLogin(), true, true);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                Utilities.LockOrientation(context);
                FragGroupViewer myGroupsFrag = new FragGroupViewer();
                Bundle args = new Bundle();
                args.putString("AccessCode", accessCode);
                myGroupsFrag.setArguments(args);
                if (!OnboardingState.inProcess(context)) {
                    // Index 6 selects the groups tab through onMainMenuItemClicked.
                    onMainMenuItemClicked(6);
                }
                navController.pushFragment(myGroupsFrag);
                new AlertStacked(context)
                        .setTitle(R.string.main_group_welcome)
                        .setMessage(getString(R.string.main_group_msg).concat("\n")
                                .concat(getString(R.string.main_group_msga))).setPositiveButton(android.R.string.ok, null).show();
            }
        }
    }

    /**
     * Saves the popup state, the visible title and the selected tab index. On tablets it also
     * saves the tag and arguments of a frameRight fragment that is not a tab fragment. The nav
     * controller writes its own state last.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Level popup
        outState.putBoolean("bLevelPopupVisible", bLevelPopupVisible);
        outState.putInt("iLevel", iLevel);
        outState.putInt("iUserPoints", iUserPoints);
        outState.putBoolean("bAlreadySharedLevel", bAlreadySharedLevel);
	    outState.putBoolean("fbSharingPointsAwardedLevel", fbSharingPointsAwardedLevel);
		// Badge popup
		outState.putBoolean("bListenForFBStateChanges", bListenForFBStateChanges);
		outState.putBoolean("bBadgePopupVisible",bBadgePopupVisible);
        outState.putString("sBadgeName", sBadgeName);
        outState.putString("sBadgeDescription", sBadgeDescription);
        outState.putString("sBadgeImage", sBadgeImage);
        outState.putString("sBadgeResourceName", sBadgeResourceName);
        outState.putInt("iBadgeValue", iBadgeValue);
        outState.putBoolean("bAlreadySharedBadge", bAlreadySharedBadge);
	    outState.putBoolean("fbSharingPointsAwardedBadge", fbSharingPointsAwardedBadge);

        // The title comes from the switcher's visible child; onCreate feeds it back through
        // setToolbarTitle.
        String strTitleValue = ((TextView) mTextSwitcher.getCurrentView()).getText().toString();
        outState.putString("title", strTitleValue);
        // The tab comes from the selected bottom navigation item, or 1 when there is no navigation
        // view, as in onboarding.
        outState.putInt(KEY_SELECTED_NAVIGATION_TAB, getCurrentNavigationTab());

        // Save frameRight fragment info for tablets
        if (Utilities.isTablet(this)) {
            // Only a tagged fragment in frameRight outside the tab set is recorded, and
            // restoreFrameRightFragment can rebuild only BibleIntelligence.
            Fragment frameRightFragment = getSupportFragmentManager().findFragmentById(R.id.frameRight);
            if (frameRightFragment != null) {
                String tag = frameRightFragment.getTag();
                // Only save non-NavController fragments
                if (tag != null && !isNavControllerFragment(tag)) {
                    Bundle fragmentArgs = frameRightFragment.getArguments();
                    outState.putString(KEY_FRAME_RIGHT_FRAGMENT_TAG, tag);
                    if (fragmentArgs != null) {
                        outState.putBundle(KEY_FRAME_RIGHT_FRAGMENT_ARGS, fragmentArgs);
                    }
                }
            }
        }

        // Marks the state as saved, so onResume reopens popups when the activity comes back
        // without being recreated.
        bSavedInstanceState = true;
        navController.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Forwards the resume to the shared billing manager held by the application class.
        AppController.mBillingManager.onResume();
        
        // Clears the flag set by onPause, so dismissals by the user reset the popup flags again.
        bForceClosingDialogs = false;

	    // Receivers exist only between onResume and onPause; local broadcasts sent while the
	    // activity is paused are not queued for it.
	    LocalBroadcastManager.getInstance(ActivityMain.this).registerReceiver(levelUpBroadcastReceiver,
				new IntentFilter("msg_LevelUp"));
        LocalBroadcastManager.getInstance(ActivityMain.this).registerReceiver(badgeGivenBroadcastReceiver,
		        new IntentFilter("msg_BadgeGiven"));
        LocalBroadcastManager.getInstance(this).registerReceiver(shareBadgeOnFaceBookBroadcastReceiver,
                new IntentFilter("msg_ShareBadgeOnFaceBook"));
        LocalBroadcastManager.getInstance(this).registerReceiver(showLoadingPopup,
                new IntentFilter("msg_ShowLoadingPopup"));
        LocalBroadcastManager.getInstance(this).registerReceiver(hideLoadingPopup,
                new IntentFilter("msg_HideLoadingPopup"));
        // One receiver covers every action that can change the due-verse count.
        IntentFilter filter = new IntentFilter("msg_VerseEdited");
        filter.addAction("msg_refresh");
        filter.addAction("msg_VerseDeleted");
        filter.addAction("msg_CategoryEdited");
        filter.addAction("msg_CategoryDeleted");
        filter.addAction("msg_ReviewBucketChanged");
        filter.addAction("msg_VerseMemorized");
        filter.addAction("msg_UserLogin");
        LocalBroadcastManager.getInstance(this).registerReceiver(reviewCounterRefreshReceiver, filter);

        // Popups come back only after state was saved or restored. Their flags survived the forced
        // dismissal in onPause because bForceClosingDialogs was set.
        if (bSavedInstanceState) {
            if (bLevelPopupVisible ) {
                showLevelUpPopup();
            }

			if (bBadgePopupVisible) {
				showBadgePopup();
			}
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

	    // Clears the popup listening flag and unregisters every receiver registered in onResume.
	    bListenForFBStateChanges = false;

		LocalBroadcastManager.getInstance(this).unregisterReceiver(levelUpBroadcastReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(badgeGivenBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shareBadgeOnFaceBookBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showLoadingPopup);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hideLoadingPopup);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reviewCounterRefreshReceiver);

        // bForceClosingDialogs is set before dismissal, so the dismiss listeners keep the visible
        // flags for onSaveInstanceState.
        if (dlgBadge != null && dlgBadge.isShowing()) {
            bForceClosingDialogs = true;
            dlgBadge.dismiss();
        }

        if (dlgLevel != null && dlgLevel.isShowing()) {
            bForceClosingDialogs = true;
            dlgLevel.dismiss();
        }
        
        // Remove all pending ad callbacks
        adAnimationHandler.removeCallbacksAndMessages(null);
        
        // Dismiss progress dialog if showing
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        
        // Cancel background task
        if (mCounterTask != null) {
            mCounterTask.cancel(true);
        }
    }

    /**
     * Used for onboarding: hides both toolbars, the bottom navigation and the ads.
     */
    private void fullheight() {
        Log.d("ActivityMain", "fullheight() called");
        hideTopBars();
        hideBottomBars();
    }

    /**
     * Both ad areas open the subscription upgrade screen and log the same analytics click; showAds
     * decides which one is visible.
     */
    private void initAds() {
        vsRightAd = (ViewSwitcher) findViewById(R.id.vsRightAd);
        vsBottomAd = (ViewSwitcher) findViewById(R.id.vsBottomAd);
        vsBottomAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
	            Utilities.transact(new FragSubscriptionUpgrade());
                Utilities.LogAnalyticsEvent(context, "st_ad", "click", "", 1L);
            }
        });
        vsRightAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
	            Utilities.transact(new FragSubscriptionUpgrade());
                Utilities.LogAnalyticsEvent(context, "st_ad", "click", "", 1L);
            }
        });
    }

    public void showAds() {
        // before removing handler, if showAds called more than once,
        // would double-flip effecting display order
        adAnimationHandler.removeCallbacksAndMessages(null);
        // Tablets and portrait phones use the bottom strip, and only landscape phones use the
        // right-hand column. The first flip comes 3 seconds after showing.
        if (Utilities.isTablet(this) || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            vsRightAd.setVisibility(View.GONE);
            vsBottomAd.setVisibility(View.VISIBLE);
            adAnimationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swapAds(vsBottomAd);
                }
            }, 3000L);
        } else {
            vsRightAd.setVisibility(View.VISIBLE);
            vsBottomAd.setVisibility(View.GONE);
            adAnimationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swapAds(vsRightAd);
                }
            }, 3000L);
        }
    }

    /**
     * Hides both ad areas and ends the flip chain.
     */
    public void hideAds() {
        vsBottomAd.setVisibility(View.GONE);
        vsRightAd.setVisibility(View.GONE);
        adAnimationHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Flips between the two children and reschedules itself: child 1 stays 5 seconds and child 0
     * stays 3 seconds. Starting on child 0, it flips to 1 at 3 s, back to 0 at 8 s and to 1 again
     * at 11 s. The chain runs until the handler's callbacks are removed.
     */
    private void swapAds(final ViewSwitcher target) {
        // Stop if there is no activity context
        if (context == null) {
            return;
        }

        int delay;
        if (target.getDisplayedChild() == 0) {
            target.showNext();
            delay = 5000;
        } else {
            target.showPrevious();
            delay = 3000;
        }
        adAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swapAds(target);
            }
        }, delay);
    }

    /**
     * Hides the navigation view and the ads, and stops the flip chain through hideAds.
     */
    public void hideBottomBars() {
        Log.d("ActivityMain", "hideBottomBars() called, navigationView null: " + (navigationView == null));
        if (navigationView != null) {
            navigationView.setVisibility(View.GONE);
            Log.d("ActivityMain", "navigationView set to GONE");
        }
        hideAds();
    }

    public void hideBottomBar() { hideBottomBars(); }
    
    /**
     * Shows the navigation view only; ads are not restarted here.
     */
    public void showBottomBar() {
        if (navigationView != null) {
            navigationView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The toolbar's home arrow runs the same back handling as the system back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case android.R.id.home:
                handleBottomNavigation();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        handleBottomNavigation();
    }

    /**
     * Back handling for the current tab. It pops the stack with per-fragment rules, returns to
     * Home from another tab's root, and falls through to the default back handling only at the
     * Home root. On API 35 and lower with the input method active, it hides the keyboard and runs
     * the same work without keyboard handling after 200 ms.
     */
    private void handleBottomNavigation() {
        // For API levels <= 35, hide keyboard first then delay backstack handling to allow proper UI transition
        if (Build.VERSION.SDK_INT <= 35) {
            android.view.inputmethod.InputMethodManager imm = 
                (android.view.inputmethod.InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            // isActive() without a view reports whether any view in this window is the input
            // method's target, and that is taken to mean an open keyboard.
            if (imm != null && imm.isActive()) {
                // Hide keyboard immediately
                Utilities.HideKeyboard(this);
                
                // Delay the actual back navigation to allow UI transition
                new Handler().postDelayed(() -> {
                    handleBottomNavigationWithoutKeyboard();
                }, 200); // 200ms delay to allow keyboard hide animation
                return;
            }
        }
        
        Utilities.HideKeyboard(this);

        // hide bottom menu if visible
        if (mIsBottomMenuVisible) {
            hideBottomMenu();
        }

        // Below a stack root: playback is stopped by broadcast first, then the pop depends on the
        // current fragment.
        if(!navController.isRootFragment()) {
            // Send broadcast to stop any playing audio (for back button functionality)
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("msg_StopPlayback"));

            // get current fragment
            Fragment frag = navController.getCurrentFrag();
            // Drawings go through saveOnBackPressed, which may ask before leaving.
            if (frag instanceof FragIllustrations) {
                saveOnBackPressed((FragIllustrations) frag);
            } else if (frag instanceof FragTypingCompleteNew) {
                // A child in FragTypingCompleteNew's container is removed first. Otherwise two
                // entries are popped at once, and ads return for unlicensed users.
                if (frag.getChildFragmentManager().getFragments().size() > 0) {
                    // remove child fragment
                    Fragment childFrag = frag.getChildFragmentManager()
                            .findFragmentById(R.id.container);
                    frag.getChildFragmentManager().beginTransaction().remove(childFrag).commit();
                } else {
                    navController.popFragments(2);
                    if( !Utilities.isLicensed(context)) {
                        showAds();
                    }
                }
            } else if (frag instanceof MenuListFragment) {
                // Menu lists pop with null transaction options.
                navController.popFragment(null);
            } else {
                // handle edit verse new's secondary entry frag
                if (frag != null && frag instanceof FragEditVerseNew) {
                    if (frag.getChildFragmentManager().getFragments().size() > 0) {
                        // remove child fragment
                        Fragment childFrag = frag.getChildFragmentManager().findFragmentById(R.id.container);
                        frag.getChildFragmentManager().beginTransaction().remove(childFrag).commit();
                        // Returning here keeps FragEditVerseNew, so back only closes its secondary
                        // entry screen.
                        return;
                    }
                }

                navController.popFragment();
            }
        } else if (!(navController.getCurrentFrag() instanceof FragMainMenu)) {
            // At another tab's root, back selects Home, and the navigation listener then switches
            // the tab.
            if (navigationView != null) {
                navigationView.setSelectedItemId(R.id.action_home);
            }
        } else {
            // Only the Home root reaches the default handling.
            super.onBackPressed();
        }
    }
    
    /**
     * Version of handleBottomNavigation that skips keyboard handling
     */
    private void handleBottomNavigationWithoutKeyboard() {
        // hide bottom menu if visible
        if (mIsBottomMenuVisible) {
            hideBottomMenu();
        }

        // Runs from delayed callbacks, so a missing controller ends it early. The rest mirrors
        // handleBottomNavigation, but never touches the keyboard.
        if (navController == null) {
            return;
        }
        
        if(!navController.isRootFragment()) {
            // Send broadcast to stop any playing audio (for back button functionality)
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("msg_StopPlayback"));

            // get current fragment
            Fragment frag = navController.getCurrentFrag();
            if (frag instanceof FragIllustrations) {
                saveOnBackPressed((FragIllustrations) frag);
            } else if (frag instanceof FragTypingCompleteNew) {
                if (frag.getChildFragmentManager().getFragments().size() > 0) {
                    // remove child fragment
                    Fragment childFrag = frag.getChildFragmentManager()
                            .findFragmentById(R.id.container);
                    frag.getChildFragmentManager().beginTransaction().remove(childFrag).commit();
                } else {
                    navController.popFragments(2);
                    if( !Utilities.isLicensed(context)) {
                        showAds();
                    }
                }
            } else if (frag instanceof MenuListFragment) {
                navController.popFragment(null);
            } else {
                // handle edit verse new's secondary entry frag
                if (frag != null && frag instanceof FragEditVerseNew) {
                    if (frag.getChildFragmentManager().getFragments().size() > 0) {
                        // remove child fragment
                        Fragment childFrag = frag.getChildFragmentManager().findFragmentById(R.id.container);
                        frag.getChildFragmentManager().beginTransaction().remove(childFrag).commit();
                        return;
                    }
                }

                navController.popFragment();
            }
        } else if (!(navController.getCurrentFrag() instanceof FragMainMenu)) {
            if (navigationView != null) {
                navigationView.setSelectedItemId(R.id.action_home);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks before leaving an unsaved drawing. Yes saves and then runs the back handling again, and
     * no pops without saving; an already saved drawing pops at once.
     */
    public void saveOnBackPressed(final FragIllustrations frag) {
        if (!frag.getSavedState()) {
            new AlertStacked(context)
                    .setTitle(R.string.main_drawing)
                    .setMessage(R.string.main_drawing_msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            frag.saveDrawing();
                            handleBottomNavigation();

                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            navController.popFragment();

                        }
                    })
                    .show();
        } else {
            navController.popFragment();
        }
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called for configuration changes this activity handles itself, so views and fragments
        // stay in place on rotation. With FragMemorize showing and the keyboard open, the keyboard
        // is hidden and back handling leaves FragMemorize, unless something else already left it.
        // Afterwards the tablet side panel is added or hidden, and the insets are applied again.
        super.onConfigurationChanged(newConfig);
        
        Log.d("ActivityMain", "=== ORIENTATION CHANGE START ===");
        Log.d("ActivityMain", "API Level: " + Build.VERSION.SDK_INT);
        Log.d("ActivityMain", "New orientation: " + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "PORTRAIT"));
        Log.d("ActivityMain", "Device type: " + (Utilities.isTablet(this) ? "TABLET" : "PHONE"));

        // Check if we're in FragMemorize before orientation change
        boolean isInFragMemorize = isCurrentFragmentMemorize();
        Log.d("ActivityMain", "Currently in FragMemorize: " + isInFragMemorize);

        // Only the FragMemorize case gets the keyboard handling; other screens go straight to the
        // panel and inset work.
        if (isInFragMemorize) {
            // Check if keyboard is visible
            boolean keyboardVisible = isKeyboardVisible();
            Log.d("ActivityMain", "Keyboard visible before fix: " + keyboardVisible);

            // Keyboard visible + orientation change is the problem scenario
            if (keyboardVisible) {
                Log.d("ActivityMain", "Keyboard is visible during orientation change - this causes layout corruption on API < 36");
                
                // Check device type and API level
                boolean isTablet = Utilities.isTablet(this);
                // Phones on API 35 and lower, and phones on later versions, recheck after 200 ms;
                // tablets recheck on the next message.
                boolean apiLessThanOrEqual35 = Build.VERSION.SDK_INT <= 35;
                boolean isSpecialPhoneScenario = apiLessThanOrEqual35 && !isTablet;
                
                Log.d("ActivityMain", "Device type: " + (isTablet ? "TABLET" : "PHONE") + 
                      ", API: " + Build.VERSION.SDK_INT + 
                      ", Needs special phone fix: " + isSpecialPhoneScenario);
                
                if (isSpecialPhoneScenario) {
                    Log.d("ActivityMain", "PHONE API <= 35: Hiding keyboard and checking for navigation after 200ms delay");

                    hideKeyboard();

                    findViewById(android.R.id.content).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ActivityMain", "=== DELAYED NAVIGATION CHECK (200ms) ===");
                            boolean stillInMemorize = isCurrentFragmentMemorize();
                            Log.d("ActivityMain", "Still in FragMemorize after 200ms: " + stillInMemorize);
                            
                            // If FragMemorize is still current after the delay, back handling runs
                            // without touching the keyboard again, and the outcome is logged on
                            // the next frame.
                            if (stillInMemorize) {
                                Log.d("ActivityMain", "Auto-navigation did NOT happen - executing manual navigation");
                                Log.d("ActivityMain", "Current fragment before manual navigation: " + 
                                      (navController != null ? navController.getCurrentFrag().getClass().getSimpleName() : "null"));
                                Log.d("ActivityMain", "Is root fragment: " + 
                                      (navController != null ? navController.isRootFragment() : "navController null"));
                                
                                handleBottomNavigationWithoutKeyboard();
                                
                                findViewById(android.R.id.content).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("ActivityMain", "Current fragment after manual navigation: " + 
                                              (navController != null ? navController.getCurrentFrag().getClass().getSimpleName() : "null"));
                                        Log.d("ActivityMain", "Bottom navigation visible after manual: " + 
                                              (navigationView != null ? (navigationView.getVisibility() == View.VISIBLE) : "navigationView null"));
                                    }
                                });
                            } else {
                                Log.d("ActivityMain", "Auto-navigation already happened - no manual navigation needed");
                                Log.d("ActivityMain", "Current fragment after auto-navigation: " + 
                                      (navController != null ? navController.getCurrentFrag().getClass().getSimpleName() : "null"));
                                Log.d("ActivityMain", "Bottom navigation visible after auto: " + 
                                      (navigationView != null ? (navigationView.getVisibility() == View.VISIBLE) : "navigationView null"));

                                // Check if bottom navigation is actually visible
                                if (navigationView != null && navigationView.getVisibility() != View.VISIBLE) {
                                    Log.d("ActivityMain", "Auto-navigation happened but bottom nav hidden - showing it");
                                    showBottomBar();
                                }
                            }
                            Log.d("ActivityMain", "=== DELAYED NAVIGATION CHECK COMPLETE ===");
                        }
                    }, 200); 
                } else {
                    // For tablets and phones with API 36+
                    Log.d("ActivityMain", "Standard scenario: Hiding keyboard and checking for navigation");
                    
                    hideKeyboard();
                    
                    // A delay of 0 still posts the check, so it runs after the current
                    // configuration handling finishes.
                    final int navigationDelay = isTablet ? 0 : 200;
                    final String deviceType = isTablet ? "TABLET" : "PHONE";
                    Log.d("ActivityMain", deviceType + " - checking for navigation with " + navigationDelay + "ms delay");
                    
                    findViewById(android.R.id.content).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ActivityMain", "=== " + deviceType + " NAVIGATION CHECK (" + navigationDelay + "ms) ===");
                            boolean stillInMemorize = isCurrentFragmentMemorize();
                            Log.d("ActivityMain", "Still in FragMemorize after " + navigationDelay + "ms: " + stillInMemorize);
                            
                            // Same recheck as the phone branch, but the bottom bar visibility is
                            // not repaired here.
                            if (stillInMemorize) {
                                Log.d("ActivityMain", deviceType + ": Executing back navigation");
                                
                                // Execute the back navigation
                                handleBottomNavigationWithoutKeyboard();
                                
                                findViewById(android.R.id.content).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("ActivityMain", deviceType + " navigation result - current fragment: " + 
                                              (navController != null ? navController.getCurrentFrag().getClass().getSimpleName() : "null"));
                                        Log.d("ActivityMain", deviceType + " bottom navigation visible: " + 
                                              (navigationView != null ? (navigationView.getVisibility() == View.VISIBLE) : "navigationView null"));
                                    }
                                });
                            } else {
                                Log.d("ActivityMain", deviceType + ": Already navigated - no action needed");
                            }
                            Log.d("ActivityMain", "=== " + deviceType + " NAVIGATION CHECK COMPLETE ===");
                        }
                    }, navigationDelay);
                }
            } else {
                Log.d("ActivityMain", "Keyboard not visible - no intervention needed");
            }
        } else {
            Log.d("ActivityMain", "Not in FragMemorize - no keyboard fix needed");
        }
        
        if (Utilities.isTablet(this)) {
            FrameLayout left = (FrameLayout) findViewById(R.id.frameLeft);
            if (left != null) {
                // Landscape shows frameLeft and adds a FragLeftPanel unless one is already
                // attached.
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Show Frame Left: add the side menu if not added yet
                    left.setVisibility(View.VISIBLE);
                    if (getSupportFragmentManager().findFragmentById(R.id.frameLeft) == null) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.frameLeft, new FragLeftPanel())
                                .commit();
                    }
                } else {
                    // Hide Frame Left
                    Fragment bibleIntelligenceFrag = getSupportFragmentManager().findFragmentByTag("BibleIntelligence");
                    // In portrait, a visible BibleIntelligence fragment is asked to close itself.
                    // Otherwise the overlays are hidden directly, and frameLeft is hidden either
                    // way.
                    if (bibleIntelligenceFrag != null && bibleIntelligenceFrag.isVisible()) {
                        Log.d("ActivityMain", "Calling closeBibleIntelligence() during portrait orientation change");
                        // Notify BibleIntelligenceFragment to close
                        if (bibleIntelligenceFrag instanceof BibleIntelligenceFragment) {
                            BibleIntelligenceFragment bibleIntelligenceFragment = (BibleIntelligenceFragment) bibleIntelligenceFrag;
                            bibleIntelligenceFragment.closeBibleIntelligence();
                        }
                    } else {
                        // Only call setModalOverlayVisible(false) when NOT handling BibleIntelligence
                        setModalOverlayVisible(false);
                    }
                    left.setVisibility(View.GONE);
                }
            }
        }

        // Handle window insets after configuration change
        setupWindowInsets();

        Log.d("ActivityMain", "=== ORIENTATION CHANGE END ===");
    }

    /**
     * Wires the bottom navigation to the controller. A selection sets its tab's title, toolbar and
     * orientation lock, then switches to the matching index. Reselecting a tab clears that tab's
     * stack back to its root. Icon tints are removed so the icons keep their own colors.
     */
    private void initNavigationView() {
        navigationView = (BottomNavigationView) findViewById(R.id.navigation);
        // The icons keep their own colours; the label's colour marks the selected tab.
        navigationView.setItemIconTintList(null);
        addBadge();
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // While the verse sheet is open, the switch is skipped; returning true still lets
                // the view mark the tapped item as selected.
                if (mIsBottomMenuVisible) {
                    return mIsBottomMenuVisible;
                }
                String title = "";
                int index = -1;
                switch (item.getItemId()) {
                    // Home leaves the title empty. The String setter ignores empty text, so the
                    // previous title stays until the home screen sets its own.
                    case R.id.action_home:
                        Utilities.UnlockOrientation(context);
                        index = 0;
                        break;
                    case R.id.action_my_verses:
                        title = getString(R.string.myverses_title);
                        showToolbar();
                        Utilities.UnlockOrientation(context);
                        index = 1;
                        break;
                    case R.id.action_review:
                        title = getString(R.string.review_title);
                        showToolbar();
                        Utilities.UnlockOrientation(context);
                        index = 2;
                        break;
                    // The Bible tab locks phones in portrait and leaves the toolbar to the Bible
                    // screen; tablets may still rotate.
                    case R.id.action_my_bible:
                        title = getString(R.string.my_bible_title);
                        if (!Utilities.isTablet(context)) {
                            Utilities.LockInPortraitOrientation(context);
                        }
                        index = 3;
                        break;
                    case R.id.action_groups:
                        title = getString(R.string.item_groups);
                        showToolbar();
                        Utilities.UnlockOrientation(context);
                        index = 4;
                        break;
                }
                // On tablets, a non-tab fragment over frameRight is popped first, so the new tab
                // is not hidden beneath it.
                if (Utilities.isTablet(context)) {
                    clearNonNavControllerFragments();
                }
                setToolbarTitle(title);
                // During onboarding the controller holds only the welcome root, so switchTab is
                // skipped.
                if (!OnboardingState.inProcess(context)) {
                    navController.switchTab(index);
                }
                return true;
            }
        });
        navigationView.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(MenuItem item) {
                // Reselecting a tab pops its stack to the root.
                navController.clearStack();
            }
        });
    }
    
    /**
     * Every change to the activity's fragment back stack re-evaluates the overlays. Popping
     * BibleIntelligence or a similar fragment therefore hides them once no special fragment
     * remains.
     */
    private void initFragmentBackStackListener() {
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.d("ActivityMain", "*** BACK STACK CHANGED ***");
                Log.d("ActivityMain", "  backStackEntryCount: " + getSupportFragmentManager().getBackStackEntryCount());
                
                // Log all current fragments for debugging
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment != null && fragment.isVisible()) {
                        String tag = fragment.getTag();
                        Log.d("ActivityMain", "  Active fragment: " + fragment.getClass().getSimpleName() + " (tag: " + tag + ")");
                    }
                }
                
                // Check if we should update modal overlay visibility based on current fragments
                checkAndUpdateModalOverlay();
            }
        });
    }
    
    /**
     * This path only ever hides the overlays; showing them is left to other callers of
     * setModalOverlayVisible(true).
     */
    private void checkAndUpdateModalOverlay() {
        // Check if BibleIntelligence fragment or other special fragments are still present
        boolean hasSpecialFragments = hasSpecialOverlayFragments();
        Log.d("ActivityMain", "  hasSpecialFragments: " + hasSpecialFragments);
        
        if (!hasSpecialFragments) {
            // No special fragments found, hide modal overlay
            Log.d("ActivityMain", "  -> Calling setModalOverlayVisible(false) due to no special fragments");
            setModalOverlayVisible(false);
        } else {
            Log.d("ActivityMain", "  -> Keeping modal overlay visible due to special fragments");
        }
    }
    /**
     * Depends on the bottom navigation's internal layout: child 0 is the menu view, and its child
     * 2 is the third item, which gets the counter in its top end corner. navigationView must
     * already be set.
     */
    private void addBadge() {
        BottomNavigationMenuView navigationBarMenuView = (BottomNavigationMenuView) navigationView.getChildAt(0);
        //get notification icon by position
        BottomNavigationItemView itemView = (BottomNavigationItemView) navigationBarMenuView.getChildAt(2);

        // Inflated with the navigation view as parent only for layout parameters; it is attached
        // to the item view below.
        badge = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.notification_badge, navigationView, false);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.END;
        params.setMargins(0,
                getResources().getDimensionPixelSize(R.dimen.DimenExp_5),
                getResources().getDimensionPixelSize(R.dimen.DimenExp_14), 0);
        badge.setLayoutParams(params);
        itemView.addView(badge);
        addDivider();
    }
    
    // Add a thin divider line above the bottom nav
    private void addDivider() {
        View divider = new View(context);
        divider.setBackgroundColor(Color.parseColor("#bbbbbb"));
        // A height of 1 is one pixel, not one dp, so the line stays one pixel thick at every
        // density.
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
        params.gravity = Gravity.TOP;
        divider.setLayoutParams(params);
        navigationView.addView(divider);
    }
    
    /**
     * Starts a background count that uses this activity's doInBackGround and onResultReceived.
     * Each call makes a new task, and only the latest is kept for onPause to cancel.
     */
    private void setReviewCounter() {
        mCounterTask = new DbHandlerTask<>(this);
        mCounterTask.execute();
    }
    
    /**
     * Handles edge-to-edge window insets for all screen sizes and orientations.
     * Ensures UI content doesn't get overlapped by system bars.
     */
    private void setupWindowInsets() {
        // Get device orientation and type for context-specific padding
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isTablet = Utilities.isTablet(this);
        boolean isPhone = !isTablet;

        // Phones in landscape hide the status bar, and a swipe brings it back for a moment; every
        // other case shows it. API 30 and later use the insets controller, and older versions use
        // the fullscreen window flag.
        if (isLandscape && isPhone) {
            // Hide the status bar in landscape on phones
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsetsCompat.Type.statusBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            // Clear fullscreen in other orientations/devices
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.show(WindowInsetsCompat.Type.statusBars());
                }
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        // Captured at call time because the listener runs later. Each configuration change calls
        // this method again and replaces the listener.
        final boolean phoneLandscapeMode = isLandscape && isPhone;
        // Pads each region on the sides that meet system bars, then consumes the system-bar insets
        // so child views do not pad for them a second time.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Apply insets to main container with context-specific status bar handling
            View toolView = findViewById(R.id.tool);
            if (toolView != null) {
                if (phoneLandscapeMode) {
                    // Phone in landscape: no top padding (status bar hidden)
                    toolView.setPadding(insets.left, 0, insets.right, toolView.getPaddingBottom());
                } else {
                    // Other orientations/devices: apply status bar padding
                    toolView.setPadding(insets.left, insets.top, insets.right, toolView.getPaddingBottom());
                }
            }

            // Apply insets to bottom navigation
            View bottomLayout = findViewById(R.id.bottom_layout);
            if (bottomLayout != null) {
                // Bottom padding lifts the navigation area clear of the system navigation bar, and
                // the sides follow the left and right insets.
                bottomLayout.setPadding(insets.left, bottomLayout.getPaddingTop(), insets.right, insets.bottom);
            }
            
            // Apply insets to left panel (tablet only)
            View frameLeft = findViewById(R.id.frameLeft);
            if (frameLeft != null) {
                // Only the left edge of frameLeft touches a system bar, so only its left padding
                // follows the insets.
                frameLeft.setPadding(insets.left, frameLeft.getPaddingTop(), frameLeft.getPaddingRight(), frameLeft.getPaddingBottom());
            }
            
            // Apply insets to right ad area
            View rightAd = findViewById(R.id.vsRightAd);
            if (rightAd != null) {
                rightAd.setPadding(rightAd.getPaddingLeft(), rightAd.getPaddingTop(), insets.right, rightAd.getPaddingBottom());
            }

            // Apply insets to modal overlays
            View modalOverlay = findViewById(R.id.modal_overlay);
            if (modalOverlay != null) {
                modalOverlay.setPadding(insets.left, modalOverlay.getPaddingTop(), insets.right, modalOverlay.getPaddingBottom());
            }
            
            View modalOverlayRight = findViewById(R.id.modal_overlay_right);
            if (modalOverlayRight != null) {
                modalOverlayRight.setPadding(modalOverlayRight.getPaddingLeft(), modalOverlayRight.getPaddingTop(), insets.right, modalOverlayRight.getPaddingBottom());
            }
            
            View modalOverlayFrameRight = findViewById(R.id.modal_overlay_frame_right);
            if (modalOverlayFrameRight != null) {
                modalOverlayFrameRight.setPadding(insets.left, modalOverlayFrameRight.getPaddingTop(), insets.right, modalOverlayFrameRight.getPaddingBottom());
            }

            // Apply insets to right fragment container with landscape orientation logic
            View frameRight = findViewById(R.id.frameRight);
            // On landscape tablets, frameRight is padded with its current values, which leaves it
            // unchanged; elsewhere its sides follow the insets.
            if (frameRight != null) {
                // Tablet in landscape: keep the current padding
                if (Utilities.isTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    frameRight.setPadding(frameRight.getPaddingLeft(), frameRight.getPaddingTop(), frameRight.getPaddingRight(), frameRight.getPaddingBottom());
                } else {
                    // In other orientations, keep dynamic left padding based on insets
                    frameRight.setPadding(insets.left, frameRight.getPaddingTop(), insets.right, frameRight.getPaddingBottom());
                }
            }

            // Consume the system bar insets
            return new WindowInsetsCompat.Builder(windowInsets)
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.NONE)
                .build();
        });
    }
    
    /**
     * Due count equals mastered minus current: 12 mastered and 9 current give a badge of 3.
     */
    @Override
    public Void doInBackGround() {
        ScriptureBrain brain = ScriptureBrain.getInstance(context);
        mDueVerses = brain.getVersesMasteredCount() - brain.getVersesCurrentCount();
        return null;
    }
    
    /**
     * Returns without effect when no badge exists, as in onboarding.
     */
    @Override
    public void onResultReceived(Void result) {
        if (badge == null) {
            return;
        }
        // Zero or negative counts make the badge INVISIBLE, which still keeps its space in the
        // layout.
        if (mDueVerses > 0) {
            badge.setVisibility(View.VISIBLE);
            badge.setText(String.valueOf(mDueVerses));
        } else {
            badge.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Maps menu indexes to tabs. Indexes 0, 1, 2, 3 and 6 select home, my verses, review, Bible
     * and groups through the bottom navigation, so its listener performs the switch. Indexes 4 and
     * 5 push stats or settings onto the current tab, and -1 rebuilds the navigation. Other values
     * only clear the title.
     */
    @Override
    public void onMainMenuItemClicked(int indexClicked) {
        // clear fade anim when menu item clicked
        clearTitleAnim();
        switch(indexClicked) {
            case -1:
                clearAllBottomNavigation();
                break;
            case 1:
                navigationView.setSelectedItemId(R.id.action_my_verses);
                break;
            case 3:
                navigationView.setSelectedItemId(R.id.action_my_bible);
                break;
            case 6:
                navigationView.setSelectedItemId(R.id.action_groups);
                break;
            // Stats and settings are pushed with the regular toolbar shown.
            case 4:
            case 5:
                STFragment frag;
                if (indexClicked == 4) {
                    frag = new FragStats();
                } else {
                    frag = new FragSettings();
                }
                showToolbar();
                navController.pushFragment(frag);
                break;
            case 2:
                navigationView.setSelectedItemId(R.id.action_review);
                break;
            case 0:
                navigationView.setSelectedItemId(R.id.action_home);
                break;
        }
    }
    
    /**
     * A login opened by share() ends here and retries the share, with sharingFromSource still set
     * from the first attempt.
     */
    @Override
    public void onLoginSuccess(AccessToken loginResult) {
        share();
    }

    @Override
    public void onDataReceived(final Map<String, Object> data) {
        mDataReceived = data;
    }

    /**
     * Never returns null; when nothing was received yet, it returns a new empty map each time.
     */
    public Map<String, Object> getDataReceived() {
        if (mDataReceived == null) {
            return new HashMap<String, Object>();
        }
        return mDataReceived;
    }

    
    /**
     * Hides the badge and starts a fresh count, then drops every tab stack by building a new
     * controller on tab 0 without saved state.
     */
    private void clearAllBottomNavigation() {
        badge.setVisibility(View.INVISIBLE);
        setReviewCounter();
        initNavController(null, OnboardingState.inProcess(context));
    }

    /**
     * Without a valid token, the badge dialog is closed and the login screen is pushed with
     * call_fb set; onLoginSuccess calls this again. With a token, the badge drawable is posted
     * through the share dialog, and the source then decides which button to hide, what to pay and
     * what to log. Points are paid right after the dialog opens, whatever the share's outcome.
     */
    private void share() {
        if (!FacebookIsLoggedIn()) {
	        Fragment loginFragment = new FragLogin();
            Bundle extras = new Bundle();
            extras.putBoolean("call_fb", true);
	        loginFragment.setArguments(extras);

	        if ( dlgBadge != null ) {
				dlgBadge.dismiss();
			}

            mReShare = true;
	        navController.pushFragment(loginFragment);
            
        } else {
	        String FirstName = Preferences.getString("FBFirstName", "");
            FirstName = FirstName.equals("") ? "I" : FirstName;
            
			String strMsg =getString(R.string.main_badge_received)
					.replace("~placeholder1~", FirstName)
					.replace("~placeholder2~", sBadgeName );

			String strCaption = getString(R.string.main_badge_caption)
					.replace("~placeholder1~", sBadgeName)
					.replace("~placeholder2~", sBadgeDescription) ;

			String strName = getString(R.string.main_badge_earn);

			SharePhoto photo = new SharePhoto.Builder()
				.setBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier((sBadgeResourceName != null) ? sBadgeResourceName : "","drawable", Utilities.getPackageName(context))))
				.build();

			SharePhotoContent content = new SharePhotoContent.Builder()
				.addPhoto(photo)
				.build();

			new ShareDialog(this).show(content);

			// Take appropriate facebook action based on what the user wants to share
			if ( sharingFromSource == sharingFrom.levelUpPopUp ) {
				// A level share hides its button and pays 10 points once per level-up, guarded by
				// fbSharingPointsAwardedLevel.
				btnShareOnFacebookLevel.setVisibility(View.GONE);
				if (!fbSharingPointsAwardedLevel) {
					fbSharingPointsAwardedLevel = true;

					RewardsSystemMethods.givePoints(10, context);
					Toast.makeText(context.getApplicationContext(), "10 ".concat(getString(R.string.main_ten_points)), Toast.LENGTH_LONG).show();
				}

				Utilities.LogAnalyticsEvent(context, "facebook", "share", "levelUp", iLevel);

			} else if ( sharingFromSource == sharingFrom.badgePopUp )  {

				this.btnShareOnFacebookBadge.setVisibility(View.GONE);

				// Badge popup shares pay through GivePointsForBadge each time this branch runs.
				GivePointsForBadge();

				Utilities.LogAnalyticsEvent(context, "facebook", "share", sBadgeName, iLevel);

			} else if ( sharingFromSource == sharingFrom.badgeFragment ) {

				GivePointsForBadge();

				Utilities.LogAnalyticsEvent(context, "facebook", "share", sBadgeName, iLevel);
			} else {
				// With no source set, only the verse analytics label is logged, and no points are
				// paid.
				Utilities.LogAnalyticsEvent(context, "facebook", "share", "verse", iLevel);
			}
        }
    }

    /**
     * Handles taps in the verse action sheet. Actions that use verses read mSelectedVerses from
     * onVerseSelected and return early when it is empty or null. Notes, tags and memorize act on
     * the first selected verse only.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.txtSelection:
                TextView txtSelection = (TextView) findViewById(R.id.txtSelection);
                // The label doubles as the state. Select all selects every verse in the pager and
                // flips the label; the other label clears the selection and resets the pager.
                if (txtSelection.getText().toString().equalsIgnoreCase(getString(R.string.bm_select_all))) {
                    txtSelection.setText(getString(R.string.bm_select_none));
                    Fragment currentFrag = navController.getCurrentFrag();
                    if (currentFrag != null && currentFrag instanceof MemoryBiblePagerFragment) {
                        ((MemoryBiblePagerFragment) currentFrag).selectAllVerses();
                    }
                } else {
                    txtSelection.setText(getString(R.string.bm_select_all));
                    // Clear selections
                    onVerseSelected(0, null, null, null, null);
                    removeSelectedVerses();
                }
                break;
            case R.id.bottom_menu_notes:
                hideBottomMenu();
                if (mSelectedVerses == null || mSelectedVerses.isEmpty()) return;
                // Notes open for the first selected verse in the current translation, book and
                // chapter.
                Versification.VerseReference reference = new Versification.VerseReference(
                        Versification.getInstance().getCurrentBibleTranslationId(),
                        Versification.getInstance().getCurrentBibleBookIndex(),
                        Versification.getInstance().getCurrentBibleChapter(),
                        mSelectedVerses.get(0), 0);
                navController.pushFragment(BibleNotesFragment.newInstance(reference));
                break;
            case R.id.bottom_menu_tags:
                hideBottomMenu();
                if (mSelectedVerses == null || mSelectedVerses.isEmpty()) return;
                reference = new Versification.VerseReference(
                        Versification.getInstance().getCurrentBibleTranslationId(),
                        Versification.getInstance().getCurrentBibleBookIndex(),
                        Versification.getInstance().getCurrentBibleChapter(),
                        mSelectedVerses.get(0), 0);
                navController.pushFragment(BibleTagsFragment.newInstance(reference, false));
				break;
            case R.id.bottom_menu_share:
                shareBibleVerse();
                break;
            case R.id.bottom_menu_bible_intelligence:
                // One button serves both features: it opens BibleIntelligence when that is
                // enabled, and cross references otherwise. showBottomMenu sets its icon and title
                // to match.
                if (BibleIntelligence.isEnabled()) {
                    handleBibleIntelligence();
                } else {
                    handleCrossReferences();
                }
                break;
            case R.id.bottom_menu_memorize:
                hideBottomMenu();
                if (mSelectedVerses == null || mSelectedVerses.isEmpty()) return;
                // With no status for the first selected verse, the add-verses screen opens with
                // the chapter text, statuses and user verses. With any status, review in
                // FragMemorize starts.
                Integer verseStatus = mVerseStatuses.get(mSelectedVerses.get(0));
                if (verseStatus == null) {
                    showToolbar();
                    AddBibleVersesFragment addBibleVersesFragment = AddBibleVersesFragment.newInstance(mSelectedVerses);
                    addBibleVersesFragment.mSpannableChapter = mSpannableChapter;
                    addBibleVersesFragment.mVerseStatuses = mVerseStatuses;
                    addBibleVersesFragment.mUserVerses = mUserVerses;
                    navController.pushFragment(addBibleVersesFragment);
                } else {
                    // Loads only memorized verses of the current chapter; this record set drives
                    // the combine dialog below.
                    final Recordset finalRs = getRsForMemorizedVerses();

                    final Fragment fragment = new FragMemorize();
                    final Bundle b = new Bundle();
                    b.putString("collectionGuid", Utilities.getEmptyGuid());
                    b.putSerializable("record_set", finalRs);
                    // With more than one memorized verse in the chapter and a nonzero status, a
                    // dialog offers ways to combine the review. Otherwise, every user verse of the
                    // chapter is loaded, and review starts at the selected one.
                    if (finalRs.recordCount > 1
                            && mVerseStatuses.get(mSelectedVerses.get(0)) != 0) {
                        final ArrayList<Integer> aiVersesToType = new ArrayList<>();

                        int index = 0;
                        for (int i = 0; i < finalRs.recordCount; i++) {
                            // Priority is the number of days until the next review, so below 1
                            // means due within a day or overdue; -2.5 is two and a half days late.
                            // The first such row becomes the start index.
                            float priority = Float.valueOf(finalRs.getData(i, "Priority"));
                            if (priority < 1) {
                                if (aiVersesToType.isEmpty()) {
                                    b.putInt("iIndex", i);
                                    index = i;
                                }
                                aiVersesToType.add(i);
                            }
                        }
                        AlertStacked dlg = new AlertStacked(context);
                        dlg.setTitle(R.string.bible_rev_comb);
                        dlg.setMessage(R.string.bible_rev_msg);
                        dlg.setPositiveButton(R.string.collection_combine_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showToolbar();
                                b.putInt("iIndex", getIndexOfVerse(finalRs));
                                fragment.setArguments(b);
                                navController.pushFragment(fragment);
                            }
                        });
                        // Combined review starts at the selected verse and includes every later
                        // row: with the selected verse at row 2 of 5, the rows are 2, 3 and 4.
                        dlg.setPositiveButton(R.string.collection_combine_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showToolbar();
                                b.putInt("iIndex", getIndexOfVerse(finalRs));
                                aiVersesToType.clear();
                                for (int i = b.getInt("iIndex"); i < finalRs.recordCount; i++) {
                                    aiVersesToType.add(i);
                                }
                                b.putString("reviewAll", "");
                                b.putIntegerArrayList("ai_verses", aiVersesToType);
                                fragment.setArguments(b);
                                navController.pushFragment(fragment);
                            }
                        });

                        // Offered only when some verse is due: review then covers just the due
                        // rows, starting at the first of them.
                        if (!aiVersesToType.isEmpty()) {
                            final int finalIndex = index;
                            dlg.setPositiveButton(R.string.bible_rev_comb_all, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showToolbar();
                                    b.putString("reviewAll", "");
                                    b.putInt("iIndex", finalIndex);
                                    b.putIntegerArrayList("ai_verses", aiVersesToType);
                                    fragment.setArguments(b);
                                    navController.pushFragment(fragment);
                                }
                            });
                        }

                        dlg.setNegativeButton(android.R.string.cancel, null);
                        dlg.show();
                    } else {
                        // One memorized verse or a zero status: the record set is replaced by all
                        // of the user's verses in the chapter, memorized or not.
                        showToolbar();
                        Recordset rsForChapter = getRsForChapter();
                        b.putSerializable("record_set", rsForChapter);
                        b.putInt("iIndex", getIndexOfVerse(rsForChapter));
                        fragment.setArguments(b);
                        navController.pushFragment(fragment);
                    }
                }
                break;
        }
    }

    /**
     * Loads the user's memorized, non-deleted verses in the current book and chapter, ordered by
     * start verse with longer ranges first. Reference is built as book, chapter, colon and start
     * verse, with a dash and the end verse only for ranges, as in John 3:16-17. Priority is days
     * until the next review, as read in onClick.
     */
    private Recordset getRsForMemorizedVerses() {
        String memorizedVerses = TextUtils.join(",", mSelectedVerses);

        Map.Entry<Integer, Integer> bibleReference = Versification.getInstance().getCurrentChapterAndBook();
        return Query.SELECT("DISTINCT memoryVerseGuid, a.refbook || ' ' || a.refchapter || ':' || a.refversestart || " +
                "CASE WHEN a.refversestart != a.refverseend THEN '-' || a.refverseend ELSE '' END as Reference," +
                " memorized, successcount, verseText, " +
                "JulianDay(NextReviewOn) - JulianDay('now') AS Priority, CurrentBucket, " +
                "MaxBucket, refBook, refChapter, refVerseStart, refVerseEnd, verseAudioRecorded, referenceAudioRecorded, " +
                "lastMemorizedOn, lastVerseRecordingDate, LastReferenceRecordingDate, illustrated, lastillustrationdate, abbreviation, 0 AS versesDue")
            .FROM("memoryverses a LEFT JOIN Bibles c ON a.BibleId = c.BibleId")
            .WHERE("a.deleted", "0")
            .AND("memorized = 1")
            .AND("username", Utilities.getUserName(context))
            .AND("refBook", Versification.getInstance().getBibleBookName(bibleReference.getValue()))
            .AND("refChapter", String.valueOf(bibleReference.getKey()))
            .ORDERBY("a.refversestart, a.refverseend desc").ExecuteRecordset(context);
    }
    
    /**
     * Same query as getRsForMemorizedVerses, without the memorized filter, so it returns every
     * user verse in the chapter.
     */
    private Recordset getRsForChapter() {
        Map.Entry<Integer, Integer> bibleReference = Versification.getInstance().getCurrentChapterAndBook();
        return Query.SELECT("DISTINCT memoryVerseGuid, a.refbook || ' ' || a.refchapter || ':' || a.refversestart || " +
                "CASE WHEN a.refversestart != a.refverseend THEN '-' || a.refverseend ELSE '' END as Reference," +
                " memorized, successcount, verseText, " +
                "JulianDay(NextReviewOn) - JulianDay('now') AS Priority, CurrentBucket, " +
                "MaxBucket, refBook, refChapter, refVerseStart, refVerseEnd, verseAudioRecorded, referenceAudioRecorded, " +
                "lastMemorizedOn, lastVerseRecordingDate, LastReferenceRecordingDate, illustrated, lastillustrationdate, abbreviation, 0 AS versesDue")
                .FROM("memoryverses a LEFT JOIN Bibles c ON a.BibleId = c.BibleId")
                .WHERE("a.deleted", "0")
                .AND("username", Utilities.getUserName(context))
                .AND("refBook", Versification.getInstance().getBibleBookName(bibleReference.getValue()))
                .AND("refChapter", String.valueOf(bibleReference.getKey()))
                .ORDERBY("a.refversestart, a.refverseend desc").ExecuteRecordset(context);
    }

    /**
     * Returns the first row whose verse range contains the first selected verse. Selected verse 17
     * with rows 1-3, 16-17 and 18 gives 1. When no range contains it, the result is row 0.
     */
    private int getIndexOfVerse(Recordset finalRs) {
        int position = 0;
        for (Record data : finalRs.Rows) {
            int startVerse = Integer.valueOf(data.getData("refVerseStart"));
            int endVerse = Integer.valueOf(data.getData("refVerseEnd"));
            if (mSelectedVerses.get(0) >= startVerse && mSelectedVerses.get(0) <= endVerse) {
                return position;
            }
            ++position;
        }
        return 0;
    }

    /**
     * The Bible pager calls this with the current selection, and this class calls it with a zero
     * count and nulls to clear one. A positive count shows the sheet, sets its count and labels
     * the memorize action Review when the first verse has a nonzero status.
     */
    @Override
    public void onVerseSelected(int count, ArrayList<Integer> selectedVerses, HashMap<Integer, Integer> versesStatus,
                                SpannableStringBuilder spannableBuilder, Recordset rs) {

        mSelectedVerses = selectedVerses;
        mVerseStatuses = versesStatus;
        mSpannableChapter = spannableBuilder;
        mUserVerses = rs;

        if (count > 0) {
            showBottomMenu();
            final BottomSheetMenu bottomMenu = (BottomSheetMenu) findViewById(R.id.bottom_menu);
            bottomMenu.setCount(mSelectedVerses.size());
            // A missing status or a zero status both give the Memorize label.
            if (mVerseStatuses.get(mSelectedVerses.get(0)) != null && mVerseStatuses.get(mSelectedVerses.get(0)) != 0) {
                ((BottomActionView)findViewById(R.id.bottom_menu_memorize)).setTitle(getString(R.string.item_review));
            } else {
                ((BottomActionView)findViewById(R.id.bottom_menu_memorize)).setTitle(getString(R.string.bm_memorize));
            }

        } else {
            hideBottomMenu();
        }
    }

    /**
     * Replaces the bottom navigation and bottom ad with the action sheet, only when the sheet is
     * gone, so repeated selections do not restart the slide.
     */
    private void showBottomMenu() {
        if (findViewById(R.id.bottom_menu).getVisibility() == View.GONE) {
            ((BottomSheetMenu) findViewById(R.id.bottom_menu)).setClickListener(this);

            // The navigation is hidden and disabled, so it cannot switch tabs under the sheet.
            findViewById(R.id.navigation).setVisibility(View.GONE);
            // Hide ads when showing bottom menu
            findViewById(R.id.vsBottomAd).setVisibility(View.GONE);
            // Disable the bottom navigation controls click
            disableBottomNavigation();
            
            // Update icon header based on Bible Intelligence setting
            boolean bibleIntelligenceEnabled = BibleIntelligence.isEnabled();
            // The button label and icon follow the current BibleIntelligence setting each time the
            // sheet opens.
            BottomActionView bottomMenuBibleIntelligence = findViewById(R.id.bottom_menu_bible_intelligence);
            if (bottomMenuBibleIntelligence != null) {
                if (bibleIntelligenceEnabled) {
                    bottomMenuBibleIntelligence.setIcon(R.drawable.ic_waveform_red_large);
                    bottomMenuBibleIntelligence.setTitle(getString(R.string.bm_intelligence));
                } else {
                    bottomMenuBibleIntelligence.setIcon(R.drawable.ic_cross_ref_red);
                    bottomMenuBibleIntelligence.setTitle(getString(R.string.bm_cross_refs));
                }
            }

            findViewById(R.id.bottom_menu).setVisibility(View.VISIBLE);
            slideUp(findViewById(R.id.bottom_menu));
            mIsBottomMenuVisible = true;
        }
    }

    /**
     * Reverses showBottomMenu only when the sheet is visible. It restores and enables the
     * navigation, restarts ads for unlicensed users and resets the selection label to Select all.
     */
    private void hideBottomMenu() {
        if (findViewById(R.id.bottom_menu).getVisibility() == View.VISIBLE) {
            // Show bottom navigation
            findViewById(R.id.navigation).setVisibility(View.VISIBLE);

            // Enabled the bottom navigation controls after hide the bottom menu
            enableBottomNavigation();

            // Unlicensed users get the ad rotation back as the sheet closes.
            if( !Utilities.isLicensed(context)) {
                showAds();
            }

            slideDown(findViewById(R.id.bottom_menu));
            fadeIn(findViewById(R.id.nav_ad));
            mIsBottomMenuVisible = false;
			((TextView) findViewById(R.id.txtSelection)).setText(getString(R.string.bm_select_all));
        }
    }

    /**
     * Turns off click, focus and context clicks on the navigation view itself; item taps are also
     * blocked by the mIsBottomMenuVisible check in its listener.
     */
    private void disableBottomNavigation() {
        navigationView.setEnabled(false);
        navigationView.setFocusable(false);
        navigationView.setFocusableInTouchMode(false);
        navigationView.setClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            navigationView.setContextClickable(false);
        }
        navigationView.setOnClickListener(null);
    }

    /**
     * Re-enables everything disableBottomNavigation turned off.
     */
    private void enableBottomNavigation() {
        navigationView.setEnabled(true);
        navigationView.setFocusable(true);
        navigationView.setFocusableInTouchMode(true);
        navigationView.setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            navigationView.setContextClickable(true);
        }
        navigationView.setOnClickListener(null);
    }

    /**
     * Animates from one view height below its place up into position over 500 ms; fill-after keeps
     * the end position.
     */
    public void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
        Animation animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    public void slideDown(View view) {
        view.setVisibility(View.GONE);
        view.setClickable(false);
        Animation animation = new TranslateAnimation(0, 0, 0, view.getHeight() + 50);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    private void fadeOut(View view) {
        Animation animFadeOut = new AlphaAnimation(1.0f, 0.0f);
        animFadeOut.setInterpolator(new DecelerateInterpolator());
        animFadeOut.setDuration(500);
        animFadeOut.setFillAfter(true);
        view.setAnimation(animFadeOut);
    }
    
    /**
     * setAnimation only attaches the animation, which starts when the view is next drawn.
     */
    private void fadeIn(View view) {
        Animation animFadeIn = new AlphaAnimation(0.0f, 1.0f);
        animFadeIn.setInterpolator(new DecelerateInterpolator());
        animFadeIn.setDuration(500);
        animFadeIn.setFillAfter(true);
        view.setAnimation(animFadeIn);
    }
    
    /**
     * Passes the current book name, chapter, selected verse numbers and translation abbreviation
     * to the helper, which opens the panel. The sheet is closed first, even when the feature is
     * disabled or nothing is selected.
     */
    private void handleBibleIntelligence() {
        hideBottomMenu();
        
        // Check if Bible Intelligence is enabled
        if (!BibleIntelligence.isEnabled()) {
            return;
        }
        
        if (mSelectedVerses == null || mSelectedVerses.isEmpty()) {
            Log.w("ActivityMain", "Cannot show Bible Intelligence - no verses selected");
            return;
        }
        
        // Get current Bible context
        String bookName = Versification.getInstance().getCurrentBibleBookName();
        int chapter = Versification.getInstance().getCurrentBibleChapter();
        // The selected verse numbers become an int array in selection order.
        int[] verseArray = mSelectedVerses.stream().mapToInt(Integer::intValue).toArray();
        
        // Get current translation from Versification instance
        Versification.BibleTranslation currentTranslation = Versification.getInstance().getCurrentBibleTranslation();
        // A missing translation falls back to the abbreviation given here.
        String translationAbbreviation = currentTranslation != null ? currentTranslation.mAbbreviation : "KJV"; // Default to KJV if null
        
        // Launch Bible Intelligence
        BibleIntelligenceHelper.showBibleIntelligence(
            this,
            bookName,
            chapter,
            verseArray,
            null,
            translationAbbreviation
        );
    }
    
    /**
     * Verse numbers travel as strings under selectedVerses, so [3, 5] becomes ["3", "5"]; book and
     * chapter are not passed.
     */
    private void handleCrossReferences() {
        hideBottomMenu();
        
        if (mSelectedVerses == null || mSelectedVerses.isEmpty()) {
            Log.w("ActivityMain", "Cannot show Cross References - no verses selected");
            return;
        }
        
        // Create Cross References Fragment
        CrossReferencesFragment crossRefsFragment = new CrossReferencesFragment();
        
        // Pass selected verses to the fragment
        Bundle args = new Bundle();
        // Strings are built from the Integer list in selection order.
        ArrayList<String> selectedVerseStrings = new ArrayList<>();
        for (int verse : mSelectedVerses) {
            selectedVerseStrings.add(String.valueOf(verse));
        }
        args.putStringArrayList("selectedVerses", selectedVerseStrings);
        crossRefsFragment.setArguments(args);
        
        // Navigate to Cross References Fragment
        navController.pushFragment(crossRefsFragment);
    }
    
    /**
     * Any exception while asking the controller is logged and treated as not in FragMemorize.
     */
    private boolean isCurrentFragmentMemorize() {
        try {
            if (navController != null) {
                Fragment currentFragment = navController.getCurrentFrag();
                boolean isFragMemorize = currentFragment instanceof FragMemorize;
                Log.d("ActivityMain", "Current fragment type: " + 
                      (currentFragment != null ? currentFragment.getClass().getSimpleName() : "null") + 
                      ", isFragMemorize: " + isFragMemorize);
                return isFragMemorize;
            }
        } catch (Exception e) {
            Log.e("ActivityMain", "Error checking current fragment: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * Estimates the keyboard from how much of the content view lies outside the visible window
     * frame. At density 2.75 the threshold is 550 px, so a 2000 px view with 1300 px visible (a
     * 700 px difference) counts as open.
     */
    private boolean isKeyboardVisible() {
        View rootView = findViewById(android.R.id.content);
        if (rootView == null) {
            Log.d("ActivityMain", "Cannot check keyboard visibility - root view is null");
            return false;
        }
        
        // Get the height of the screen
        int screenHeight = rootView.getHeight();
        
        // Get the height of the window's content area
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int visibleHeight = r.height();
        
        // Calculate the difference
        int heightDiff = screenHeight - visibleHeight;
        
        // Keyboard is considered visible if height difference is more than 200dp
        float density = getResources().getDisplayMetrics().density;
        // 200 dp converted to pixels for the current screen density.
        float threshold = 200 * density; // Convert dp to pixels
        
        boolean isVisible = heightDiff > threshold;
        Log.d("ActivityMain", "Keyboard detection - screenHeight: " + screenHeight + 
              ", visibleHeight: " + visibleHeight + 
              ", heightDifference: " + heightDiff + 
              ", threshold: " + threshold + 
              ", keyboard visible: " + isVisible);
        
        return isVisible;
    }
    
    /**
     * Hides the keyboard through the focused view and clears that view's focus. With no focus it
     * uses the content view's window token, and it logs any exception instead of throwing.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Prefers the focused view's token, because the keyboard is attached to that
                // window's input target.
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    Log.d("ActivityMain", "Hiding keyboard using InputMethodManager from focused view: " + currentFocus.getClass().getSimpleName());
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    
                    currentFocus.clearFocus();
                } else {
                    Log.d("ActivityMain", "No focused view, hiding keyboard from content view");
                    View contentView = findViewById(android.R.id.content);
                    if (contentView != null) {
                        imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
                    }
                }
            } else {
                Log.d("ActivityMain", "InputMethodManager is null");
            }
        } catch (Exception e) {
            Log.e("ActivityMain", "Error hiding keyboard: " + e.getMessage());
        }
    }
    
    private void checkBottomNavigationPosition() {
        View bottomLayout = findViewById(R.id.bottom_layout);
        View navAd = findViewById(R.id.nav_ad);
        
        if (bottomLayout != null) {
            Log.d("ActivityMain", "Bottom layout position - top: " + bottomLayout.getTop() + 
                  ", bottom: " + bottomLayout.getBottom() + 
                  ", height: " + bottomLayout.getHeight() +
                  ", visibility: " + (bottomLayout.getVisibility() == View.VISIBLE ? "VISIBLE" : "HIDDEN"));
        } else {
            Log.d("ActivityMain", "Bottom layout is null");
        }
        
        if (navAd != null) {
            Log.d("ActivityMain", "Nav ad position - top: " + navAd.getTop() + 
                  ", bottom: " + navAd.getBottom() + 
                  ", height: " + navAd.getHeight() +
                  ", visibility: " + (navAd.getVisibility() == View.VISIBLE ? "VISIBLE" : "HIDDEN"));
        } else {
            Log.d("ActivityMain", "Nav ad is null");
        }
    }
    
    private void fixBottomNavigationPosition() {
        Log.d("ActivityMain", "=== FIXING BOTTOM NAVIGATION POSITION ===");
        
        View bottomLayout = findViewById(R.id.bottom_layout);
        View navAd = findViewById(R.id.nav_ad);
        
        if (bottomLayout != null && navAd != null) {
            // Check if the nav ad is properly positioned
            if (navAd.getTop() == 0 || navAd.getHeight() == 0) {
                Log.d("ActivityMain", "Navigation is mispositioned (navAd.top=" + navAd.getTop() + ", height=" + navAd.getHeight() + "), fixing position");
                
                // Ensure bottom_layout is visible and properly positioned
                bottomLayout.setVisibility(View.VISIBLE);
                
                // Get the layout parameters
                if (bottomLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                    
                    // Ensure it's aligned to bottom
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    
                    bottomLayout.setLayoutParams(params);
                    Log.d("ActivityMain", "Ensured bottom_layout is aligned to parent bottom");
                }
                
                // Also ensure the nav_ad itself is properly sized and positioned
                if (navAd.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams adParams = (FrameLayout.LayoutParams) navAd.getLayoutParams();
                    adParams.gravity = Gravity.BOTTOM;
                    adParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    adParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    navAd.setLayoutParams(adParams);
                    Log.d("ActivityMain", "Fixed nav_ad layout params within bottom_layout");
                }
                
                // Also ensure nav_ad is visible
                navAd.setVisibility(View.VISIBLE);
                
                // Force layout update
                bottomLayout.requestLayout();
                navAd.requestLayout();
                
                // Check again after fix
                bottomLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ActivityMain", "After comprehensive fix:");
                        checkBottomNavigationPosition();
                        
                        // If still has zero height, try forcing it
                        if (navAd.getHeight() == 0) {
                            Log.d("ActivityMain", "Nav still has zero height, forcing visibility");
                            navAd.setMinimumHeight(112); // Force minimum height
                            navAd.requestLayout();
                        }
                    }
                });
            } else {
                Log.d("ActivityMain", "Navigation position looks correct (navAd.top=" + navAd.getTop() + ", height=" + navAd.getHeight() + ")");
            }
        } else {
            Log.d("ActivityMain", "Cannot fix position - bottomLayout or navAd is null");
        }
    }
    
    private void forceBottomNavigationLayout() {
        Log.d("ActivityMain", "=== AGGRESSIVE BOTTOM NAVIGATION FIX ===");
        
        View bottomLayout = findViewById(R.id.bottom_layout);
        
        if (bottomLayout != null && bottomLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            
            // Force it to bottom and ensure it's not aligned to top
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0); // Remove top alignment
            
            bottomLayout.setLayoutParams(params);
            bottomLayout.requestLayout();
            
            Log.d("ActivityMain", "Forced bottom_layout to align to parent bottom");
            
            // Verify the fix worked
            bottomLayout.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("ActivityMain", "Final position check after aggressive fix:");
                    checkBottomNavigationPosition();
                }
            });
        } else {
            Log.d("ActivityMain", "Cannot apply aggressive fix - layout or params issue");
        }
    }

    /**
     * Pops back to and including the back stack entry named after the current frameRight
     * fragment's tag. restoreFrameRightFragment uses the tag as the entry name, which makes that
     * match possible. Nothing happens when the back stack is empty.
     */
    private void clearNonNavControllerFragments() {
        // Clear any non-NavController fragments from the frameRight
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frameRight);
        if (currentFragment != null) {
            String fragmentTag = currentFragment.getTag();
            // Only remove if it's not a NavController-managed fragment
            if (fragmentTag != null && !isNavControllerFragment(fragmentTag)) {
                // Find and pop the fragment from back stack
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Only entries on the activity's back stack can be popped this way.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }
    }

    /**
     * Syncs the bottom navigation selection with the restored tab
     */
    private void syncNavigationViewWithNavController(Bundle savedInstanceState) {
        // Check if we're in onboarding or if NavController is properly initialized
        if (OnboardingState.inProcess(context) || navController.getSize() <= 1) {
            return;
        }
        
        // Check if activity is in a valid state for fragment operations
        if (isFinishing() || isDestroyed() || getSupportFragmentManager().isDestroyed()) {
            return;
        }
        
        // Get the expected tab from savedInstanceState
        int expectedTab = savedInstanceState.getInt(KEY_SELECTED_NAVIGATION_TAB, 1);
        
        // Reads the tab saved in onSaveInstanceState, defaulting to 1 when the key is missing.
        Log.d("ActivityMain", "syncNavigationView: selectedTab=" + expectedTab + 
              ", navController size=" + navController.getSize());
        
        // Only switch if not in onboarding and the tab differs and exists
        if (!OnboardingState.inProcess(context) && 
            navController.getCurrentStackIndex() != expectedTab && 
            expectedTab < navController.getSize()) {
            
            // Switches only when the controller is on another tab that exists; a saved index of 4
            // with five roots is valid, and 5 would be skipped.
            navController.switchTab(expectedTab);
        }
        
        // Always sync the navigation view with the expected tab
        int expectedMenuItemId = getMenuItemIdForTab(expectedTab);
        if (navigationView != null) {
            // Selecting the menu item runs the navigation listener, which sets the title and calls
            // switchTab with the same index.
            navigationView.setSelectedItemId(expectedMenuItemId);
        }
    }
    
    /**
     * Inverse of getMenuItemIdForTab; both must follow the root order in initNavController.
     * Unknown items and a missing view give 1.
     */
    private int getCurrentNavigationTab() {
        if (navigationView != null) {
            int selectedItemId = navigationView.getSelectedItemId();
            switch (selectedItemId) {
                case R.id.action_home: return 0;
                case R.id.action_my_verses: return 1;
                case R.id.action_review: return 2;
                case R.id.action_my_bible: return 3;
                case R.id.action_groups: return 4;
            }
        }
        return 1; // Default to My Verses
    }

    /**
     * Helper method to determine if a fragment is managed by NavController or is frameRight-specific
     */
    private boolean isNavControllerFragment(String tag) {
        // A tag outside this set marks a fragment layered over the tab stacks, and only those are
        // saved, restored or cleared.
        return FRAG_MAIN_MENU.equals(tag) ||
               FRAG_MY_VERSES.equals(tag) ||
               FRAG_REVIEW.equals(tag) ||
               FRAG_MEMORY_BIBLE_PAGER.equals(tag) ||
               FRAG_MY_GROUPS.equals(tag) ||
               FRAG_MEMORIZE.equals(tag);
    }

    /**
     * Restore frameRight fragment from savedInstanceState
     */
    private void restoreFrameRightFragment(Bundle savedInstanceState) {
        // Only a BibleIntelligence tag is rebuilt, from the saved book, chapter, verses,
        // translation and reference, with chapter 1 when the key is missing. Any other saved tag
        // is ignored.
        String fragmentTag = savedInstanceState.getString(KEY_FRAME_RIGHT_FRAGMENT_TAG);
        Bundle fragmentArgs = savedInstanceState.getBundle(KEY_FRAME_RIGHT_FRAGMENT_ARGS);
        
        // Null when the bundle lacks the key; nothing is restored then.
        if (fragmentTag != null) {
            Fragment fragmentToRestore = null;
            
            if (FRAG_BIBLE_INTELLIGENCE.equals(fragmentTag)) {
                BibleIntelligenceFragment bibleIntelligenceFragment = BibleIntelligenceFragment.Companion.newInstance(
                    fragmentArgs != null ? fragmentArgs.getString("book") : null,
                    fragmentArgs != null ? fragmentArgs.getInt("chapter", 1) : 1,
                    fragmentArgs != null ? fragmentArgs.getIntArray("selectedVerses") : null,
                    fragmentArgs != null ? fragmentArgs.getString("translation") : null,
                    fragmentArgs != null ? fragmentArgs.getString("verseReference") : null,
                    null,
                    null
                );
                fragmentToRestore = bibleIntelligenceFragment;
                
                // Set the listener after creation
                if (fragmentToRestore instanceof BibleIntelligenceFragment) {
                    ((BibleIntelligenceFragment) fragmentToRestore).setOnFragmentActionListener(new BibleIntelligenceFragment.OnFragmentActionListener() {
                        @Override
                        public void onBibleIntelligenceClose() {
                            getSupportFragmentManager().popBackStack();
                        }
                        
                        @Override
                        public void onBibleIntelligenceStarted() {
                        }
                    });
                }
            }
            
            if (fragmentToRestore != null) {
                // Pending transactions run first so the restored tab fragments are in place. The
                // new fragment is then added to the back stack under its tag, so a close or
                // clearNonNavControllerFragments can pop it.
                getSupportFragmentManager().executePendingTransactions();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frameRight, fragmentToRestore, fragmentTag)
                        .addToBackStack(fragmentTag)
                        .commit();
            }
        }
    }

    /**
     * Controls the visibility of modal overlays based on fragment state.
     * 
     * @param visible true to show modal overlays, false to hide them
     * 
     */
    public void setModalOverlayVisible(boolean visible) {
        // Debug tracking for unexpected modal overlay changes
        if (!visible) {
            // Shows or hides three overlays with 200 ms fades. The main overlay follows the
            // argument directly. The overlay over the right ad column shows only while that column
            // is visible. The frameRight overlay shows only on landscape tablets, after a recheck
            // of the fragments. A hide starts the fade and sets GONE only when the fade ends.
            Log.d("ActivityMain", "*** MODAL OVERLAY HIDE CALL ***");
            Log.d("ActivityMain", "  STACK TRACE FOR HIDE CALL:");
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 0; i < Math.min(10, stackTrace.length); i++) {
                Log.d("ActivityMain", "    " + i + ": " + stackTrace[i].toString());
            }
        }
        
        // Get caller information for debugging
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String caller = "Unknown";
        // Index 3 of the stack is taken as the calling frame for the log line; shorter stacks
        // leave Unknown.
        if (stackTrace.length > 3) {
            StackTraceElement element = stackTrace[3];
            caller = element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
        }
        
        boolean hasSpecialFragments = hasSpecialOverlayFragments();
        Log.d("ActivityMain", "*** MODAL OVERLAY CALL ***");
        Log.d("ActivityMain", "  visible: " + visible + " | hasSpecialFragments: " + hasSpecialFragments);
        Log.d("ActivityMain", "  caller: " + caller);
        
        // Find modal overlays by ID if not already cached
        if (modalOverlay == null) {
            modalOverlay = findViewById(R.id.modal_overlay);
            Log.d("ActivityMain", "  modalOverlay findViewById result: " + (modalOverlay != null ? "SUCCESS" : "NULL"));
            if (modalOverlay != null) {
                android.view.ViewGroup.LayoutParams params = modalOverlay.getLayoutParams();
                Log.d("ActivityMain", "  modalOverlay layout params: " + (params != null ? params.getClass().getSimpleName() + " width=" + params.width + " height=" + params.height : "NULL"));
            }
        }
        if (modalOverlayRight == null) {
            modalOverlayRight = findViewById(R.id.modal_overlay_right);
            Log.d("ActivityMain", "  modalOverlayRight findViewById result: " + (modalOverlayRight != null ? "SUCCESS" : "NULL"));
        }
        if (modalOverlayFrameRight == null) {
            modalOverlayFrameRight = findViewById(R.id.modal_overlay_frame_right);
            Log.d("ActivityMain", "  modalOverlayFrameRight findViewById result: " + (modalOverlayFrameRight != null ? "SUCCESS" : "NULL"));
        }
        
        // Handle main modal overlay
        if (modalOverlay != null) {
            // The main overlay fades in from alpha 0 when it is not yet VISIBLE, and fades out
            // before being set GONE when it is VISIBLE.
            int currentVisibility = modalOverlay.getVisibility();
            Log.d("ActivityMain", "  modalOverlay current visibility: " + getVisibilityString(currentVisibility));
            
            if (visible) {
                // Only change visibility if it's different from current state
                if (modalOverlay.getVisibility() != View.VISIBLE) {
                    Log.d("ActivityMain", "  -> Setting modalOverlay VISIBLE and animating");
                    modalOverlay.setVisibility(View.VISIBLE);
                    modalOverlay.setAlpha(0f);
                    modalOverlay.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .start();
                } else {
                    Log.d("ActivityMain", "  -> modalOverlay already VISIBLE, skipping animation");
                }
                Log.d("ActivityMain", "  modalOverlay final state - visibility: " + getVisibilityString(modalOverlay.getVisibility()) + 
                      " | alpha: " + modalOverlay.getAlpha() + 
                      " | width: " + modalOverlay.getWidth() + 
                      " | height: " + modalOverlay.getHeight());
                Log.d("ActivityMain", "  modalOverlay position - x: " + modalOverlay.getX() + 
                      " | y: " + modalOverlay.getY() + 
                      " | left: " + modalOverlay.getLeft() + 
                      " | top: " + modalOverlay.getTop() + 
                      " | right: " + modalOverlay.getRight() + 
                      " | bottom: " + modalOverlay.getBottom());
            } else {
                // Only change visibility if it's different from current state
                if (modalOverlay.getVisibility() == View.VISIBLE) {
                    Log.d("ActivityMain", "  -> Hiding modalOverlay with animation");
                    modalOverlay.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                modalOverlay.setVisibility(View.GONE);
                            }
                        })
                        .start();
                } else {
                    Log.d("ActivityMain", "  -> modalOverlay already hidden, skipping animation");
                }
            }
        } else {
            Log.e("ActivityMain", "  -> modalOverlay is NULL! Cannot control visibility.");
        }
        
        // Handle right modal overlay (covers the right ad area)
        if (modalOverlayRight != null) {
            // Shown only when requested and the right ad column is visible; otherwise it fades out
            // if it is showing.
            int currentVisibility = modalOverlayRight.getVisibility();
            Log.d("ActivityMain", "  modalOverlayRight current visibility: " + getVisibilityString(currentVisibility));
            Log.d("ActivityMain", "  vsRightAd visibility: " + (vsRightAd != null ? getVisibilityString(vsRightAd.getVisibility()) : "NULL"));
            
            // Condition: Only show modalOverlayRight if:
            // 1. visible is true, AND
            // 2. vsRightAd exists AND is visible (meaning ads are showing)
            if (visible && vsRightAd != null && vsRightAd.getVisibility() == View.VISIBLE) {
                // Only change visibility if it's different from current state
                if (modalOverlayRight.getVisibility() != View.VISIBLE) {
                    Log.d("ActivityMain", "  -> Setting modalOverlayRight VISIBLE and animating");
                    modalOverlayRight.setVisibility(View.VISIBLE);
                    modalOverlayRight.setAlpha(0f);
                    modalOverlayRight.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .start();
                } else {
                    Log.d("ActivityMain", "  -> modalOverlayRight already VISIBLE, skipping animation");
                }
            } else {
                Log.d("ActivityMain", "  -> Not showing modalOverlayRight (visible=" + visible + ", vsRightAd=" + (vsRightAd != null) + ", vsRightAd.visible=" + (vsRightAd != null && vsRightAd.getVisibility() == View.VISIBLE) + ")");
                // Only change visibility if it's different from current state
                if (modalOverlayRight.getVisibility() == View.VISIBLE) {
                    Log.d("ActivityMain", "  -> Hiding modalOverlayRight with animation");
                    modalOverlayRight.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                modalOverlayRight.setVisibility(View.GONE);
                            }
                        })
                        .start();
                } else {
                    Log.d("ActivityMain", "  -> modalOverlayRight already hidden, skipping animation");
                }
            }
        } else {
            Log.e("ActivityMain", "  -> modalOverlayRight is NULL! Cannot control visibility.");
        }
        
        // Handle frameRight-specific modal overlay (for tablet landscape)
        if (modalOverlayFrameRight != null) {
            // On landscape tablets, showing is decided 150 ms later by rechecking the fragments by
            // tag. Elsewhere, a visible overlay fades out at once.
            boolean isTablet = Utilities.isTablet(this);
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            
            int currentVisibility = modalOverlayFrameRight.getVisibility();
            Log.d("ActivityMain", "  modalOverlayFrameRight current visibility: " + getVisibilityString(currentVisibility));
            
            // Get detailed position and dimension information
            Log.d("ActivityMain", "  modalOverlayFrameRight dimensions and position:");
            Log.d("ActivityMain", "    Width: " + modalOverlayFrameRight.getWidth() + "px");
            Log.d("ActivityMain", "    Height: " + modalOverlayFrameRight.getHeight() + "px");
            Log.d("ActivityMain", "    X position: " + modalOverlayFrameRight.getX());
            Log.d("ActivityMain", "    Y position: " + modalOverlayFrameRight.getY());
            Log.d("ActivityMain", "    Alpha: " + modalOverlayFrameRight.getAlpha());
            Log.d("ActivityMain", "    Translation X: " + modalOverlayFrameRight.getTranslationX());
            Log.d("ActivityMain", "    Translation Y: " + modalOverlayFrameRight.getTranslationY());
            Log.d("ActivityMain", "    Is laid out: " + modalOverlayFrameRight.isLaidOut());
            Log.d("ActivityMain", "    Has window focus: " + modalOverlayFrameRight.hasWindowFocus());
            
            Log.d("ActivityMain", "  isTablet: " + isTablet + " | isLandscape: " + isLandscape);
            
            if (visible && isTablet && isLandscape) {
                // Small delay to ensure fragments are properly attached before checking
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Recheck if we actually have BibleIntelligence or other frameRight fragments
                        Fragment bibleIntelligenceFrag = getSupportFragmentManager().findFragmentByTag("BibleIntelligence");
                        // Looked up again inside the delayed check, because the fragments may have
                        // changed during the 150 ms.
                        Fragment termsFrag = getSupportFragmentManager().findFragmentByTag("BibleIntelligenceTerms");
                        Fragment privacyFrag = getSupportFragmentManager().findFragmentByTag("BibleIntelligencePrivacy");
                        Fragment subscriptionFrag = getSupportFragmentManager().findFragmentByTag("SubscriptionUpgrade");
                        Fragment bibleListFragment = getSupportFragmentManager().findFragmentByTag("BibleListFromReadBible");
                        
                        // BibleIntelligence counts in any container. The terms, privacy,
                        // subscription, list and upgrade fragments count only when placed in
                        // frameLeft.
                        boolean hasBibleIntelligence = (bibleIntelligenceFrag != null && bibleIntelligenceFrag.isVisible());
                        boolean hasTerms = (termsFrag != null && termsFrag.isVisible() && isFragmentInFrameLeft(termsFrag));
                        boolean hasPrivacy = (privacyFrag != null && privacyFrag.isVisible() && isFragmentInFrameLeft(privacyFrag));
                        boolean hasSubscription = (subscriptionFrag != null && subscriptionFrag.isVisible() && isFragmentInFrameLeft(subscriptionFrag));
                        boolean hasBibleList = (bibleListFragment != null && bibleListFragment.isVisible() && isFragmentInFrameLeft(bibleListFragment));
                        
                        // Also check for BibleUpgradeFragment that may be in frameLeft container
                        Fragment bibleUpgradeFragment = getSupportFragmentManager().findFragmentByTag("BibleUpgradeFragment");
                        boolean hasBibleUpgrade = (bibleUpgradeFragment != null && bibleUpgradeFragment.isVisible() && isFragmentInFrameLeft(bibleUpgradeFragment));
                        
                        if (hasBibleIntelligence || hasTerms || hasPrivacy || hasSubscription || hasBibleList || hasBibleUpgrade) {
                            // Only change visibility if it's different from current state
                            if (modalOverlayFrameRight.getVisibility() != View.VISIBLE) {
                            modalOverlayFrameRight.setVisibility(View.VISIBLE);
                            modalOverlayFrameRight.setAlpha(0f);
                                
                                Log.d("ActivityMain", "  After setting VISIBLE - modalOverlayFrameRight dimensions:");
                                Log.d("ActivityMain", "    Width: " + modalOverlayFrameRight.getWidth() + "px");
                                Log.d("ActivityMain", "    Height: " + modalOverlayFrameRight.getHeight() + "px");
                                Log.d("ActivityMain", "    X position: " + modalOverlayFrameRight.getX());
                                Log.d("ActivityMain", "    Y position: " + modalOverlayFrameRight.getY());
                                Log.d("ActivityMain", "    Alpha: " + modalOverlayFrameRight.getAlpha());
                                Log.d("ActivityMain", "    Is laid out: " + modalOverlayFrameRight.isLaidOut());
                                
                            modalOverlayFrameRight.animate()
                                .alpha(1f)
                                .setDuration(200)
                                .start();
                            }
                        } else {
                            // Only change visibility if it's different from current state
                            if (modalOverlayFrameRight.getVisibility() == View.VISIBLE) {
                            modalOverlayFrameRight.animate()
                                .alpha(0f)
                                .setDuration(200)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        modalOverlayFrameRight.setVisibility(View.GONE);
                                    }
                                })
                                .start();
                            }
                        }
                    }
                }, 150); // 150ms delay to allow fragment operations to complete
            } else if (modalOverlayFrameRight.getVisibility() == View.VISIBLE) {
                // Hide immediately when not needed
                modalOverlayFrameRight.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            modalOverlayFrameRight.setVisibility(View.GONE);
                        }
                    })
                    .start();
            } else {
                Log.d("ActivityMain", "  -> modalOverlayFrameRight not in tablet landscape mode or already hidden");
            }
        } else {
            Log.e("ActivityMain", "  -> modalOverlayFrameRight is NULL! Cannot control visibility.");
        }
        
        // Final state logging
        Log.d("ActivityMain", "*** MODAL OVERLAY FINAL STATES ***");
        Log.d("ActivityMain", "  modalOverlay: " + (modalOverlay != null ? getVisibilityString(modalOverlay.getVisibility()) : "NULL"));
        Log.d("ActivityMain", "  modalOverlayRight: " + (modalOverlayRight != null ? getVisibilityString(modalOverlayRight.getVisibility()) : "NULL"));
        Log.d("ActivityMain", "  modalOverlayFrameRight: " + (modalOverlayFrameRight != null ? getVisibilityString(modalOverlayFrameRight.getVisibility()) : "NULL"));
    }
    
    /**
     * Converts visibility constant to readable string
     */
    private String getVisibilityString(int visibility) {
        switch (visibility) {
            case View.VISIBLE: return "VISIBLE";
            case View.INVISIBLE: return "INVISIBLE";
            case View.GONE: return "GONE";
            default: return "UNKNOWN(" + visibility + ")";
        }
    }
    
    /**
     * Determines if special overlay fragments are currently open that require modal overlays.
     * This method centralizes the list of fragments that should trigger modal overlay behavior.
     * 
     * @return true if special overlay fragments are open, false otherwise
     */
    public boolean hasSpecialOverlayFragments() {
        // The checks run in a fixed order, and the first match returns true.
        try {
            Log.d("ModalOverlay", "hasSpecialOverlayFragments() called - checking for modal fragments");
            
            // PRIMARY CHECK: BibleIntelligence fragment specifically
            Fragment bibleIntelligenceFragment = getSupportFragmentManager().findFragmentByTag("BibleIntelligence");
            // Each check needs the fragment to be visible and to have a view. BibleIntelligence,
            // terms, privacy, subscription and cross-reference fragments count in any container;
            // the Bible list and upgrade fragments count only in frameLeft.
            if (bibleIntelligenceFragment != null && bibleIntelligenceFragment.isVisible() && bibleIntelligenceFragment.getView() != null) {
                Log.d("ModalOverlay", "BibleIntelligence fragment - visible: true, hasView: true, inLeftContainer: " + isFragmentInFrameLeft(bibleIntelligenceFragment));
                Log.d("ModalOverlay", "BibleIntelligence detected - maintaining modal overlay for all devices");
                return true; // Show modal overlay for all devices with BibleIntelligence
            }
            
            // FALLBACK CHECK: Terms fragment specifically (in case BibleIntelligence is not detected)
            Fragment termsFrag = getSupportFragmentManager().findFragmentByTag("BibleIntelligenceTerms");
            if (termsFrag != null && termsFrag.isVisible() && termsFrag.getView() != null) {
                Log.d("ModalOverlay", "Terms fragment detected as fallback - triggering modal overlay");
                return true;
            }
            
            // FALLBACK CHECK: Privacy fragment specifically (in case BibleIntelligence is not detected)
            Fragment privacyFrag = getSupportFragmentManager().findFragmentByTag("BibleIntelligencePrivacy");
            if (privacyFrag != null && privacyFrag.isVisible() && privacyFrag.getView() != null) {
                Log.d("ModalOverlay", "Privacy fragment detected as fallback - triggering modal overlay");
                return true;
            }
            
            // FALLBACK CHECK: Subscription fragment specifically (in case BibleIntelligence is not detected)
            Fragment subscriptionFrag = getSupportFragmentManager().findFragmentByTag("SubscriptionUpgrade");
            if (subscriptionFrag != null && subscriptionFrag.isVisible() && subscriptionFrag.getView() != null) {
                Log.d("ModalOverlay", "SubscriptionUpgrade fragment detected as fallback - triggering modal overlay");
                return true;
            }
            
            // FALLBACK CHECK: CrossReference fragment specifically (in case BibleIntelligence is not detected)
            Fragment crossRefFrag = getSupportFragmentManager().findFragmentByTag("CrossReference");
            Log.d("ModalOverlay", "CrossReference fragment check - found: " + (crossRefFrag != null) + 
                  ", visible: " + (crossRefFrag != null ? crossRefFrag.isVisible() : "N/A") +
                  ", hasView: " + (crossRefFrag != null && crossRefFrag.getView() != null));
            if (crossRefFrag != null && crossRefFrag.isVisible() && crossRefFrag.getView() != null) {
                Log.d("ModalOverlay", "CrossReference fragment detected as fallback - triggering modal overlay");
                return true;
            }
            
            // FALLBACK CHECK: BibleListFromReadBible fragment specifically
            Fragment bibleListFragment = getSupportFragmentManager().findFragmentByTag("BibleListFromReadBible");
            Log.d("ModalOverlay", "MODAL_DEBUG: BibleListFromReadBible fragment check - found: " + (bibleListFragment != null) + 
                  ", visible: " + (bibleListFragment != null ? bibleListFragment.isVisible() : "N/A") +
                  ", hasView: " + (bibleListFragment != null && bibleListFragment.getView() != null));
            
            // If not found by tag, check if there's a BibleListFragment instance in frameLeft
            if (bibleListFragment == null) {
                Log.d("ModalOverlay", "MODAL_DEBUG: Tag-based search failed, checking for BibleListFragment instances in frameLeft");
                // Without a tagged match, a BibleListFragment found in frameLeft by container is
                // used instead.
                Fragment frameLeftFragment = getSupportFragmentManager().findFragmentById(R.id.frameLeft);
                if (frameLeftFragment instanceof BibleListFragment) {
                    Log.d("ModalOverlay", "MODAL_DEBUG: Found BibleListFragment in frameLeft by instance check");
                    bibleListFragment = frameLeftFragment;
                }
            }
            
            if (bibleListFragment != null && bibleListFragment.isVisible() && bibleListFragment.getView() != null) {
                boolean inLeftContainer = isFragmentInFrameLeft(bibleListFragment);
                Log.d("ModalOverlay", "MODAL_DEBUG: BibleListFromReadBible fragment - visible: true, hasView: true, inLeftContainer: " + inLeftContainer);
                if (inLeftContainer) {
                    Log.d("ModalOverlay", "MODAL_DEBUG: BibleListFromReadBible in left container detected - maintaining modal overlay");
                    return true;
                } else {
                    Log.d("ModalOverlay", "MODAL_DEBUG: BibleListFromReadBible found but not in left container");
                }
            } else {
                Log.d("ModalOverlay", "MODAL_DEBUG: BibleListFromReadBible not found or not visible/has no view");
            }
            
            // FALLBACK CHECK: BibleUpgradeFragment specifically (another fragment that may be in frameLeft)
            Fragment bibleUpgradeFragment = getSupportFragmentManager().findFragmentByTag("BibleUpgradeFragment");
            Log.d("ModalOverlay", "MODAL_DEBUG: BibleUpgradeFragment fragment check - found: " + (bibleUpgradeFragment != null) + 
                  ", visible: " + (bibleUpgradeFragment != null ? bibleUpgradeFragment.isVisible() : "N/A") +
                  ", hasView: " + (bibleUpgradeFragment != null && bibleUpgradeFragment.getView() != null));
            if (bibleUpgradeFragment != null && bibleUpgradeFragment.isVisible() && bibleUpgradeFragment.getView() != null) {
                boolean inLeftContainer = isFragmentInFrameLeft(bibleUpgradeFragment);
                Log.d("ModalOverlay", "MODAL_DEBUG: BibleUpgradeFragment fragment - visible: true, hasView: true, inLeftContainer: " + inLeftContainer);
                if (inLeftContainer) {
                    Log.d("ModalOverlay", "MODAL_DEBUG: BibleUpgradeFragment in left container detected - maintaining modal overlay");
                    return true;
                } else {
                    Log.d("ModalOverlay", "MODAL_DEBUG: BibleUpgradeFragment found but not in left container");
                }
            } else {
                Log.d("ModalOverlay", "MODAL_DEBUG: BibleUpgradeFragment not found or not visible/has no view");
            }

            // Check if the subscription fragment is open
            FragNavController navController = this.navController;
            // A subscription screen pushed through the nav controller is found as the current tab
            // fragment, not by tag.
            if (navController != null) {
                Fragment currentFrag = navController.getCurrentFrag();
                if (currentFrag instanceof FragSubscriptionUpgrade && currentFrag.isVisible()) {
                    return true;
                }
            }

            Log.d("ModalOverlay", "No special overlay fragments found - modal overlay should be hidden");
            return false;
        } catch (Exception e) {
            Log.e("ActivityMain", "[NavigationControl] Error checking for special overlay fragments: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Checks if a fragment is currently placed in the left container (frameLeft)
     * vs the right container (frameRight)
     */
    private boolean isFragmentInFrameLeft(Fragment fragment) {
        // Compares the id of the fragment view's direct parent with frameLeft. A fragment without
        // a view, or a view without a parent, counts as not in frameLeft.
        if (fragment != null && fragment.getView() != null && fragment.getView().getParent() != null) {
            View parentView = (View) fragment.getView().getParent();
            int parentId = parentView.getId();
            boolean isFrameLeft = (parentId == R.id.frameLeft);
            
            Log.d("ModalOverlay", "Fragment parent container ID: " + parentId + 
                  " (frameLeft=" + R.id.frameLeft + ", frameRight=" + R.id.frameRight + ") - isFrameLeft: " + isFrameLeft);
            
            return isFrameLeft;
        }
        Log.d("ModalOverlay", "Fragment container check failed - fragment, view, or parent is null");
        return false;
    }

    /**
     * Returns the menu item ID for a given tab index
     */
    private int getMenuItemIdForTab(int tabIndex) {
        // Tab indexes follow the root order in initNavController; unknown indexes fall back to My
        // Verses, matching getCurrentNavigationTab.
        switch (tabIndex) {
            case 0: return R.id.action_home;
            case 1: return R.id.action_my_verses;
            case 2: return R.id.action_review;
            case 3: return R.id.action_my_bible;
            case 4: return R.id.action_groups;
            default: return R.id.action_my_verses;
        }
    }

    private void shareBibleVerse() {
        if (mSelectedVerses == null || mSelectedVerses.isEmpty()) {
            Log.w("ActivityMain", "Cannot share Bible verse - no verses selected");
            return;
        }
        
        String verseTitle = getSelectedVerseTitle();
        
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, verseTitle + " " +
                Versification.getInstance().getCurrentBibleTranslation().mAbbreviation + "\n" +
                getSelectedVerseText() + "\n" +
                Versification.getInstance().getCurrentBibleTranslation().mCopyright.toString());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, verseTitle);
        sendIntent.setType("text/plain");
        startActivityForResult(Intent.createChooser(sendIntent, verseTitle), SHARE_REQUEST_CODE);
    }
    /**
     * Collapses consecutive verse numbers into ranges, in list order. For [1, 2, 3, 5, 7, 8] the
     * result is book 3:1-3, 5, 7-8. An empty or null selection gives an empty string.
     */
    private String getSelectedVerseTitle() {
        if (mSelectedVerses == null || mSelectedVerses.isEmpty()) {
            return "";
        }
        StringBuilder title = new StringBuilder(Versification.getInstance().getCurrentBibleBookName() + " " +
                Versification.getInstance().getCurrentBibleChapter() + ":");
        int previousVerse = -1;
        for (int i = 0; i < mSelectedVerses.size(); i++) {
            int currentVerse = mSelectedVerses.get(i);
            // A number one above the previous one extends a range. The dash is written once, and
            // the end number is added when the run breaks or the list ends.
            if (currentVerse == previousVerse + 1) {
                if (title.toString().charAt(title.length() - 1) != '-') {
                    title.append("-");
                }
                if (i == mSelectedVerses.size() - 1) {
                    title.append(currentVerse);
                }
            } else {
                if (title.toString().charAt(title.length() - 1) == '-') {
                    title.append(previousVerse);
                    title.append(", ");
                    title.append(currentVerse);
                } else {
                    title.append(i == 0 ? "" : ", ");
                    title.append(currentVerse);
                }
            }
            previousVerse = currentVerse;
        }
        return title.toString();
    }
    /**
     * Reads every verse of the current chapter in verse order and keeps the selected ones, so the
     * output follows verse order, not selection order.
     */
    private String getSelectedVerseText() {
        StringBuilder selectedVerseText = new StringBuilder();
        boolean isFirst = true;
        for (Record record: Query.SELECT("verseNumber, VerseText")
                .FROM("BibleSearch")
                .WHERE("BookIndex", String.valueOf(Versification.getInstance().getCurrentBibleBookIndex()))
                .AND("chapterNumber", String.valueOf(Versification.getInstance().getCurrentBibleChapter()))
                .AND("translationId", Versification.getInstance().getCurrentBibleTranslationId())
                .ORDERBY("VerseNumber")
                .ExecuteRecordset(context).Rows) {
            // Verse numbers from the database are parsed and matched against the selected
            // Integers.
            if (mSelectedVerses.contains(Integer.valueOf(record.getData("VerseNumber")))) {
                if (!isFirst) selectedVerseText.append(" ");
                else isFirst = false;
                // Each verse is trimmed, runs of whitespace collapse to one space, and one leading
                // or trailing straight or curly double quote is dropped. Curly double quotes that
                // remain become straight ones.
                selectedVerseText.append(record.getData(1).trim().replaceAll("\\s{2,}", " ").replaceAll("^[\"\u201c\u201d]|[\"\u201c\u201d]$", "")
                .replaceAll("[\u201c\u201d]","\""));
            }
        }
        Log.d("Selected_Verse", selectedVerseText.toString());
        // The joined text gets the same whitespace and edge-quote cleanup once more.
        return selectedVerseText.toString().trim().replaceAll("\\s{2,}", " ").replaceAll("^[\"\u201c\u201d]|[\"\u201c\u201d]$", "");
    }
    private void removeTextWithAttribute(SpannableStringBuilder spannableBuilder, String[] attributeName) {
        List<Integer> indicesToRemove = new ArrayList<>();

        for (int i = 0; i < spannableBuilder.length(); i++) {

            for(String attribute:attributeName)
            {
                if(attribute != null) indicesToRemove.add(i);
            }
        }

        for (int index : indicesToRemove)
            spannableBuilder.replace(index, index, " ");

        Log.d("removed_ATTR",spannableBuilder.toString());
    }

    /**
     * Only the Bible pager keeps verse marks; on other screens nothing happens.
     */
    private void removeSelectedVerses() {
        Fragment currentFragment = navController.getCurrentFrag();
        if (currentFragment != null && currentFragment instanceof MemoryBiblePagerFragment) {
            ((MemoryBiblePagerFragment) currentFragment).removeSelectedVerses();
        }
    }

    // Bible
    @Override
    public void onBibleMenuSelected(int id) {

        // Handles Bible toolbar actions. -1 and -11 act as back. The title, search and translation
        // buttons do nothing while the Bible pager is in read-only mode, and the menu button
        // always opens the menu list.
        Bundle data = new Bundle();
        Fragment currentFragment;

        // Each case that pushes a list or menu shows the regular toolbar after the push.
        switch (id) {
            case -1:
            case -11:
                handleBottomNavigation();
                break;
            case R.id.txt_title:
                // Check if we're in read-only mode from shared navigation
                currentFragment = navController.getCurrentFrag();
                if (currentFragment instanceof MemoryBiblePagerFragment) {
                    MemoryBiblePagerFragment memoryFrag = (MemoryBiblePagerFragment) currentFragment;
                    if (memoryFrag.isReadOnlyMode()) {
                        return; // Disable title navigation in read-only mode
                    }
                }
                
                FragBooksOfTheBible booksOfTheBible = new FragBooksOfTheBible();
                // The from argument is 1 here and 3 for the translation list.
                data.putInt("from", 1);
                booksOfTheBible.setArguments(data);
                navController.pushFragment(booksOfTheBible);
                showToolbar();
                break;
            case R.id.img_search:
                // Check if we're in read-only mode from shared navigation
                currentFragment = navController.getCurrentFrag();
                if (currentFragment instanceof MemoryBiblePagerFragment) {
                    MemoryBiblePagerFragment memoryFrag = (MemoryBiblePagerFragment) currentFragment;
                    if (memoryFrag.isReadOnlyMode()) {
                        return; // Disable search in read-only mode
                    }
                }
                
                Versification.getInstance().setPrevLevelTranslation();
                navController.pushFragment(new BibleSearchFragment());
                break;
            case R.id.btn_right:
                // Check if we're in read-only mode from shared navigation
                currentFragment = navController.getCurrentFrag();
                if (currentFragment instanceof MemoryBiblePagerFragment) {
                    MemoryBiblePagerFragment memoryFrag = (MemoryBiblePagerFragment) currentFragment;
                    if (memoryFrag.isReadOnlyMode()) {
                        return; // Disable translations button in read-only mode
                    }
                }
                
                BibleListFragment bibleListFragment = new BibleListFragment();
                data.putInt("from", 3);
                bibleListFragment.setArguments(data);
                navController.pushFragment(bibleListFragment);
                showToolbar();
                break;
            case R.id.img_menu:
                // Menu lists are popped with null options by the back handling.
                MenuListFragment menuListFragment = new MenuListFragment();
                navController.pushFragment(menuListFragment);
                showToolbar();
                break;
        }
    }
}
