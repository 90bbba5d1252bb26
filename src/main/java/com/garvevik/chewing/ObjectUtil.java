package com.garvevik.chewing;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    public static boolean equal(final Object a, final Object b) {
        // This uses a.equals(b), so it is only as symmetric as the equals of a's class.
        return a == null ? b == null : a.equals(b);
    }
}
