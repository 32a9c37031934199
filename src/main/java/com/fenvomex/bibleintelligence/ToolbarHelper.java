package com.fenvomex.bibleintelligence;

import android.content.res.Configuration;
import android.view.View;

import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.Utilities;

/**
 * ToolbarHelper - Centralized utility for managing ActionBar/toolbar visibility
 * 
 * This utility encapsulates the toolbar hiding/showing logic
 * shared by embedded fragments (Privacy, Terms).
 * 
 * Usage:
 * - Call hideActivityToolbars() in onViewCreated() for embedded fragments
 * - Call handleToolbarRestoration() in onDestroyView()
 */
public class ToolbarHelper {
    
    /**
     * Hide activity toolbars for embedded fragments (Privacy, Terms)
     * Hides main ActionBar, custom toolbar title, and Bible toolbar
     * 
     * @param activity The ActivityMain instance
     */
    public static void hideActivityToolbars(ActivityMain activity) {
        // A null activity makes this a no-op.
        if (activity == null) return;
        
        // Any exception is swallowed, so a failure here leaves the toolbars as they were at that
        // moment, possibly partly hidden.
        try {
            // Hide main ActionBar
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
            
            // Hide custom toolbar title
            View toolbarTitle = activity.findViewById(R.id.toolbar_title);
            if (toolbarTitle != null) {
                toolbarTitle.setVisibility(View.GONE);
            }
            
            // Hide Bible toolbar
            View bibleToolbar = activity.findViewById(R.id.bible_toolbar);
            if (bibleToolbar != null) {
                bibleToolbar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Ignored
        }
    }
    
    /**
     * Restore activity toolbars after embedded fragments (Privacy, Terms) close
     * Restores main ActionBar and custom toolbar visibility
     * 
     * NOTE: Does NOT restore the Bible toolbar.
     * 
     * @param activity The ActivityMain instance
     */
    public static void restoreActivityToolbars(ActivityMain activity) {
        // A null activity makes this a no-op.
        if (activity == null) return;
        
        // Any exception is swallowed; a failure here can leave the ActionBar shown but the title
        // hidden.
        try {
            // Restore main ActionBar
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().show();
            }
            
            // Restore custom toolbar title
            View toolbarTitle = activity.findViewById(R.id.toolbar_title);
            if (toolbarTitle != null) {
                toolbarTitle.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Ignored
        }
    }
    
    /**
     * Restore the toolbars unless the device is a tablet in landscape orientation
     * Call this from fragment onDestroyView() methods
     * 
     * @param activity The ActivityMain instance
     */
    public static void handleToolbarRestoration(ActivityMain activity) {
        if (activity == null) return;
        
        try {
            // Restores on phones in either orientation and on tablets in portrait. A tablet in
            // landscape keeps whatever state the fragment left.
            boolean isTablet = Utilities.isTablet(activity);
            int orientation = activity.getResources().getConfiguration().orientation;
            boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
            
            // Tablets in landscape keep the toolbars as they are
            if (!isTablet || !isLandscape) {
                // If isTablet or the configuration lookup throws, nothing is restored and the
                // toolbars stay hidden.
                restoreActivityToolbars(activity);
            }
        } catch (Exception e) {
            // Ignored
        }
    }
}
