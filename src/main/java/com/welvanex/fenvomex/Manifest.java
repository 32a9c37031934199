/*
 * Holds the fully qualified C2D_MESSAGE permission name as a string constant.
 */
package com.welvanex.fenvomex;

/**
 * Manifest related static varaiables.
 */
public final class Manifest {
    public static final class permission {
	    public static final String C2D_MESSAGE = "com.welvanex.fenvomex.permission.C2D_MESSAGE";
    }
}
