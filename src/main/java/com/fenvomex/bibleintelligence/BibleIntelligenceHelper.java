package com.fenvomex.bibleintelligence;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.FragMainMenu;
import com.welvanex.fenvomex.FragMemorize;
import com.welvanex.fenvomex.FragSubscriptionUpgrade;
import com.welvanex.fenvomex.FragTypingCompleteNew;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.Utilities;
import com.ncapdevi.fragnav.FragNavController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class for launching Bible Intelligence from any fragment.
 * 
 * Usage:
 * 
 * 1. With book/chapter:
 *    BibleIntelligenceHelper.showBibleIntelligence(getActivity(), "John", 3, null, null, null);
 * 
 * 2. With specific verses:
 *    int[] verses = {16, 17, 18};
 *    BibleIntelligenceHelper.showBibleIntelligence(getActivity(), "John", 3, verses, null, null);
 * 
 * 3. With verse reference:
 *    BibleIntelligenceHelper.showBibleIntelligence(getActivity(), null, null, null, "John 3:16-18", null);
 * 
 * The helper automatically handles both tablet landscape (left container) and phone portrait (right container).
 */
public class BibleIntelligenceHelper {
    
    /**
     * Used as the tag and back stack name for every BibleIntelligenceFragment added here, and
     * passed as the callingScreen argument to the upgrade screen. The close handler pops and looks
     * up the literal "BibleIntelligence", so this value and those literals must stay equal or the
     * close path stops finding the entry.
     */
    public static final String CALLING_SCREEN_BIBLE_INTELLIGENCE = "BibleIntelligence";

    /**
     * Main method to show Bible Intelligence fragment
     * @param context Context (must be FragmentActivity)
     * @param book Book name (can be null if verseReference is provided)
     * @param chapter Chapter number (can be null if verseReference is provided)
     * @param verses Array of verse numbers (null for whole chapter)
     * @param verseReference Full verse reference (e.g., "John 3:16-18"), used when book/chapter are not given
     * @param versionAbbrev Bible version abbreviation - if null/empty, uses current translation
     */
    public static void showBibleIntelligence(@NonNull Context context, 
                                           @Nullable String book, 
                                           @Nullable Integer chapter, 
                                           @Nullable int[] verses, 
                                           @Nullable String verseReference,
                                           @Nullable String versionAbbrev) {
        
        // Checked first, so a wrong context fails before any fragment or overlay work.
        if (!(context instanceof FragmentActivity)) {
            throw new IllegalArgumentException("BibleIntelligence requires a FragmentActivity context");
        }

        // A null or whitespace-only versionAbbrev is replaced by the current translation, which
        // falls back to "KJV".
        FragmentActivity activity = (FragmentActivity) context;
        
        // Use current translation if not provided or empty
        String effectiveVersionAbbrev = (versionAbbrev == null || versionAbbrev.trim().isEmpty()) 
            ? getCurrentTranslationOrDefault() 
            : versionAbbrev;

        // book and chapter win over verseReference when both are given, and verses are passed only
        // with them. A blank verseReference counts as missing, and the reference route passes
        // chapter 0.
        if (book != null && chapter != null) {
            // Use book/chapter + verses
            showAsFragment(activity, book, chapter, verses, effectiveVersionAbbrev, null);
        } else if (verseReference != null && !verseReference.trim().isEmpty()) {
            // Use verse reference string
            showAsFragment(activity, null, 0, null, effectiveVersionAbbrev, verseReference);
        } else {
            // Thrown when book or chapter is null and verseReference is null or blank.
            throw new IllegalArgumentException("Must provide either (book, chapter) or verseReference parameter");
        }
    }
    
