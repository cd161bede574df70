package com.wellato.mobilefabric.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Helpers for writing equals and hashCode.
 */
public final class EqualsHelper {

    private EqualsHelper() {
    }

    /**
     * The checks every equals starts with.
     *
     * @return TRUE when both are the same object, FALSE when the other one is null or of another class,
     *         null when the fields still have to be compared
     */
    public static Boolean preCheckEquals(final Object self, final Object other) {
        if (self == other) {
            return Boolean.TRUE;
        }
        if (self == null || other == null || self.getClass() != other.getClass()) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Compares the values in pairs: (values[0], values[1]), (values[2], values[3]), ... Arrays are compared
     * by content.
     *
     * @param equalSoFar result of the checks done before (for example of a superclass); false gives false
     * @param values the values of this object and of the other one, in pairs
     * @return whether equalSoFar holds and every pair is equal
     */
    public static boolean checkEquals(final boolean equalSoFar, final Object... values) {
        if (!equalSoFar) {
            return false;
        }
        if (values == null) {
            return true;
        }
        if (values.length % 2 != 0) {
            throw new IllegalArgumentException("checkEquals needs values in pairs, got " + values.length);
        }
        for (int i = 0; i < values.length; i += 2) {
            if (!Objects.deepEquals(values[i], values[i + 1])) {
                return false;
            }
        }
        return true;
    }

    /** Hash code of the values (arrays by content), consistent with {@link #checkEquals(boolean, Object...)}. */
    public static int buildHashCode(final Object... values) {
        return Arrays.deepHashCode(values);
    }
}
