/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.zalrifen.SWR3_Das_Magazin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalrifen.SWR3_Das_Magazin.permission.C2D_MESSAGE";
    }
}