    /**
     * Adds the fragment, or reuses or moves an existing one, in frameLeft on tablet landscape and
     * frameRight otherwise. It installs the close handler and shows the overlay per the rules
     * below. chapter is 0 whenever verseReference is used.
     */
    private static void showAsFragment(FragmentActivity activity, 
                                     @Nullable String book, 
                                     int chapter, 
                                     @Nullable int[] verses, 
                                     String versionAbbrev, 
                                     @Nullable String verseReference) {
        
        // Check device type to determine container
        boolean isTablet = Utilities.isTablet(activity);
        // Device type and orientation are read once, at launch. The close handler captures these
        // values, so after a rotation between open and close it still acts on the orientation at
        // launch.
        boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        // Capture launching fragment information before we create the new fragment
        Fragment launchingFragment = null;
        String launchingFragmentTag = null;
        // Captured before any transaction below is committed. On a null controller or any
        // exception, the launching fragment stays null. Then no launching-fragment protection
        // happens on close, and the overlay rule treats the launch as not coming from
        // FragMemorize.
        try {
            FragNavController navController = BottomNavigationController.getInstance();
            if (navController != null) {
                launchingFragment = navController.getCurrentFrag();
                if (launchingFragment != null) {
                    launchingFragmentTag = launchingFragment.getTag();
                }
            }
        } catch (Exception e) {
            // Only the message is logged; launching continues with no launching fragment.
            Log.e("BibleIntelligenceHelper", "Error capturing launching fragment: " + e.getMessage());
        }
        
        // Create BibleIntelligenceFragment with launching fragment information
        BibleIntelligenceFragment bibleFragment = BibleIntelligenceFragment.Companion.newInstance(
            book, chapter, verses, versionAbbrev, verseReference,
            launchingFragment != null ? launchingFragment.getClass().getName() : null,
            launchingFragmentTag
        );
        
        // Store launching fragment for use in callback
        final Fragment finalLaunchingFragment = launchingFragment;
        // Effectively final copies, so the anonymous listener below can capture them.
        final String finalLaunchingFragmentTag = launchingFragmentTag;
        
        // Set up fragment action listener to handle close
        bibleFragment.setOnFragmentActionListener(new BibleIntelligenceFragment.OnFragmentActionListener() {
            @Override
            public void onBibleIntelligenceStarted() {
                // Optional: Handle when analysis starts
            }
            
            @Override
            public void onBibleIntelligenceClose() {
                Log.e("BibleIntelligenceHelper", "===============================================");
                Log.e("BibleIntelligenceHelper", "=== onBibleIntelligenceClose() CALLED ===");
                Log.e("BibleIntelligenceHelper", "===============================================");
                Log.d("BibleIntelligenceHelper", "===============================================");
                Log.d("BibleIntelligenceHelper", "=== onBibleIntelligenceClose() CALLED ===");
                Log.d("BibleIntelligenceHelper", "===============================================");
                
                // Hide modal overlay immediately when closing
                if (activity instanceof ActivityMain) {
                    ((ActivityMain) activity).setModalOverlayVisible(false);
                }
                
                // The overlay has already been hidden above for any ActivityMain before the back
                // stack is touched, on every device. The later per-device hides only repeat it.
                try {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    
                    // Log initial state
                    int initialBackStackCount = fm.getBackStackEntryCount();
                    Log.d("BibleIntelligenceHelper", "INITIAL state before processing:");
                    Log.d("BibleIntelligenceHelper", "  backStackEntryCount: " + initialBackStackCount);
                    Log.d("BibleIntelligenceHelper", "  total fragments: " + fm.getFragments().size());
                    
                    // Log all fragments before processing
                    for (int i = 0; i < fm.getFragments().size(); i++) {
                        Fragment frag = fm.getFragments().get(i);
                        Log.d("BibleIntelligenceHelper", "  Fragment[" + i + "]: " + frag.getClass().getSimpleName() + 
                              " (tag: " + frag.getTag() + ", added: " + frag.isAdded() + ", visible: " + frag.isVisible() + 
                              ", removing: " + frag.isRemoving() + ")");
                    }
                    
                    // Log backstack entries
                    for (int i = 0; i < initialBackStackCount; i++) {
                        FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
                        Log.d("BibleIntelligenceHelper", "  BackStack[" + i + "]: name='" + entry.getName() + 
                              "', id=" + entry.getId());
                    }
                    
                    // DEFENSIVE: Clean up read-only memory verse fragments that should not be on backstack
                    // Only do this if backstack has entries
                    if (initialBackStackCount > 0) {
                        // Candidates are collected during the scan and removed afterwards in one
                        // separate transaction, only when the back stack is non-empty.
                        java.util.List<Fragment> fragmentsToRemove = new java.util.ArrayList<>();
                        for (Fragment frag : fm.getFragments()) {
                            if (frag instanceof com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment) {
                                com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment memoryBibleFrag = 
                                    (com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment) frag;
                                // Only remove read-only instances (Bible Browser mode)
                                if (memoryBibleFrag.isReadOnlyMode()) {
                                    fragmentsToRemove.add(frag);
                                }
                            }
                        }
                        // Remove any read-only memory verse fragments
                        if (!fragmentsToRemove.isEmpty()) {
                            FragmentTransaction removeTx = fm.beginTransaction();
                            for (Fragment frag : fragmentsToRemove) {
                                // Fragments that are no longer added are left out of the remove
                                // transaction.
                                if (frag.isAdded()) {
                                    removeTx.remove(frag);
                                }
                            }
                            // Use allowingStateLoss to avoid IllegalStateException if activity is stopped
                            removeTx.commitAllowingStateLoss();
                        }
                        // Ensure pending transactions are processed before we pop other fragments
                        fm.executePendingTransactions();
                    }
                    
                    // First, check if we have any protected fragments
                    // (FragTypingCompleteNew, FragMemorize, FragMainMenu, editable MemoryBiblePagerFragment).
                    // If so, we'll only remove the BibleIntelligence fragment.
                    // On phone portrait, we also need to check the launching fragment
                    boolean foundProtectedFragments = false;
                    java.util.List<String> protectedTags = new java.util.ArrayList<>();
                    
                    Log.d("BibleIntelligenceHelper", "=== PHONE PORTRAIT DEBUG ===");
                    Log.d("BibleIntelligenceHelper", "backStackEntryCount: " + fm.getBackStackEntryCount());
                    Log.d("BibleIntelligenceHelper", "Total fragments in manager: " + fm.getFragments().size());
                    Log.d("BibleIntelligenceHelper", "Captured launching fragment: " + 
                        (finalLaunchingFragment != null ? finalLaunchingFragment.getClass().getSimpleName() : "null") + 
                        " (tag: " + finalLaunchingFragmentTag + ")");
                    
                    if (!fm.getFragments().isEmpty()) {
                        for (Fragment frag : fm.getFragments()) {
                            Log.d("BibleIntelligenceHelper", "Found fragment: " + frag.getClass().getSimpleName() + 
                                " (added: " + frag.isAdded() + ", visible: " + frag.isVisible() + ", tag: " + frag.getTag() + ")");
                            // Protected set: FragTypingCompleteNew, FragMemorize, FragMainMenu,
                            // and a MemoryBiblePagerFragment that is not read-only. The same test
                            // is repeated three more times below and must be kept in step with
                            // this one.
                            if (frag instanceof FragTypingCompleteNew || 
                                frag instanceof FragMemorize ||
                                frag instanceof FragMainMenu ||
                                // Only protect MemoryBiblePagerFragment if it's NOT in read-only mode (Bible Browser)
                                (frag instanceof com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment &&
                                 !((com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment) frag).isReadOnlyMode())) {
                                protectedTags.add(frag.getTag());
                                foundProtectedFragments = true;
                                Log.d("BibleIntelligenceHelper", "*** FOUND PROTECTED FRAGMENT: " + frag.getClass().getSimpleName() + " (tag: " + frag.getTag() + ") ***");
                            }
                        }
                    }
                    
                    // Unless on tablet landscape, also check the launching fragment directly
                    // The launching fragment might not be in fm.getFragments() if it was replaced
                    if (!foundProtectedFragments && (!isTablet || !isLandscape)) {
                        // The captured launching fragment is tested even if it has since been
                        // replaced and is no longer in the manager's list. This check is skipped
                        // on tablet landscape, where only fragments still in the manager decide
                        // protection.
                        if (finalLaunchingFragment != null) {
                            android.util.Log.e("BibleIntelligenceHelper", "Checking launching fragment: " + finalLaunchingFragment.getClass().getSimpleName());
                            // Also check protected status for launching fragment, but only memorize pager if not readonly
                            if (finalLaunchingFragment instanceof FragTypingCompleteNew || 
                                finalLaunchingFragment instanceof FragMemorize ||
                                finalLaunchingFragment instanceof FragMainMenu ||
                                (finalLaunchingFragment instanceof com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment &&
                                 !((com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment) finalLaunchingFragment).isReadOnlyMode())) {
                                android.util.Log.e("BibleIntelligenceHelper", "*** LAUNCHING FRAGMENT IS PROTECTED: " + finalLaunchingFragment.getClass().getSimpleName() + " ***");
                                protectedTags.add(finalLaunchingFragmentTag);
                                foundProtectedFragments = true;
                                Log.d("BibleIntelligenceHelper", "*** FOUND PROTECTED LAUNCHING FRAGMENT: " + finalLaunchingFragment.getClass().getSimpleName() + 
                                    " (tag: " + finalLaunchingFragmentTag + ") ***");
                            }
                        }
                    }
                    
                    Log.d("BibleIntelligenceHelper", "foundProtectedFragments: " + foundProtectedFragments);
                    Log.d("BibleIntelligenceHelper", "protectedTags: " + protectedTags);
                    
                    // If we have protected fragments, ONLY remove BibleIntelligence - don't touch anything else
                    android.util.Log.e("BibleIntelligenceHelper", "=== CHECKING PROTECTION LOGIC ===");
                    android.util.Log.e("BibleIntelligenceHelper", "foundProtectedFragments: " + foundProtectedFragments);
                    if (foundProtectedFragments) {
                        android.util.Log.e("BibleIntelligenceHelper", "*** TAKING PROTECTION PATH 1 (fragment manager dismissal) ***");
                        // Remove only the BibleIntelligence fragment
                        // Try popping to the backstack entry by tag FIRST (this properly removes it from backstack)
                        // On failure, fall through to the regular dismissal below
                        try {
                            // Pops the most recent entry named "BibleIntelligence" and every entry
                            // added after it, so a Terms, Privacy or upgrade screen stacked on top
                            // is popped too. It returns false when no entry has that name, leaving
                            // the stack unchanged.
                            boolean popped = fm.popBackStackImmediate("BibleIntelligence", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            if (!popped) {
                                // If popping by name fails, try popping the top entry if it's BibleIntelligence
                                if (fm.getBackStackEntryCount() > 0) {
                                    // Index count - 1 is the most recently added entry. Only that
                                    // entry is popped, and only if its name matches.
                                    FragmentManager.BackStackEntry topEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                                    if ("BibleIntelligence".equals(topEntry.getName())) {
                                        fm.popBackStackImmediate();
                                    }
                                }
                            }
                            
                            android.util.Log.e("BibleIntelligenceHelper", "=== PROTECTION PATH 1 - EARLY RETURN ===");
                            android.util.Log.e("BibleIntelligenceHelper", "isTablet: " + isTablet + " | isLandscape: " + isLandscape);
                            android.util.Log.e("BibleIntelligenceHelper", "Device condition !(isTablet && isLandscape): " + (!(isTablet && isLandscape)));
                            
                            // Hide the modal overlay unless on tablet landscape
                            if (activity instanceof ActivityMain && !(isTablet && isLandscape)) {
                                android.util.Log.e("BibleIntelligenceHelper", "*** CALLING setModalOverlayVisible(false) in PROTECTION PATH 1 ***");
                                ((ActivityMain) activity).setModalOverlayVisible(false);
                            } else {
                                android.util.Log.e("BibleIntelligenceHelper", "*** SKIPPING modal overlay cleanup - tablet landscape ***");
                            }
                            // Returns even when neither pop removed anything, so nothing else is
                            // touched while a protected fragment is present.
                            return; // Exit early to avoid any other navigation logic
                        } catch (Exception e) {
                            Log.e("BibleIntelligenceHelper", "Error popping BibleIntelligence fragment: " + e.getMessage());
                        }
                    }
                    
                    // Clear the entire backstack
                    if (fm.getBackStackEntryCount() > 0) {
                        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, including
                        // ones that do not belong to Bible Intelligence. This is reached when no
                        // protected fragment was found or the protected pop threw.
                        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    
                    // If this was launched from another activity (not ActivityMain),
                    // pop back to the previous fragment, or finish the activity if that is not possible.
                    if (!(activity instanceof ActivityMain)) {
                        // The full clear above normally leaves zero entries, so for activities
                        // other than ActivityMain this usually finishes the activity. If state was
                        // already saved, the pop above throws instead and the outer catch finishes
                        // the activity.
                        if (!fm.isStateSaved() && fm.getBackStackEntryCount() > 0) {
                            fm.popBackStackImmediate();
                        } else if (!activity.isDestroyed() && !activity.isFinishing()) {
                            // Fallback: if we can't pop (state saved or empty backstack),
                            // finish this activity to clean up the floating instance.
                            activity.finish();
                        }
                        return;
                    }
                    
                    // Now try to use navigation controller to pop any additional fragments
                    try {
                        Log.d("BibleIntelligenceHelper", "=== ATTEMPTING NAVIGATION CONTROLLER DISMISSAL ===");
                        // Double-check for protected fragments in the callback path
                        if (!foundProtectedFragments) {
                            Log.d("BibleIntelligenceHelper", "No protected fragments found in callback path - checking again before navigation controller dismissal");
                            boolean foundProtectedInNavPath = false;
                            for (Fragment frag : fm.getFragments()) {
                                Log.d("BibleIntelligenceHelper", "Nav controller path - Found fragment: " + frag.getClass().getSimpleName() + 
                                    " (added: " + frag.isAdded() + ", visible: " + frag.isVisible() + ", tag: " + frag.getTag() + ")");
                                if (frag instanceof FragTypingCompleteNew || 
                                    frag instanceof FragMemorize ||
                                    frag instanceof FragMainMenu ||
                                    (frag instanceof com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment &&
                                     !((com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment) frag).isReadOnlyMode())) {
                                    Log.d("BibleIntelligenceHelper", "*** PROTECTION TRIGGERED IN NAV CONTROLLER PATH: " + frag.getClass().getSimpleName() + " ***");
                                    foundProtectedInNavPath = true;
                                    break;
                                }
                            }
                            
                            // Also check launching fragment unless on tablet landscape
                            if (!foundProtectedInNavPath && (!isTablet || !isLandscape)) {
                                if (finalLaunchingFragment != null) {
                                    android.util.Log.e("BibleIntelligenceHelper", "Nav path checking launching fragment: " + finalLaunchingFragment.getClass().getSimpleName());
                                    // Only protect memorize pager if not readonly
                                    if (finalLaunchingFragment instanceof FragTypingCompleteNew || 
                                        finalLaunchingFragment instanceof FragMemorize ||
                                        finalLaunchingFragment instanceof FragMainMenu ||
                                        (finalLaunchingFragment instanceof com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment &&
                                         !((com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment) finalLaunchingFragment).isReadOnlyMode())) {
                                        android.util.Log.e("BibleIntelligenceHelper", "*** NAV PATH LAUNCHING FRAGMENT IS PROTECTED: " + finalLaunchingFragment.getClass().getSimpleName() + " ***");
                                        Log.d("BibleIntelligenceHelper", "*** PROTECTION TRIGGERED IN NAV CONTROLLER PATH: " + 
                                            finalLaunchingFragment.getClass().getSimpleName() + " ***");
                                        foundProtectedInNavPath = true;
                                    }
                                }
                            }
                            
                            android.util.Log.e("BibleIntelligenceHelper", "foundProtectedInNavPath: " + foundProtectedInNavPath);
                            // activity is an ActivityMain here, because every other activity
                            // returned above, so the cast below cannot fail.
                            if (foundProtectedInNavPath) {
                                android.util.Log.e("BibleIntelligenceHelper", "*** TAKING PROTECTION PATH 2 (nav controller with protection) ***");
                                // Remove only the BibleIntelligence fragment using fragment manager to preserve backstack
                                // Try popping to the backstack entry by tag (this properly removes it from backstack)
                                boolean popped = fm.popBackStackImmediate("BibleIntelligence", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                if (!popped) {
                                    // If popping by name fails, try popping the top entry if it's BibleIntelligence
                                    if (fm.getBackStackEntryCount() > 0) {
                                        FragmentManager.BackStackEntry topEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                                        if ("BibleIntelligence".equals(topEntry.getName())) {
                                            fm.popBackStackImmediate();
                                        }
                                    }
                                }
                                Log.d("BibleIntelligenceHelper", "Protected fragment found - using fragment manager dismissal instead of navigation controller");
                                
                                android.util.Log.e("BibleIntelligenceHelper", "=== PROTECTION PATH 2 - EARLY RETURN ===");
                                android.util.Log.e("BibleIntelligenceHelper", "isTablet: " + isTablet + " | isLandscape: " + isLandscape);
                                android.util.Log.e("BibleIntelligenceHelper", "Device condition !(isTablet && isLandscape): " + (!(isTablet && isLandscape)));
                                
                                // Hide the modal overlay unless on tablet landscape
                                if (!(isTablet && isLandscape)) {
                                    android.util.Log.e("BibleIntelligenceHelper", "*** CALLING setModalOverlayVisible(false) in PROTECTION PATH 2 ***");
                                    ((ActivityMain) activity).setModalOverlayVisible(false);
                                } else {
                                    android.util.Log.e("BibleIntelligenceHelper", "*** SKIPPING modal overlay cleanup - tablet landscape ***");
                                }
                                return; // Exit early to avoid calling navigation controller
                            } else {
                                Log.d("BibleIntelligenceHelper", "No protected fragments found - proceeding with navigation controller dismissal");
                                android.util.Log.e("BibleIntelligenceHelper", "*** TAKING NORMAL PATH (no protection - modal cleanup should happen elsewhere) ***");
                            }
                        }
                        
                        Log.d("BibleIntelligenceHelper", "=== CALLING BottomNavigationController.popFragment() ===");
                        // The fragment manager back stack is already empty at this point. The
                        // navigation controller now pops its own current fragment. The catch below
                        // handles the root-fragment case by removing the fragment directly.
                        BottomNavigationController.getInstance().popFragment();
                        Log.d("BibleIntelligenceHelper", "=== BottomNavigationController.popFragment() COMPLETED ===");
                        
                        // Show the first hidden fragment, if any
                        try {
                            // Only the first hidden fragment the manager reports is shown,
                            // whatever container it sits in. The loop stops after one.
                            for (Fragment frag : fm.getFragments()) {
                                if (frag != null && frag.isHidden()) {
                                    fm.beginTransaction().show(frag).commitAllowingStateLoss();
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("BibleIntelligenceHelper", "Error showing hidden fragment: " + e.getMessage());
                        }
                    } catch (Exception e) {
                        Log.e("BibleIntelligenceHelper", "Error with navigation controller: " + e.getMessage());
                        // If navigation controller fails, try to handle it gracefully
                        if (e.getMessage() != null && e.getMessage().contains("popFragment the rootFragment")) {
                            // Nothing in the backstack. Just remove the BibleIntelligence Fragment directly,
                            // and show hidden fragments that were in the same frame as BibleIntelligence.
                            try {
                                Fragment bibleFrag = fm.findFragmentByTag("BibleIntelligence");
                                if (bibleFrag != null) {
                                    FragmentTransaction tx = fm.beginTransaction();
                                    tx.remove(bibleFrag);
                                    
                                    // Determine which frame BibleIntelligence was in
                                    int biblePanelId = R.id.frameRight; // Default
                                    // Walks up all ancestors, not only the direct parent, until it
                                    // meets frameLeft or frameRight. If the view is detached or
                                    // neither frame is found, frameRight is assumed.
                                    if (bibleFrag.getView() != null && bibleFrag.getView().getParent() != null) {
                                        // Find parent container
                                        android.view.ViewParent parent = bibleFrag.getView().getParent();
                                        while (parent != null) {
                                            if (parent instanceof View) {
                                                int parentId = ((View) parent).getId();
                                                if (parentId == R.id.frameLeft || parentId == R.id.frameRight) {
                                                    biblePanelId = parentId;
                                                    break;
                                                }
                                            }
                                            parent = parent.getParent();
                                        }
                                    }
                                    
                                    // Only restore hidden fragments that were in the same frame as BibleIntelligence
                                    for (Fragment frag : fm.getFragments()) {
                                        if (frag != null && frag.isHidden()) {
                                            // For a fragment added to a container, getId() returns
                                            // that container's view id. That is what makes this
                                            // comparison with the frame id work.
                                            int fragContainerId = frag.getId();
                                            if (fragContainerId == biblePanelId) {
                                                tx.show(frag);
                                            }
                                        }
                                    }
                                    
                                    // The remove and any shows are committed in one transaction.
                                    // State loss is allowed, so a stopped activity does not throw
                                    // here.
                                    tx.commitAllowingStateLoss();
                                }
                            } catch (Exception ex) {
                                Log.e("BibleIntelligenceHelper", "Error removing BibleIntelligence fragment: " + ex.getMessage());
                            }
                        } else {
                            // For backstack issues, fall back to normal behavior
                            if (!fm.isStateSaved() && fm.getBackStackEntryCount() > 0) {
                                fm.popBackStackImmediate();
                            } else if (!activity.isDestroyed() && !activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any unexpected failure in the close flow finishes the activity, including
                    // ActivityMain.
                    Log.e("BibleIntelligenceHelper", "Error in close action: " + e.getMessage());
                    // Final fallback
                    if (!activity.isDestroyed() && !activity.isFinishing()) {
                        activity.finish();
                    }
                }
            }
        });

        // Determine target container
        final int containerId;
        // Same container rule as showPrivacyPolicy, showSubscriptionUpgrade and the contextual
        // case of showTermsOfUse.
        if (isTablet && isLandscape) {
            containerId = R.id.frameLeft; // Tablet landscape - left side
        } else {
            containerId = R.id.frameRight; // Phone portrait or tablet portrait - right side
        }

        // Check if BibleIntelligence is already added to the target view
        Fragment existingFragment = activity.getSupportFragmentManager().findFragmentByTag(CALLING_SCREEN_BIBLE_INTELLIGENCE);
        // When an existing instance is reused in place, the bibleFragment built above is dropped,
        // along with its close listener and captured launching fragment. The existing instance
        // keeps whatever listener it got when it was created. Only the move branch adds the new
        // instance.
        if (existingFragment != null && existingFragment instanceof BibleIntelligenceFragment) {
            // Check if it's already added to the correct view
            View fragmentView = existingFragment.getView();
            // Only the direct parent is compared with containerId. If the existing fragment has no
            // view yet, parentView stays null and the fragment is moved. A move removes the old
            // instance in a transaction that is not on the back stack, then replaces the
            // container's content with the new one under the back stack name.
            View parentView = null;
            if (fragmentView != null && fragmentView.getParent() != null) {
                android.view.ViewParent parent = fragmentView.getParent();
                if (parent instanceof View) {
                    parentView = (View) parent;
                }
            }
            
            // If it's in the correct view, just update its arguments
            if (parentView != null && parentView.getId() == containerId) {
                ((BibleIntelligenceFragment) existingFragment).updateWithNewArguments(book, chapter, verses, versionAbbrev, verseReference);
            } else {
                // Remove it from the old view and add to the new view
                activity.getSupportFragmentManager().beginTransaction()
                    .remove(existingFragment)
                    .commit();
                
                // Now add it to the target view
                activity.getSupportFragmentManager().beginTransaction()
                    .replace(containerId, bibleFragment, CALLING_SCREEN_BIBLE_INTELLIGENCE)
                    .addToBackStack(CALLING_SCREEN_BIBLE_INTELLIGENCE)
                    .commit();
                
                // Show modal overlay only for specific scenarios:
                // - Tablet landscape: always show (BibleIntelligence in left panel)
                // - Phone: only show if not launched from the Memorize screen
                boolean isMemorizeScreen = launchingFragment instanceof FragMemorize;
                // Overlay rule: tablet landscape always, phones unless launched from FragMemorize,
                // tablet portrait never. A null launching fragment counts as not FragMemorize.
                boolean showModalOverlay = (isTablet && isLandscape) || (!isTablet && !isMemorizeScreen);
                if (activity instanceof ActivityMain && showModalOverlay) {
                    // commit() only schedules the transactions on the main thread. Posting 100 ms
                    // later places the overlay change after them. The add branch below sets the
                    // overlay immediately instead.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ActivityMain) activity).setModalOverlayVisible(true);
                        }
                    }, 100);
                }
            }
        } else {
            // Not already added, use the original logic
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            
            // Check if there's already a Fragment in the target container and hide it.
            Fragment topFragment = activity.getSupportFragmentManager().findFragmentById(containerId);
            // The visible fragment is hidden rather than replaced, so it keeps its view. Popping
            // this back stack entry undoes both the hide and the add.
            if (topFragment != null && topFragment.isVisible() == true) {
                transaction.hide(topFragment);
            }
            
            // The back stack name equals the tag, which the name-based pops in the close handler
            // rely on.
            transaction.add(containerId, bibleFragment, CALLING_SCREEN_BIBLE_INTELLIGENCE)
                .addToBackStack(CALLING_SCREEN_BIBLE_INTELLIGENCE)
                .commit();
            
            // Show modal overlay only for specific scenarios:
            // - Tablet landscape: always show (BibleIntelligence in left panel)
            // - Phone: only show if not launched from the Memorize screen
            boolean isMemorizeScreen = launchingFragment instanceof FragMemorize;
            // Same overlay rule as the move branch above.
            boolean showModalOverlay = (isTablet && isLandscape) || (!isTablet && !isMemorizeScreen);
            if (activity instanceof ActivityMain && showModalOverlay) {
                ((ActivityMain) activity).setModalOverlayVisible(true);
            }
        }
    }

    /**
     * Show Bible Intelligence Terms of Use
     * @param activity FragmentActivity context
     * @param showAgreeButton Whether to show the "I Agree" button
     * @param listener Listener for terms actions
     */
    public static void showTermsOfUse(@NonNull FragmentActivity activity, 
                                    boolean showAgreeButton, 
                                    @Nullable BibleIntelligenceTermsFragment.OnTermsActionListener listener) {
        // Defaults to the contextual container: frameLeft on tablet landscape, frameRight
        // otherwise.
        showTermsOfUse(activity, showAgreeButton, listener, false);
    }
    
    /**
     * Show Bible Intelligence Terms of Use in the same container as the caller fragment.
     * Use this when dismissing Terms should return to the same Fragment that showed it.
     * @param activity The activity
     * @param callerFragment The fragment that is calling showTermsOfUse (used to determine container)
     * @param showAgreeButton Whether to show the "I Agree" button
     * @param listener Listener for terms actions
     */
    public static void showTermsOfUseInCallerContainer(@NonNull FragmentActivity activity, 
                                                      @Nullable Fragment callerFragment,
                                                      boolean showAgreeButton, 
                                                      @Nullable BibleIntelligenceTermsFragment.OnTermsActionListener listener) {
        // Determine container from caller fragment
        boolean forceFullScreen = true;
        // Full screen unless the caller's direct parent view is frameLeft. A null caller, or one
        // without a view, gets frameRight. Device and orientation are not checked here, unlike the
        // privacy variant.
        if (callerFragment != null && callerFragment.getView() != null) {
            android.view.ViewParent parent = callerFragment.getView().getParent();
            if (parent instanceof View) {
                int containerId = ((View) parent).getId();
                if (containerId == R.id.frameLeft) {
                    forceFullScreen = false; // Came from left panel, show in same panel
                }
            }
        }
        showTermsOfUse(activity, showAgreeButton, listener, forceFullScreen);
    }
    
    /**
     * Show Bible Intelligence Terms of Use in full screen (right panel) or contextual (left/right).
     * @param activity FragmentActivity context
     * @param showAgreeButton Whether to show the "I Agree" button
     * @param listener Listener for terms actions
     * @param forceFullScreen If true, always use right panel (frameRight) for full screen experience.
     *                        If false, use contextual panel (left in tablet landscape, right otherwise).
     */
    public static void showTermsOfUse(@NonNull FragmentActivity activity, 
                                    boolean showAgreeButton, 
                                    @Nullable BibleIntelligenceTermsFragment.OnTermsActionListener listener,
                                    boolean forceFullScreen) {
        Log.d("BibleIntelligenceHelper", "=== SHOW TERMS OF USE ===");
        Log.d("BibleIntelligenceHelper", "Activity: " + activity.getClass().getSimpleName());
        Log.d("BibleIntelligenceHelper", "showAgreeButton: " + showAgreeButton);
        Log.d("BibleIntelligenceHelper", "forceFullScreen: " + forceFullScreen);
        
        // Create terms fragment
        BibleIntelligenceTermsFragment termsFragment = BibleIntelligenceTermsFragment.newInstance(showAgreeButton);
        // Each callback is forwarded only when a listener was given, so with a null listener the
        // events are ignored.
        termsFragment.setOnTermsActionListener(new BibleIntelligenceTermsFragment.OnTermsActionListener() {
            @Override
            public void onTermsAgreed() {
                if (listener != null) {
                    listener.onTermsAgreed();
                }
            }
            
            @Override
            public void onTermsCancelled() {
                if (listener != null) {
                    listener.onTermsCancelled();
                }
            }
            
            @Override
            public void onTermsClosed() {
                if (listener != null) {
                    listener.onTermsClosed();
                }
            }
        });
        
        // Determine target container based on forceFullScreen and device type
        boolean isTablet = Utilities.isTablet(activity);
        boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        Log.d("BibleIntelligenceHelper", "isTablet: " + isTablet);
        Log.d("BibleIntelligenceHelper", "orientation: " + activity.getResources().getConfiguration().orientation + " (LANDSCAPE=2)");
        Log.d("BibleIntelligenceHelper", "isLandscape: " + isLandscape);
        
        int containerId;
        // forceFullScreen ignores device type and orientation entirely.
        if (forceFullScreen) {
            // Full screen experience - always use right panel
            containerId = R.id.frameRight;
            Log.d("BibleIntelligenceHelper", "Using RIGHT panel (frameRight) for Terms - FORCED FULL SCREEN");
        } else {
            // Contextual experience - use left if available, otherwise right
            if (isTablet && isLandscape) {
                containerId = R.id.frameLeft; // Tablet landscape - use left panel
            } else {
                containerId = R.id.frameRight; // Phone/tablet portrait - use right panel
            }
        }

        Log.d("BibleIntelligenceHelper", "containerId: " + containerId);
        activity.findViewById(containerId);

        // replace removes whatever fragments were in the container, and popping
        // "BibleIntelligenceTerms" brings them back. The catch also covers commit() throwing after
        // the activity state has been saved.
        try {
            // Add Terms fragment to the target container, replacing its current content
            activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, termsFragment, "BibleIntelligenceTerms")
                .addToBackStack("BibleIntelligenceTerms")
                .commit();

            Log.d("BibleIntelligenceHelper", "Fragment transaction committed successfully");

            // Show modal overlay for the contextual scenario on tablet landscape
            if (activity instanceof ActivityMain && !forceFullScreen) {
                if (isTablet && isLandscape) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ActivityMain) activity).setModalOverlayVisible(true);
                        }
                    }, 100);
                }
            }
        } catch (Exception e) {
            Log.e("BibleIntelligenceHelper", "Error showing Terms fragment", e);
        }
    }
    
    /**
     * Show Bible Intelligence Privacy Policy in the same container as the caller fragment.
     * Use this when dismissing Privacy should return to the same Fragment that showed it.
     * @param activity The activity
     * @param callerFragment The fragment that is calling showPrivacyPolicy (used to determine container)
     * @param listener Listener for privacy actions
     */
    public static void showPrivacyPolicyInCallerContainer(@NonNull FragmentActivity activity, 
                                                         @Nullable Fragment callerFragment,
                                                         @Nullable BibleIntelligencePrivacyFragment.OnPrivacyActionListener listener) {
        // Determine container from caller fragment
        int containerId = R.id.frameRight; // Default to right side
        // frameLeft is used only when the caller sits directly in frameLeft and the device is a
        // tablet in landscape. Every other case uses frameRight.
        if (callerFragment != null && callerFragment.getView() != null) {
            android.view.ViewParent parent = callerFragment.getView().getParent();
            if (parent instanceof View) {
                int parentId = ((View) parent).getId();
                if (parentId == R.id.frameLeft) {
                    // Only use left side if it's a tablet AND in landscape mode
                    boolean isTablet = Utilities.isTablet(activity);
                    boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    if (isTablet && isLandscape) {
                        containerId = R.id.frameLeft;
                    }
                }
            }
        }
        // This path shows no modal overlay, unlike showPrivacyPolicy.
        showPrivacyPolicyInContainer(activity, listener, containerId);
    }
    
    /**
     * Show Bible Intelligence Privacy Policy in appropriate location based on device and context.
     * @param activity FragmentActivity context
     * @param listener Listener for privacy actions
     */
    public static void showPrivacyPolicy(@NonNull FragmentActivity activity, 
                                       @Nullable BibleIntelligencePrivacyFragment.OnPrivacyActionListener listener) {
        // Create privacy fragment
        BibleIntelligencePrivacyFragment privacyFragment = BibleIntelligencePrivacyFragment.newInstance();
        privacyFragment.setOnPrivacyActionListener(new BibleIntelligencePrivacyFragment.OnPrivacyActionListener() {
            @Override
            public void onPrivacyClosed() {
                if (listener != null) {
                    listener.onPrivacyClosed();
                }
            }
        });
        
        // Determine target container based on device and context
        boolean isTablet = Utilities.isTablet(activity);
        boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        Log.d("BibleIntelligenceHelper", "isTablet: " + isTablet);
        Log.d("BibleIntelligenceHelper", "orientation: " + activity.getResources().getConfiguration().orientation + " (LANDSCAPE=2)");
        Log.d("BibleIntelligenceHelper", "isLandscape: " + isLandscape);
        
        int containerId;
        // Same container rule as Bible Intelligence itself.
        if (isTablet && isLandscape) {
            containerId = R.id.frameLeft; // Tablet landscape - use left panel
        } else {
            containerId = R.id.frameRight; // Phone or tablet portrait - use right panel
        }

        Log.d("BibleIntelligenceHelper", "containerId: " + containerId);
        activity.findViewById(containerId);

        try {
            // Add Privacy fragment to the target container, replacing its current content
            activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, privacyFragment, "BibleIntelligencePrivacy")
                .addToBackStack("BibleIntelligencePrivacy")
                .commit();

            Log.d("BibleIntelligenceHelper", "Fragment transaction committed successfully");

            // Show modal overlay to protect the fragment below when in dedicated panels
            if (activity instanceof ActivityMain && isTablet && isLandscape) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ActivityMain) activity).setModalOverlayVisible(true);
                    }
                }, 100);
            }
        } catch (Exception e) {
            Log.e("BibleIntelligenceHelper", "Error showing Privacy fragment", e);
        }
    }
    
    /**
     * Replaces the container's content under the "BibleIntelligencePrivacy" back stack name and
     * never touches the overlay.
     */
    private static void showPrivacyPolicyInContainer(@NonNull FragmentActivity activity, 
                                                   @Nullable BibleIntelligencePrivacyFragment.OnPrivacyActionListener listener, 
                                                   int containerId) {
        // Create privacy fragment
        BibleIntelligencePrivacyFragment privacyFragment = BibleIntelligencePrivacyFragment.newInstance();
        privacyFragment.setOnPrivacyActionListener(new BibleIntelligencePrivacyFragment.OnPrivacyActionListener() {
            @Override
            public void onPrivacyClosed() {
                if (listener != null) {
                    listener.onPrivacyClosed();
                }
            }
        });

        try {
            // Add Privacy fragment to the target container, replacing its current content
            activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, privacyFragment, "BibleIntelligencePrivacy")
                .addToBackStack("BibleIntelligencePrivacy")
                .commit();

        } catch (Exception e) {
            Log.e("BibleIntelligenceHelper", "Error showing Privacy fragment", e);
        }
    }

    /**
     * Show Subscription Upgrade fragment for Bible Intelligence paywall
     * @param activity FragmentActivity context
     */
    public static void showSubscriptionUpgrade(@NonNull FragmentActivity activity) {
        // Determine if close button should be shown
        // Hide close button on phone portrait OR tablet portrait
        boolean isTablet = Utilities.isTablet(activity);
        boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The close button is shown only on tablet landscape; phones and tablet portrait get none.
        boolean showBackButton = isTablet && isLandscape; // Only show close button in dedicated panels
        
        // Create bundle with arguments
        Bundle bundle = new Bundle();
        bundle.putBoolean("showBackButton", showBackButton);
        // callingScreen carries the same value used as the Bible Intelligence tag and back stack
        // name.
        bundle.putString("callingScreen", CALLING_SCREEN_BIBLE_INTELLIGENCE);
        
        // Create and show subscription upgrade fragment
        FragSubscriptionUpgrade subscriptionFragment = new FragSubscriptionUpgrade();
        subscriptionFragment.setArguments(bundle);
        
        // Determine target container - same logic as for terms/privacy
        final int containerId;
        if (isTablet && isLandscape) {
            containerId = R.id.frameLeft; // Tablet landscape - use left panel
        } else {
            containerId = R.id.frameRight; // Phone or tablet portrait - use right panel
        }

        // Add the fragment to the backstack and show it
        activity.getSupportFragmentManager().beginTransaction()
            .replace(containerId, subscriptionFragment, "SubscriptionUpgrade")
            .addToBackStack("SubscriptionUpgrade")
            .commit();

        // Show modal overlay to protect the BibleIntelligence fragment below
        if (activity instanceof ActivityMain) {
            // Unlike the terms and privacy screens, the overlay is shown for every ActivityMain,
            // on any device and orientation.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ActivityMain) activity).setModalOverlayVisible(true);
                }
            }, 100);
        }
    }

    /**
     * Format verse numbers into a readable string
     * @param verses Array of verse numbers
     * @return Formatted verse string (e.g., "1,3-5,7")
     */
    public static String formatVerses(int[] verses) {
        // Null and empty input both give "".
        if (verses == null || verses.length == 0) {
            return "";
        }

        // Sort verses
        int[] sortedVerses = verses.clone();
        // Sorting is done on a clone, so the caller's array keeps its order. For example, {7, 1,
        // 4, 3, 5} sorts to 1, 3, 4, 5, 7 and formats as "1,3-5,7".
        Arrays.sort(sortedVerses);

        StringBuilder result = new StringBuilder();
        List<String> versePartList = new ArrayList<>();
        int startVerse = sortedVerses[0];
        int endVerse = startVerse;
        int i = 1;
        
        while (i < sortedVerses.length) {
            int currentVerse = sortedVerses[i];
            // Only a step of exactly one extends a range. A duplicate starts a new part, so {3, 3,
            // 4} gives "3,3-4".
            if (currentVerse == endVerse + 1) {
                // Continue the range
                endVerse = currentVerse;
            } else {
                // End of current range, start new range
                versePartList.add(startVerse == endVerse ? String.valueOf(startVerse) : startVerse + "-" + endVerse);
                startVerse = currentVerse;
                endVerse = currentVerse;
            }

            i++;
        }
        
        // Add final range
        versePartList.add(startVerse == endVerse ? String.valueOf(startVerse) : startVerse + "-" + endVerse);
        
        // Join with commas
        for (int secondPart = 0; secondPart < versePartList.size(); secondPart++) {
            // Parts are joined with a bare comma and no spaces.
            if (secondPart > 0) {
                result.append(",");
            }
            result.append(versePartList.get(secondPart));
        }
        
        return result.toString();
    }

    /**
     * Get current translation from Versification, or default to KJV if not available
     * @return Current translation ID (e.g., "KJV", "NIV") or "KJV" as fallback
     */
    private static String getCurrentTranslationOrDefault() {
        // Any exception from Versification is logged as a warning and the "KJV" fallback is
        // returned.
        try {
            Versification versification = Versification.getInstance();
            if (versification != null) {
                // Try to get the translation ID directly first
                String translationId = versification.getCurrentBibleTranslationId();
                // The translation id is preferred. A null or blank id falls through to the
                // abbreviation of the current translation object.
                if (translationId != null && !translationId.trim().isEmpty()) {
                    return translationId;
                }
                
                // If that doesn't work, try to get it from the BibleTranslation object
                Versification.BibleTranslation currentTranslation = versification.getCurrentBibleTranslation();
                // A null or blank abbreviation also falls through to "KJV".
                if (currentTranslation != null && currentTranslation.mAbbreviation != null && !currentTranslation.mAbbreviation.trim().isEmpty()) {
                    return currentTranslation.mAbbreviation;
                }
            }
        } catch (Exception e) {
            // Log the exception but continue with fallback
            Log.w("BibleIntelligenceHelper", "Could not get current translation, falling back to KJV", e);
        }
        
        // Fallback to KJV
        return "KJV";
    }

}
