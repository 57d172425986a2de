/*
 * Compares two objects for equality; two nulls are equal, and null never equals non-null.
 */
package com.lanmerix.pop.rock;

/**
 * Null-safe equality.
 */
public final class EqualityUtils {

    private EqualityUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }
}
