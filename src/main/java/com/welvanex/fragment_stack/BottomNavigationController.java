/*
 * Holds tab index constants 0 to 4 for the bottom navigation and one static, publicly writable
 * FragNavController; getInstance returns whatever was last assigned, or null before any
 * assignment.
 */
package com.welvanex.fragment_stack;

import com.ncapdevi.fragnav.FragNavController;

public class BottomNavigationController {

    public static final int HOME = 0;
    public static final int MY_VERSES = 1;
    public static final int REVIEW = 2;
    public static final int BIBLE = 3;
    public static final int GROUPS = 4;

    public static FragNavController mNavigationController;

    public static FragNavController getInstance() {
        return mNavigationController;
    }

}
