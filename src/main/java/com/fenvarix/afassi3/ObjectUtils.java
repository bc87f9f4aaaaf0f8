/*
 * Null-tolerant equality: two nulls are equal, null and non-null aren't.
 */
package com.fenvarix.afassi3;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
