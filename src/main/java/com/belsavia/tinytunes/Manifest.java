/*
 * Holds one constant, the custom C2D_MESSAGE permission name, inside a nested permission class.
 */
package com.belsavia.tinytunes;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.belsavia.tinytunes.permission.C2D_MESSAGE";
    }
}
