/*
 * Provides a null-tolerant equality check, used by Playlist.isSameAs to compare ids.
 */
package com.tordenor.hoteltransylvania33song;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
