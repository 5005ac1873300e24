/*
 * Holds a permission name as a string constant in a nested permission class.
 */
package com.milevex.macaron;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.piczoo.photolab.permission.C2D_MESSAGE";
    }
}
