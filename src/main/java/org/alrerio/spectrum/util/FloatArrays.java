package org.alrerio.spectrum.util;

/**
 * Methods for operating on float[]'s.
 */
public final class FloatArrays {
    /**
     * Each index in result will contain the maximum value at that index in
     * the two array arguments.
     *
     * @throws NullPointerException if any argument is null
     * @throws ArrayIndexOutOfBoundsException if dat1 or result is shorter
     * than dat2.
     */
    public static void maxInto(float[] dat1, float[] dat2, float[] result) {
        // The loop is bounded by dat2 alone, so any extra elements in dat1 or result are left
        // untouched.
        for (int i = 0; i < dat2.length; i++) {
            result[i] = dat1[i] > dat2[i] ? dat1[i] : dat2[i];
        }
    }
}
