/*
 * Holds the app-specific C2D_MESSAGE permission name used for GCM broadcasts.
 */
package com.norrinor.eu.virtualtycoon;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norrinor.eu.virtualtycoon.permission.C2D_MESSAGE";
    }
}
