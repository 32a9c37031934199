package com.welvanex.fenvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.DbHandlerTask;
import com.welvanex.step_view.StepClickListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FragMemorize extends STFragment implements DbHandlerTask.CallBacks<Void>, View.OnClickListener, StepClickListener {
    private AndroidBug5497Workaround androidBug5497Workaround;

    private FragmentActivity context;

    private RelativeLayout llMemorize;
    private TextView tvOriginal;
    private ScrollView svVerseText;
    private EditText txtInput;
    private ImageView ivIllustration;
    private BitmapDrawable img;


    // Keep track of original soft input mode, so that it can be restored when fragment is paused.
    private int originalSoftInputMode = -1;

    private Handler mHandler;
    private LocalBroadcastManager localMgr;

    private List<Integer> aiVersesToType = new ArrayList<>();
    /**
     * Maps a row index in rsCollectionVerses to the offset in ssbOriginalText where that row's
     * text begins.
     */
    private HashMap<Integer, Integer> dVerseStartIndices = new HashMap<>();
    private Recordset rsCollectionVerses;
    private boolean bFirstLetterOnly;

    private String sVerseReference;
    private String sFullVerseText;
    private SpannableStringBuilder ssbOriginalText;
    private ArrayList<String> asVerseWords;
    private ArrayList<String> asVerseReferenceWords;


    private boolean bCombineVerses;
    private int iStartingVerseIndex;
    private String sMode;
    private BroadcastReceiver showKeyboardBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Focus moves to txtInput before the keyboard is shown, so the input field is the
            // focused view.
            txtInput.requestFocus();
            Utilities.ShowKeyboard(FragMemorize.this.context, txtInput);
        }
    };

    private BroadcastReceiver hideKeyboardBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.HideKeyboard(FragMemorize.this.context);
        }
    };

    private DbHandlerTask<Void> mNoteTagTask;
    private ToneGenerator tg = null;

    private DbHandlerTask<Void> mTask;
    private boolean bVerseLoaded = false;

    private boolean bRecording = false;
    private boolean bPlaying = false;

    @Override
    public void onResume() {
        super.onResume();

        // Apply workaround on phones
        if (!Utilities.isTablet(context)) {
            // Recreated on every resume on phones. onPause kills and clears it, so at most one is
            // live at a time.
            androidBug5497Workaround = new AndroidBug5497Workaround(context);
        }

        // For newer devices (Android 11+), add window insets listener for keyboard handling
        // Only on tablets - phones use AndroidBug5497Workaround
        if (getView() != null) {
            // isVisible and getInsets taking a type mask exist on platform WindowInsets only from
            // API 30, hence the version guard. On phones this listener is never installed.
            if (Utilities.isTablet(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getView().setOnApplyWindowInsetsListener((view, insets) -> {
                    boolean keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
                    int keyboardHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                    
                    // An IME inset of 200 px or less that is still reported visible matches
                    // neither branch, so the layout is left as it was.
                    if (keyboardVisible && keyboardHeight > 200) {
                        // Keyboard is showing - apply layout changes
                        handleKeyboardShow(keyboardHeight);
                    } else if (!keyboardVisible) {
                        // Keyboard is hidden - restore normal layout
                        handleKeyboardHide();
                    }
                    
                    // Passing the insets on keeps the view's own inset handling.
                    return view.onApplyWindowInsets(insets);
                });
            }
            
            // Runs on every layout pass. The padding, showing flag and timestamp belong to this
            // listener instance.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // -1 means not captured yet. It is taken from llMemorize on the first pass where
                // that view exists.
                private int originalBottomPadding = -1;
                private boolean isKeyboardShowing = false;
                private long lastLayoutTime = 0;
                private static final long DEBOUNCE_TIME = 100; // ms
                
                @Override
                public void onGlobalLayout() {
                    if (!isAdded() || getView() == null) return;
                    
                    // Debounce rapid layout changes
                    long currentTime = System.currentTimeMillis();
                    // Layout passes within 100 ms of the last handled one are dropped and not
                    // re-run. A keyboard change whose final layout falls inside that window is
                    // only noticed on a later pass.
                    if (currentTime - lastLayoutTime < DEBOUNCE_TIME) {
                        return;
                    }
                    lastLayoutTime = currentTime;
                    
                    Rect r = new Rect();
                    // Get the visible area of the window (excludes keyboard when shown)
                    getView().getWindowVisibleDisplayFrame(r);
                    
                    // Get the root view height
                    int screenHeight = getView().getRootView().getHeight();
                    
                    // Calculate keyboard height - the difference between screen and visible area
                    int keyboardHeight = screenHeight - r.bottom;
                    
                    // Get status bar height for more accurate calculation
                    int statusBarHeight = 0;
                    // getIdentifier returns 0 when the resource is absent, leaving statusBarHeight
                    // at 0.
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }
                    
                    // Adjust keyboard height calculation
                    if (r.top > 0 && r.top != statusBarHeight) {
                        // Subtracts whatever part of the visible frame's top offset is not the
                        // status bar. With a top of 120 and a status bar of 80, the estimate
                        // shrinks by 40.
                        keyboardHeight -= (r.top - statusBarHeight);
                    }
                    
                    // Only consider it keyboard if it's taller than 200px (to avoid false positives)
                    boolean keyboardNowVisible = keyboardHeight > 200;
                    
                    // Look up the views whose layout is adjusted
                    final ScrollView finalSvVerseText = (ScrollView) getView().findViewById(R.id.svVerseText);
                    final View finalLlMemorize = getView().findViewById(R.id.llMemorize);
                    View bottomControlsContainer = getView().findViewById(R.id.bottom_controls_container);
                    if (!Utilities.isTablet(context)) {
                        int orientation = getResources().getConfiguration().orientation;
                    }
                    if (!Utilities.isTablet(context)) {
                        int orientation = getResources().getConfiguration().orientation;
                    }
                    boolean isTablet = Utilities.isTablet(context);
                    // Without llMemorize nothing is adjusted, though the debounce timestamp has
                    // already moved.
                    if (finalLlMemorize != null) {
                        // Save original padding on first run
                        if (originalBottomPadding == -1) {
                            originalBottomPadding = finalLlMemorize.getPaddingBottom();
                        }
                        
                        // Only update if keyboard state changed
                        if (keyboardNowVisible != isKeyboardShowing) {
                            // Acts only on transitions. isKeyboardShowing starts false, so a first
                            // pass with the keyboard hidden changes nothing, and repeated passes
                            // in the same state are no-ops.
                            isKeyboardShowing = keyboardNowVisible;
                            
                            if (keyboardNowVisible) {
                                ViewGroup.MarginLayoutParams params = null;
                                if (finalSvVerseText != null) {
                                    params = (ViewGroup.MarginLayoutParams) finalSvVerseText.getLayoutParams();
                                }
                                
                                View parentView = (View) finalSvVerseText.getParent();
                                ViewGroup.MarginLayoutParams parentParams = null;
                                
                                if (parentView != null && parentView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                                    parentParams = (ViewGroup.MarginLayoutParams) parentView.getLayoutParams();
                                }
                                
                                getView().findViewById(R.id.llContainer);
                                    
                                // Remove bottom padding from llMemorize to allow proper layout
                                finalLlMemorize.setPadding(
                                    finalLlMemorize.getPaddingLeft(),
                                    finalLlMemorize.getPaddingTop(),
                                    finalLlMemorize.getPaddingRight(),
                                    0  // Remove bottom padding to allow dynamic sizing
                                );
                                
                                // Configure scroll view for dynamic space filling
                                if (finalSvVerseText != null) {
                                    // Margin and padding are written only when nonzero, because
                                    // setLayoutParams and setPadding each trigger another layout
                                    // pass.
                                    ViewGroup.MarginLayoutParams finalParams = (ViewGroup.MarginLayoutParams) finalSvVerseText.getLayoutParams();
                                    if (finalParams.bottomMargin != 0) {
                                        finalParams.bottomMargin = 0;
                                        finalSvVerseText.setLayoutParams(finalParams);
                                    }
                                    if (finalSvVerseText.getPaddingBottom() != 0) {
                                        finalSvVerseText.setPadding(
                                            finalSvVerseText.getPaddingLeft(),
                                            finalSvVerseText.getPaddingTop(),
                                            finalSvVerseText.getPaddingRight(),
                                            0
                                        );
                                    }
                                }
                                
                                // Show bottom controls (makes buttons always visible)
                                if (bottomControlsContainer != null && bottomControlsContainer.getVisibility() != View.VISIBLE) {
                                    bottomControlsContainer.setVisibility(View.VISIBLE);
                                }
                                
                                // Apply layout rules for scroll view to fill available space
                                if (finalSvVerseText != null) {
                                    // Assumes svVerseText sits in a RelativeLayout; any other
                                    // parent's params would fail this cast.
                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) finalSvVerseText.getLayoutParams();
                                    
                                    if (isTablet) {
                                        // TABLET: Move bottom controls above keyboard
                                        if (bottomControlsContainer != null) {
                                            RelativeLayout.LayoutParams controlsParams = 
                                                (RelativeLayout.LayoutParams) bottomControlsContainer.getLayoutParams();
                                            // Re-apply ALIGN_PARENT_BOTTOM with the keyboard height as bottom margin
                                            controlsParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                            // ALIGN_PARENT_BOTTOM is removed and re-added around
                                            // the margin change. The controls then sit
                                            // keyboardHeight pixels above the parent's bottom
                                            // edge. For example, a 900 px keyboard lifts them 900
                                            // px.
                                            controlsParams.bottomMargin = keyboardHeight;
                                            controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                            bottomControlsContainer.setLayoutParams(controlsParams);
                                        }
                                        
                                        // Verse text fills space above bottom controls when keyboard shown
                                        layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_controls_container);
                                    } else {
                                        // PHONE: Standard layout behavior with controls at bottom
                                        layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_controls_container);
                                    }
                                    
                                    // Reset layout parameters for proper sizing
                                    layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                                    layoutParams.bottomMargin = 0;
                                    
                                    finalSvVerseText.setLayoutParams(layoutParams);
                                }
                                
                                // Set illustration to fill screen space with keyboard shown
                                if (ivIllustration != null && img != null) {
                                    // Calculate available height for illustration
                                    int availableHeight = screenHeight - keyboardHeight;
                                    
                                    // Ensure illustration uses all available space above controls and keyboard
                                    int illustrationHeight = availableHeight 
                                        - (bottomControlsContainer != null ? bottomControlsContainer.getHeight() : 0)
                                        - 100; // Extra padding to prevent being too close to keyboard
                                    
                                    ViewGroup.LayoutParams ivParams = ivIllustration.getLayoutParams();
                                    if (ivParams != null) {
                                        // Worked example: root 2400 minus keyboard 900 leaves
                                        // 1500. Removing 200 for the controls and 100 more gives
                                        // 1200. Any result below 100 is clamped to 100.
                                        ivParams.height = Math.max(100, illustrationHeight); // Minimum 100px
                                        ivParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                        ivIllustration.setLayoutParams(ivParams);
                                    }
                                }
                                
                                // Force layout update
                                finalSvVerseText.requestLayout();
                                finalLlMemorize.requestLayout();
                                if (ivIllustration != null) {
                                    ivIllustration.requestLayout();
                                }
                            } else {
                                // Keyboard hidden - restore normal layout
                                finalLlMemorize.setPadding(
                                    finalLlMemorize.getPaddingLeft(),
                                    finalLlMemorize.getPaddingTop(),
                                    finalLlMemorize.getPaddingRight(),
                                    originalBottomPadding
                                );
                                
                                // Ensure bottom controls remain visible
                                if (bottomControlsContainer != null && 
                                    bottomControlsContainer.getVisibility() != View.VISIBLE) {
                                    bottomControlsContainer.setVisibility(View.VISIBLE);
                                }
                                
                                // Restore tablet bottom controls position
                                if (isTablet && bottomControlsContainer != null) {
                                    // The bottom margin goes back to 0, undoing the keyboardHeight
                                    // margin from the keyboard-shown branch.
                                    RelativeLayout.LayoutParams controlsParams = 
                                        (RelativeLayout.LayoutParams) bottomControlsContainer.getLayoutParams();
                                    controlsParams.bottomMargin = 0;
                                    controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    bottomControlsContainer.setLayoutParams(controlsParams);
                                }
                                
                                // Restore scroll view to normal size
                                if (finalSvVerseText != null) {
                                    RelativeLayout.LayoutParams layoutParams = 
                                        (RelativeLayout.LayoutParams) finalSvVerseText.getLayoutParams();
                                    // The ABOVE rule is re-added so the verse text stays above the
                                    // controls after the keyboard closes.
                                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_controls_container);
                                    layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                                    finalSvVerseText.setLayoutParams(layoutParams);
                                }
                                
                                // Restore illustration to normal
                                if (ivIllustration != null && img != null) {
                                    ViewGroup.LayoutParams ivParams = ivIllustration.getLayoutParams();
                                    if (ivParams != null) {
                                        // Undoes the fixed pixel height set while the keyboard was
                                        // shown.
                                        ivParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                        ivParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                        ivIllustration.setLayoutParams(ivParams);
                                    }
                                }
                                // Force layout update
                                if (ivIllustration != null) {
                                    ivIllustration.requestLayout();
                                }
                            }
                        }
                    }
                }
            });
        }

        // Ensure SOFT_INPUT_ADJUST_RESIZE is set for proper keyboard handling
        if (getActivity() != null && getActivity().getWindow() != null) {
            // Only the ADJUST_RESIZE bit is tested. When it is already set, nothing is stored and
            // nothing is restored later.
            int currentSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
            // Only set if we're not already resize mode
            if ((currentSoftInputMode & android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) == 0) {
                // The first captured mode is kept, so a later resume cannot overwrite it with the
                // mode this fragment applied.
                if (originalSoftInputMode == -1) {
                    originalSoftInputMode = currentSoftInputMode; // Store the original only once
                }
                getActivity().getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                );
            }
        }

        // While bPlaying is true, the action menu keeps its current visibility.
        if (getView() != null && !bPlaying) {
            // Hide action menu in landscape mode on phones
            boolean hideActionMenu = !Utilities.isTablet(context)
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            View llActionMenu = getView().findViewById(R.id.ll_action_menu);
            if (llActionMenu != null) {
                llActionMenu.setVisibility(hideActionMenu ? View.GONE : View.VISIBLE);
            }
        }
        // Each receiver registered here is unregistered in onPause, and the two lists must stay
        // paired.
        localMgr.registerReceiver(showKeyboardBroadcastReceiver, new IntentFilter("msg_ShowKeyboard"));
        localMgr.registerReceiver(hideKeyboardBroadcastReceiver, new IntentFilter("msg_HideKeyboard"));
        localMgr.registerReceiver(reloadVerseBroadcastReceiver, new IntentFilter("msg_VerseEdited"));
        localMgr.registerReceiver(verseEditCancelledBroadcastReceiver, new IntentFilter("msg_VerseCancelled"));
        localMgr.registerReceiver(reviewBucketChangeBroadcastReciever, new IntentFilter("msg_ReviewBucketChanged"));
        localMgr.registerReceiver(versePlayingAtIndexBroadcastReceiver, new IntentFilter("msg_VersePlayingAtIndex"));
        try {
            // Volume 100 is the top of ToneGenerator's 0–100 range. If construction throws, tg
            // stays null, since onPause cleared it.
            tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        } catch (Exception e) {

        }

        // Always hide main bottom bars and show memorize-specific controls
        ((ActivityMain) context).hideBottomBars();

        // Force show the bottom controls container for this fragment
        View bottomControlsContainer = getView() != null ? getView().findViewById(R.id.bottom_controls_container) : null;
        if (bottomControlsContainer != null) {
            bottomControlsContainer.setVisibility(View.VISIBLE);
        }
        
        // Also use a delayed handler to ensure visibility is maintained
        Handler bottomControlsHandler = new Handler();
        // Re-checks the controls 100 ms later and makes them visible again if they were hidden
        // after this point.
        bottomControlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    View container = getView().findViewById(R.id.bottom_controls_container);
                    if (container != null && container.getVisibility() != View.VISIBLE) {
                        container.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 100);

        // Skipped once bVerseLoaded is true. The keyboard is shown 400 ms after the focus request.
        if (!bVerseLoaded) {
            loadVerse(false);
            txtInput.requestFocus();
            txtInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utilities.ShowKeyboard(context, txtInput);
                }
            }, 400);
        }
    }

    /**
     * Reverses what onResume set up: the workaround, soft input mode, receivers and tone
     * generator.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Clean up androidBug5497Workaround if it was applied
        if (androidBug5497Workaround != null) {
            androidBug5497Workaround.killListener();
            androidBug5497Workaround = null;
        }

        // Restore original soft input mode
        // BUT: Don't restore on orientation change - keyboard handling needs to persist
        if (originalSoftInputMode != -1 && getActivity() != null && getActivity().getWindow() != null) {
            // Only restore if this is not a configuration change
            if (!getActivity().isChangingConfigurations()) {
                getActivity().getWindow().setSoftInputMode(originalSoftInputMode);
                originalSoftInputMode = -1; // Reset for next use
            }
        }

        // If one unregister call throws, the calls after it in this block are skipped.
        try {
            localMgr.unregisterReceiver(showKeyboardBroadcastReceiver);
            localMgr.unregisterReceiver(hideKeyboardBroadcastReceiver);
            localMgr.unregisterReceiver(reloadVerseBroadcastReceiver);
            localMgr.unregisterReceiver(verseEditCancelledBroadcastReceiver);
            localMgr.unregisterReceiver(reviewBucketChangeBroadcastReciever);
            localMgr.unregisterReceiver(versePlayingAtIndexBroadcastReceiver);
        } catch (IllegalArgumentException e) {

        }
        if (tg != null) {
            tg.release();
            tg = null;
        }

        if (bRecording)
            StopRecording(true);

        // Show ads
        if (!Utilities.isLicensed(context)) {
            ((ActivityMain) context).showAds();
        }

        // Cancel memorize task
        if (mTask != null)
            mTask.cancel(true);

        ((ActivityMain) context).showBottomBar();

        // Stop handlers
        mHandler.removeCallbacksAndMessages(null);

        // The task is cancelled only if it is not already cancelled.
        if (mNoteTagTask != null && !mNoteTagTask.isCancelled())
            mNoteTagTask.cancel(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Restores bottom_layout on phones and nav_ad on tablets.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Ensure bottom navigation is restored when exiting memorize fragment
        if (getActivity() != null && !Utilities.isTablet(context)) {
            // Phone handling - bottom bar navigation
            View bottomLayout = getActivity().findViewById(R.id.bottom_layout);
            if (bottomLayout != null) {
                bottomLayout.setVisibility(View.VISIBLE);
            }
        } else if (getActivity() != null && Utilities.isTablet(context)) {
            // Tablet handling - restore ad visibility
            View ad = getActivity().findViewById(R.id.nav_ad);
            if (ad != null) {
                ad.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("FragMemorize", "onDestroy called, isChangingConfigurations: " +
                (getActivity() != null ? getActivity().isChangingConfigurations() : "null"));
        cleanupMediaRecorder();
        
        // Restore original soft input mode
        if (originalSoftInputMode != -1 && getActivity() != null && getActivity().getWindow() != null) {
            // Covers the case where onPause skipped restoring during a configuration change. The
            // field is not reset here.
            getActivity().getWindow().setSoftInputMode(originalSoftInputMode);
        }
    }

    /**
     * Rebuilds ssbOriginalText from row iStartingVerseIndex to the last row and sets it on
     * tvOriginal. rsCollectionVerses must contain at least one row.
     */
    private void LoadCombinedVerseText(boolean bCombine) {

        ssbOriginalText = new SpannableStringBuilder();

        int iEndVerseIndex = rsCollectionVerses.recordCount - 1;
        rsCollectionVerses.getRow(iEndVerseIndex).getData("refVerseEnd");
        for (int i = iStartingVerseIndex; i < rsCollectionVerses.recordCount; i++) {
            int iVerseStartIndex = ssbOriginalText.length();
            // Every row from iStartingVerseIndex gets an entry, including rows outside the typed
            // range. Such rows map to the current length of ssbOriginalText, since nothing is
            // appended for them.
            dVerseStartIndices.put(i, iVerseStartIndex);
            // Only the first and last entries of aiVersesToType are read, so the list must be
            // non-empty and ascending. The lower bound is one less than the first entry, so a list
            // running from 3 to 5 admits rows 2 through 5. Middle entries are ignored.
            if (i >= (aiVersesToType.get(0) - 1) && i <= aiVersesToType.get(aiVersesToType.size() - 1)) {

                if (ssbOriginalText.length() > 0) {
                    char cLastChar = ssbOriginalText.charAt(ssbOriginalText.length() - 1);
                    int iTraversalPosition = ssbOriginalText.length() - 1;
                    while (cLastChar == '"' || cLastChar == '\'' || cLastChar == ')' || cLastChar == ']' || cLastChar == '}') {
                        cLastChar = ssbOriginalText.charAt(iTraversalPosition - 1);
                        iTraversalPosition--;
                    }
                }

                String sVerseStart = rsCollectionVerses.getRow(i).getData("RefVerseStart");

                // A separating space precedes every row except iStartingVerseIndex. If that row
                // lies outside the typed range, the first appended verse starts with a space.
                ssbOriginalText.append(i == iStartingVerseIndex ? "" : " ");
                int iVerseStartRefPosition = ssbOriginalText.length();

                ssbOriginalText.append(sVerseStart);
                // The verse number is drawn at 45% size. EXCLUSIVE_EXCLUSIVE keeps the verse text
                // appended right after it from inheriting the span.
                ssbOriginalText.setSpan(new RelativeSizeSpan(0.45f), iVerseStartRefPosition, iVerseStartRefPosition + sVerseStart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Collapses runs of two or more whitespace characters into one space. A single
                // newline or tab is left as it is.
                sFullVerseText = rsCollectionVerses.getRow(i).getData("VerseText").replaceAll("\\s{2,}", " ");
                ssbOriginalText.append(sFullVerseText);


                if (bFirstLetterOnly) {
                    String sVerseText = sFullVerseText;
                    // Verse number with each character followed by a space
                    String sSpacedVerseStart = "";
                    // Turns a verse number of "12" into "1 2 ", so each digit becomes its own word
                    // after the split.
                    for (int iCharCount = 0; iCharCount < sVerseStart.length(); iCharCount++) {
                        sSpacedVerseStart += sVerseStart.charAt(iCharCount) + " ";
                    }
                    String sWordsText = (i == iStartingVerseIndex ? "" : " ") + sSpacedVerseStart + sVerseText;
                    // Splits on every single whitespace character. A leading separator space
                    // yields an empty first element, while trailing empties are dropped by split.
                    asVerseWords = new ArrayList<>(Arrays.asList(sWordsText.split("(?s)[\\s\\r\\n]")));
                    // The reference splits on whitespace, colon and hyphen, so "John 3:16-17"
                    // gives John, 3, 16, 17. When verses are combined the list is empty.
                    if (bCombineVerses)
                        asVerseReferenceWords = new ArrayList<>(0);
                    else
                        asVerseReferenceWords = new ArrayList<>(Arrays.asList(sVerseReference.split("[\\s:-]")));

                    // A word with a character on both sides of a hyphen is replaced by its pieces,
                    // so "well-known" becomes "well" and "known". k then skips past the inserted
                    // pieces so they are not rescanned.
                    for (int k = 0; k < asVerseWords.size(); k++) {
                        if (asVerseWords.get(k).matches("(.+)-(.+)")) {
                            String words[] = asVerseWords.get(k).split("-");
                            asVerseWords.remove(k);
                            for (int l = 0; l < words.length; l++) {
                                asVerseWords.add(k + l, words[l]);
                            }
                            k += words.length - 1;
                        }
                    }
                } else
                    sFullVerseText = (i == iStartingVerseIndex ? "" : " ") + sVerseStart + sFullVerseText;

                // Receives the offset from before the separator space, plus the verse number's
                // length.
                displayCombinedHeatMap(ssbOriginalText, rsCollectionVerses.getRow(i).getData("MemoryVerseGuid"), iVerseStartIndex, sVerseStart.length());


            }
        }
        int firstVerseToTypeIndex = aiVersesToType.get(0);
        // A first entry of 3 gives index 2, matching the loop's lower bound. A first entry of 0
        // stays 0.
        setVerseTextColours((firstVerseToTypeIndex == 0) ? firstVerseToTypeIndex : firstVerseToTypeIndex - 1, sMode);
        tvOriginal.setText(ssbOriginalText);
    }

}
