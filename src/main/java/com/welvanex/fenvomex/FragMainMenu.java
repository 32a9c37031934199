/*
 * Builds a five-row main menu, fills each row with counts and text from ScriptureBrain, and
 * reports row taps to the hosting activity as numeric menu ids. onCreateView inflates the layout
 * and draws the menu once with placeholder rank text. For a licensed web user it also starts a
 * background task whose result is stored in mRank and redraws the menu. Every redraw goes through
 * loadListView, which rebuilds all rows and then calls calculateDynamicFontSizes to size text and
 * padding once the new rows are laid out. onResume registers a receiver for "msg_refresh" local
 * broadcasts that redraws with the cached rank, and onPause unregisters it, cancels the rank task
 * and drops pending logo callbacks.
 */
package com.welvanex.fenvomex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.DbHandlerTask;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.dal.UserReward;
import com.fenvomex.bibleintelligence.BibleIntelligenceHelper;

/**
 * Owns the row views it inflates into menuContainer; they are thrown away and rebuilt on every
 * loadListView call.
 */
public class FragMainMenu extends STFragment {
//Fields

	private AppCompatActivity context;
    /**
     * Main-thread handler used only for delayed logo callbacks; onPause removes every pending
     * callback, so none runs while the fragment is paused.
     */
    private Handler logoHandler;
	/**
	 * Assigned only in onCreateView when the user is unlicensed; SwapLogo dereferences it, and
	 * onResume schedules SwapLogo only in that same unlicensed case.
	 */
	private ImageView ivUpgradeLogo;
    /**
     * Last rank line built from the background result, including the localized rank prefix; stays
     * null until the task delivers.
     */
    private String mRank;
    /**
     * Kept only so onPause can cancel the background rank load.
     */
    private DbHandlerTask mTask;
    /**
     * Receives one inflated cell per menu item; if the layout lacks this id, onCreateView returns
     * early and loadListView inflates nothing.
     */
    private LinearLayout menuContainer;
    /**
     * Set in onAttach only when the host is ActivityMain; while it is null, row taps do nothing.
     */
    private MainMenuInteractionListener mMenuInteractionListener;

    /**
     * Redraws the menu when a "msg_refresh" local broadcast arrives between onResume and onPause,
     * reusing the cached rank instead of repeating the background rank load.
     */
    private BroadcastReceiver refreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle the local broadcast
            String rank = "";
            // Turns a missing rank into an empty string and stores it back, because loadListView
            // passes the rank to String.concat, which throws on null.
            if(mRank == null) {
                mRank = "";
                rank = mRank;
            } else {
                rank = mRank;
            }

            loadListView(rank);
        }
    };



//Methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = (AppCompatActivity) getActivity();

		// Get a handler that can be used to post to the main thread
		logoHandler = new Handler();
	}

	/**
	 * Both entries go only to the overflow menu; each listener returns false, so the click is not
	 * marked as consumed and normal menu handling still runs.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);

        menu.add(R.string.main_menu_instructions)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Utilities.transact(new FragInstructions());
				return false;
			}
		})
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add(R.string.main_menu_friend)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// The nickname from ScriptureBrain fills the first placeholder of the share text.
				tellAFriend(ScriptureBrain.getInstance(FragMainMenu.this.context).getNickName());
				return false;
			}
		})
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	// provides in-app email option
	private void tellAFriend(String nickname){
		// The message/rfc822 type limits the chooser to apps that declare they handle email-style
		// messages.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.main_menu_friend_subject));
		String str = getResources().getString(R.string.main_menu_friend_text);
		// The localized template holds four markers: the nickname, a pair of HTML line breaks, and
		// the opening and closing anchor around the store listing link. Any marker absent from the
		// template is simply left unreplaced.
		str = str.replace("~placeholder1~", nickname);
		str = str.replace("~placeholder2~", "<br /> <br />");
		str = str.replace("~placeholder3~", "<a href='https://play.google.com/store/apps/details?id=com.welvanex.fenvomex'>");
		str = str.replace("~placeholder4~", "</a>");

		// Html.fromHtml turns the filled template into styled text, so the breaks and the link
		// arrive as formatting in mail apps that accept rich text.
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(str));

		try {
		    // Request code 102 routes the return to the sharing branch of onActivityResult.
		    startActivityForResult(Intent.createChooser(i, getString(R.string.main_menu_email_send) + "..."), 102);
		} catch (ActivityNotFoundException ex) {
			// Reached when no installed activity can take the intent; the user gets a long toast
			// instead of a crash.
			Toast.makeText(getActivity(), getResources().getString(R.string.main_menu_email_clients), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only codes 101 and 102 produce a dialog. Code 101 with RESULT_OK shows the sent/respond
	 * dialog. Code 102 shows the sent/sharing dialog whatever the result code. Code 101 with any
	 * other result falls through to the thanks dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 101 || requestCode == 102)
		{
			getActivity();
			if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
				 new AlertStacked(context)
						.setTitle(R.string.main_menu_message_sent)
						.setMessage(R.string.main_menu_message_respond)
			            .setPositiveButton(android.R.string.ok, null)
			            .show();

			}
			else if (requestCode == 102)
			{
				 new AlertStacked(context)
						.setTitle(R.string.main_menu_message_sent)
						.setMessage(R.string.main_menu_message_sharing)
			            .setPositiveButton(android.R.string.ok, null)
			            .show();
			}
			else
			{
			    // Only reachable for code 101 with a result other than RESULT_OK, such as
			    // RESULT_CANCELED.
			    new AlertStacked(context)
			    .setTitle(R.string.main_menu_thanks)
			    .setMessage(R.string.main_menu_message_respond)
			    .setPositiveButton(android.R.string.ok, null)
			    .show();
			}
		}
	}

	/**
	 * Sets the lite logo image. A true argument also posts SwapLogo(false) after 1500 ms; that
	 * repeat passes false, so one true call gives exactly one delayed repeat and never a loop.
	 */
	public void SwapLogo(boolean _swap)
	{
		if (_swap)
		{
			ivUpgradeLogo.setImageResource(R.drawable.bible_memory_logo_lite);

			logoHandler.postDelayed(new Runnable(){
				@Override
				public void run()
				{
					SwapLogo(false);
				}
			}, 1500);
		}
		else
		{
			ivUpgradeLogo.setImageResource(R.drawable.bible_memory_logo_lite);
		}
	}
	
	/**
	 * Undoes what onResume set up: clears logo callbacks, cancels the rank task if one was
	 * started, and unregisters the refresh receiver.
	 */
	@Override
	public void onPause(){
		super.onPause();

        // Remove pending message from the UI thread's message queue
        logoHandler.removeCallbacksAndMessages(null);
		if(mTask != null){
			mTask.cancel(true);
		}
		LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshBroadcastReceiver);
	}

	@Override
	public void onResume(){
        super.onResume();

		// Post a message on the UI thread
		if(!Utilities.isLicensed(context)){
			// Runs SwapLogo(false) once, 1000 ms after each resume, for unlicensed users only.
			logoHandler.postDelayed(new Runnable(){
		        @Override
		        public void run(){
		        	SwapLogo(false);
		        }
			}, 1000);
		}

		Utilities.UnlockOrientation(context);

		// Only an ActivityMain host has its top bars hidden; other hosts keep theirs.
		if(context instanceof ActivityMain){
			((ActivityMain)context).hideTopBars();
		}


        // Registered here and unregistered in onPause, so refreshes arrive only while the fragment
        // is resumed. The two calls must stay paired.
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshBroadcastReceiver,
                new IntentFilter("msg_refresh"));

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		boolean licensed = Utilities.isLicensed(context);

		View view = inflater.inflate(R.layout.frag_main_menu, container, false);

		menuContainer = (LinearLayout) view.findViewById(R.id.menuContainer);
		// Without the container no rows can be shown, so the logo setup and the rank task are
		// skipped as well.
		if (menuContainer == null) return view;

		// The first draw happens before any rank is known, so the stats row ends with placeholder
		// text. That text is an upgrade hint when unlicensed, a loading label for licensed web
		// users, and a not-logged-in label otherwise.
		if(!licensed) {
			loadListView(getString(R.string.main_menu_rank) + " " + getString(R.string.main_menu_rank_upgrade));
		}else {
			ScriptureBrain sciptureBrain = ScriptureBrain.getInstance(context);
			if(sciptureBrain.isWebUser()) {
				loadListView(getString(R.string.loading));
			}else {
				loadListView(getString(R.string.main_menu_not_logged_in));
			}
		}

		if(!licensed){
			// Unlicensed users see a tappable logo that opens FragSubscriptionUpgrade.
			ivUpgradeLogo = (ImageView) view.findViewById(com.welvanex.fenvomex.R.id.ivUpgradeLogo);
			ivUpgradeLogo.setImageResource(R.drawable.bible_memory_logo_lite);
			ivUpgradeLogo.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
                    Utilities.transact(new FragSubscriptionUpgrade());
				}
			});
		}

		// The rank is fetched only for licensed web users. loadUserRank runs in doInBackGround,
		// and the result is handled in onResultReceived, which redraws the whole menu.
		if( ScriptureBrain.getInstance(context).isWebUser() == true && licensed == true){
            mTask = (DbHandlerTask)new DbHandlerTask<>(new DbHandlerTask.CallBacks<String>() {
                @Override
                public String doInBackGround() {
                    return ScriptureBrain.getInstance(context).loadUserRank();
                }

                @Override
                public void onResultReceived(String result) {
                    // Example: a localized prefix P and a result R give mRank "P R". The getString
                    // call here needs the fragment still attached when the result arrives.
                    mRank = getString(R.string.main_menu_rank).concat(" ").concat(result);

                    String rank;
                    if (mRank == null) {
                        mRank = "";
                        rank = mRank;
                    } else {
                        rank = mRank;
                    }

                    loadListView(rank);
                }
            }).execute();
		}

		return view;
	}

    /**
     * Opens BibleIntelligenceHelper for Versification's current book, chapter and translation
     * abbreviation. It always targets verse 1 and passes null as the fifth argument.
     */
    private void showBibleIntelligence() {
        String bookName = Versification.getInstance().getCurrentBibleBookName();
        int chapterNo = Versification.getInstance().getCurrentBibleChapter();
        int verseNos[] = {1};
        String bibleTranslation = Versification.getInstance().getCurrentBibleTranslation().mAbbreviation;
        BibleIntelligenceHelper.showBibleIntelligence(getActivity(), bookName, chapterNo, verseNos, null, bibleTranslation);
    }

    /**
     * Plain holder for one row: its title, its subtitle line, and whether its spacer bar is
     * hidden. loadListView reads the fields directly.
     */
    private class MainMenuItem {
        public CharSequence sTitle;
        public CharSequence sAdditionalInfo;
        public boolean bSpacerBar;

        public MainMenuItem(){

        }

        public MainMenuItem(CharSequence _sTitle, CharSequence _sAdditionalInfo, boolean _bSpacerBar) {
            sTitle = _sTitle;
            sAdditionalInfo = _sAdditionalInfo;
            // Copies the flag; true hides tvSpacerBar in loadListView, and only the settings row
            // passes true.
            if (_bSpacerBar) {
                bSpacerBar = true;
            }
            else
            {
                bSpacerBar = false;
            }
        }
    }

    /**
     * Defers sizing to the next global layout pass, when menuContainer has its real height. The
     * listener removes itself on its first call, so each loadListView call gives exactly one
     * sizing pass over the freshly inflated cells.
     */
    private void calculateDynamicFontSizes() {
        menuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                menuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int vsHeight = menuContainer.getHeight();

                // A visible bottom ad view in ActivityMain reduces the height budget; a hidden or
                // missing one costs nothing.
                View vsBottomAd = null;
                if (context instanceof ActivityMain) {
                    vsBottomAd = ((ActivityMain) context).findViewById(R.id.vsBottomAd);
                }
								
				int adHeight = 0;
                if (vsBottomAd != null && vsBottomAd.getVisibility() == View.VISIBLE) {
                    adHeight = vsBottomAd.getHeight();
                }
				
                View navigation;

                if (context instanceof ActivityMain) {
                    navigation = ((ActivityMain)context).findViewById(R.id.navigation);
                }
                else
                {
                    navigation = null;
                }

                // When the navigation view is absent, not only hidden, the fixed 56 dp also
                // applies; that is 112 px at density 2.
                int navigationHeight = 0;
                if (navigation != null && navigation.getVisibility() == View.VISIBLE) {
                    navigationHeight = navigation.getHeight();
                } else {
                    // Если навигация скрыта, используем стандартную высоту BottomNavigationView
                    navigationHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            56, getResources().getDisplayMetrics());
                }

                int bottomBarsHeight = adHeight + navigationHeight;

                // Worked case at density 2: a 1000 px container, no ad and 150 px of navigation
                // leave 850 px, so heightPerCell below is 170 px.
                int availableContentHeight = vsHeight - bottomBarsHeight;
                if (getActivity() != null) {
                    int statusBarHeight = 0;
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }

                }

                // Splits the budget over the five rows, with a floor of 60 px per row. In the
                // example, 170 px minus 32 px of padding and 8 px of spacing leaves 130 px for
                // text.
                int heightPerCell = availableContentHeight / 5;
                heightPerCell = Math.max(60, heightPerCell);

                int totalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()) * 2;
                int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                int availableHeightForText = heightPerCell - totalPadding - spacing;

                // Raw sizes scale with the text budget and are then clamped, the title to 12–20
                // and the subtitle to 10–13. The 130 px example gives 32.5 and 21.7, clamped to 20
                // and 13.
                float titleFontSize = availableHeightForText / 4f;
                float subTextFontSize = availableHeightForText / 6f;

                subTextFontSize = Math.max(10, Math.min(13, subTextFontSize));
                titleFontSize = Math.max(12, Math.min(20, titleFontSize));

                // Estimates line heights as 1.2 times each size plus 4. With sizes 20 and 13 that
                // is 24 + 15.6 + 4 = 43.6, under 130, so no shrink happens.
                float titleHeight = titleFontSize * 1.2f;
                float subTextHeight = subTextFontSize * 1.2f;
                float totalTextHeight = titleHeight + subTextHeight + 4f;

                // On overflow both sizes shrink by the ratio but keep the same floors. With a 60
                // px cell at density 2 the budget is 20 and the estimate 30.4, so the floors of 12
                // and 10 win.
                if (totalTextHeight > availableHeightForText) {
                    float scaleFactor = availableHeightForText / totalTextHeight;
                    titleFontSize = Math.max(12, titleFontSize * scaleFactor * 0.8f);
                    subTextFontSize = Math.max(10, subTextFontSize * scaleFactor * 1.1f);
                }

                // Vertical cell padding is an eighth of the cell height, kept between 4 and 20 dp.
                // In the example 170 / 8 = 21, clamped to 20 dp, or 40 px at density 2.
                int paddingThi = Math.max(4, Math.min(20, heightPerCell / 8));
                int dpPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingThi, getResources().getDisplayMetrics());

                for (int i = 0; i < menuContainer.getChildCount(); i++) {
                    View cell = menuContainer.getChildAt(i);
                    TextView tvMenuItem = cell.findViewById(R.id.tvMenuItem);
                    TextView tvInformation = cell.findViewById(R.id.tvInformation);

                    // Adjust the cell's vertical padding
                    LinearLayout layoutItem = (LinearLayout) cell.findViewById(R.id.tvMenuItem).getParent().getParent();
                    if (layoutItem != null)
                    {
                        layoutItem.setPadding(layoutItem.getPaddingLeft(), dpPadding, layoutItem.getPaddingRight(), dpPadding);
                    }

                    Configuration config = getResources().getConfiguration();
                    boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
                    boolean isSmallScreen = config.smallestScreenWidthDp < 600;

                    // Landscape on a device whose smallest width is under 600 dp switches every
                    // cell to a fixed compact arrangement instead of the computed sizes.
                    boolean needInverse = isLandscape && isSmallScreen;

                    if(needInverse) {
                        LinearLayout layoutElement1 = (LinearLayout) cell.findViewById(R.id.tvMenuItem).getParent();
                        LinearLayout layoutElement2 = null;
                        layoutElement2 = (LinearLayout)layoutElement1.getParent();
                        if (layoutElement2 != null && layoutElement1 != null) {
                            // The outer layout gets a weighted share of height with 5 dp margins,
                            // and loses its gravity and padding. The title's parent gets a
                            // weighted share of width.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    0,
                                    1.0f);

                            int _5pxInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                            params.topMargin = _5pxInDp;
                            params.bottomMargin = _5pxInDp;

                            layoutElement2.setLayoutParams(params);
                            layoutElement2.setGravity(Gravity.NO_GRAVITY);
                            layoutElement2.setPadding(0,0,0,0);

                            params = new LinearLayout.LayoutParams(
                                    0,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    1.0f);

                            layoutElement1.setLayoutParams(params);
                        }
                    }

                    if (tvMenuItem != null) {
                        if(needInverse){
                            // Compact mode uses fixed sizes, 14 sp here and 12 sp for the
                            // subtitle, and each text view takes a weighted share of its parent's
                            // height.
                            tvMenuItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                            // set the linearLayout weight to 1 and height to 0
                            ViewGroup.LayoutParams layoutParams = tvMenuItem.getLayoutParams();
                            if (layoutParams instanceof LinearLayout.LayoutParams) {
                                ((LinearLayout.LayoutParams) layoutParams).height = 0;
                                ((LinearLayout.LayoutParams) layoutParams).weight = 1.0f;
                                tvMenuItem.setLayoutParams(layoutParams);
                            }

                        }else {
                            tvMenuItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize);
                        }

                        tvMenuItem.setLineSpacing(0, 1.0f);
                    }

                    if (tvInformation != null) {
                        if(needInverse){
                            tvInformation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                            // set the linearLayout weight to 1 and height to 0
                            ViewGroup.LayoutParams layoutParams2 = tvInformation.getLayoutParams();
                            if (layoutParams2 instanceof LinearLayout.LayoutParams) {
                                ((LinearLayout.LayoutParams) layoutParams2).height = 0;
                                ((LinearLayout.LayoutParams) layoutParams2).weight = 1.0f;
                                tvInformation.setLayoutParams(layoutParams2);
                            }

                            // Compact subtitles get one line, others two below. With ellipsize
                            // cleared, longer text is cut off without an ellipsis.
                            tvInformation.setMaxLines(1);

                        }else {
                            tvInformation.setTextSize(TypedValue.COMPLEX_UNIT_SP, subTextFontSize);
                        }


                        // Visibility and alpha are forced on for every subtitle, so one hidden or
                        // faded elsewhere reappears on each sizing pass.
                        tvInformation.setVisibility(View.VISIBLE);
                        tvInformation.setAlpha(1.0f);

                        tvInformation.setLineSpacing(0, 1.0f);

                        if(!needInverse) {
                            tvInformation.setMaxLines(2);
                        }

                        tvInformation.setEllipsize(null);

                        // The subtitle's top margin becomes 2 dp; the cast expects its params to
                        // support margins.
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tvInformation.getLayoutParams();
                        if (params != null) {
                            int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

                            params.topMargin = marginPx;
                            tvInformation.setLayoutParams(params);
                        }
                    }
                }
            }
        });
    }

    /**
     * Rebuilds all five rows from current ScriptureBrain counts and the given rank text, which
     * must not be null because it goes through concat. Existing children are removed first, so
     * repeated calls replace the rows instead of appending.
     */
    private void loadListView(String rank)
	{
        int versesMasteredCount = ScriptureBrain.getInstance(getActivity()).getVersesMasteredCount();
        int versesCurrentCount = ScriptureBrain.getInstance(getActivity()).getVersesCurrentCount();
        int totalVerseCount = ScriptureBrain.getInstance(getActivity()).getTotalVerseCount();
        int totalGroupCount = ScriptureBrain.getInstance(getActivity()).getTotalGroupCount();

        MainMenuItem menuItems[] = new MainMenuItem[5];

        UserReward userReward = new UserReward(getActivity(), ScriptureBrain.getInstance(getActivity()).sUserName);
        // Example with 12 mastered, 5 current and 40 total: "12 of 40 mastered | 7 due" in the
        // localized words. The second figure is mastered minus current.
        String sVersesMasteredStats = versesMasteredCount + " " + getString(R.string.of) + " " + totalVerseCount + " " + getString(R.string.mastered) + " | " + (versesMasteredCount - versesCurrentCount ) + " " + getString(R.string.due).toLowerCase();
        menuItems[0] = new MainMenuItem(getString(R.string.main_menu_my_verses), sVersesMasteredStats, false);
        menuItems[1] = new MainMenuItem(getString(R.string.main_menu_my_bible), getString(R.string.my_bible_item_sub_title), false);
        String sGroupStats = "";
        // Zero groups shows only the generic group text after a leading space. One group uses the
        // singular label, and any other count uses the plural label, so 3 gives "3" plus the
        // plural label.
        if (totalGroupCount == 0) {
            sGroupStats = " ".concat(getString(R.string.main_menu_group_text));
        } else {
            sGroupStats = String.valueOf(totalGroupCount)
                .concat(" ")
                .concat(getString((totalGroupCount == 1) ? R.string.main_menu_group_one : R.string.main_menu_group_plural));
        }
		
        menuItems[2] = new MainMenuItem(getString(R.string.main_menu_groups), sGroupStats, false);
        // Add level, points and rank to the stats line
        menuItems[3] = new MainMenuItem(getString(R.string.main_menu_stats),
                getString(R.string.main_menu_stats_level)
                        .concat(" ")
                        .concat(userReward.STLevel.toString())
                        .concat(" | ")
                        .concat(userReward.STPoints.toString())
                        .concat(" ")
                        .concat(getString(R.string.main_menu_stats_points))
                        .concat(" | ")
                        .concat(rank),
                false);

        // The settings row shows the nickname for web users and the generic settings text
        // otherwise; its true flag hides its spacer bar.
        ScriptureBrain brain = ScriptureBrain.getInstance(context);
        boolean webUser = brain.isWebUser();
        String loginText = getString(R.string.main_menu_settings_text);
        String userNickName = null;
        if(webUser) {
            userNickName = brain.getNickName();
        }
        menuItems[4] = new MainMenuItem(getString(R.string.main_menu_settings), webUser ? userNickName : loginText, true);

        // The items are built before this check, but a missing container means nothing is inflated
        // and no sizing pass is scheduled.
        if (menuContainer == null) return;
        menuContainer.removeAllViews();

        for (int i = 0; i < menuItems.length; i++) {
            final View cell = context.getLayoutInflater().inflate(R.layout.cell_main_menu, null);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1.0f);

            // Each cell gets an equal weighted share of the height but is never shorter than 50
            // dp.
            cell.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
            cell.setLayoutParams(layoutParams);

            ((TextView) cell.findViewById(R.id.tvMenuItem)).setText(menuItems[i].sTitle);
            ((TextView) cell.findViewById(R.id.tvInformation)).setText(menuItems[i].sAdditionalInfo);
            ((TextView) cell.findViewById(R.id.tvSpacerBar)).setVisibility(menuItems[i].bSpacerBar ? View.GONE : View.VISIBLE);

            final int position = i;
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives ids, not positions: rows 0 to 4 yield 1, 3, 6, 4 and
                    // 5. Positions 3 and 4 keep the default of position + 1.
                    if (mMenuInteractionListener != null) {
                        int menuItemId = position + 1; // Default menu item id is position + 1;
                        if (menuItemId == 2) {
                            menuItemId = 3; // If the clicked view is from position == 1, then the intended menuItemId should be 3
                        } else if (menuItemId == 3) {
                            menuItemId = 6; //If the click view is from position == 2, then the intended menuItemId should be 6
                        }

                        mMenuInteractionListener.onMainMenuItemClicked(menuItemId);
                    }
                }
            });

            menuContainer.addView(cell);
        }

        // Must follow the inflation loop, since the sizing pass walks the container's current
        // children.
        calculateDynamicFontSizes();

	}

    /**
     * Only an ActivityMain host is stored, cast to the listener interface; any other host leaves
     * the listener null and taps are ignored.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ActivityMain) {
            mMenuInteractionListener = (MainMenuInteractionListener) context;
        }
    }

    /**
     * Callback for row taps, called with the ids mapped in loadListView.
     */
    interface MainMenuInteractionListener {
        void onMainMenuItemClicked(int menuItemId);
    }
}
