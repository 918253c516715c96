/*
 * True when both are null or a.equals(b), via Objects.equals.
 */
package com.zalrefen.songs.ikhits;

import java.util.Objects;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils {

    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
