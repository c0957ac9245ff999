/*
 * Holds this app's permission name strings as constants for use in code.
 */
package com.melleren.mainful;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
        public static final String C2D_MESSAGE = "com.melleren.mainful.permission.C2D_MESSAGE";
    }
}
