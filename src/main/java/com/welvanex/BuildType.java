/*
 * Holds a single compile-time flag, IS_MEMORY_BIBLE, set to false.
 */
package com.welvanex;

public class BuildType {
    public static final boolean IS_MEMORY_BIBLE = false;
}
