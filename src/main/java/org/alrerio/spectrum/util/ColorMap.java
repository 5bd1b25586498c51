package org.alrerio.spectrum.util;

import android.graphics.Color;

/**
 * Generates colors for a smooth rainbow while permitting a great deal of
 * customization of brightness, saturation, color scheme, and starting color.
 */
public final class ColorMap {
    /**
     * Generates a color gradient.
     *
     * @param arraySize the size of the array to return
     * @param startPos the relative starting color (range: [0,1])
     * @param rotations the number of times to hit all the colors
     * @param saturation a saturation multiplier (use values larger and smaller than 1)
     * @param darkness exponent applied to the position before computing brightness
     */
    public static int[] generateColors(
            int arraySize, float startPos, float rotations, float saturation, float darkness) {
        if (arraySize < 0) throw new IllegalArgumentException();
        int[] dest = new int[arraySize];
        for (int i = 0; i < dest.length; i++) {
            // With arraySize 1 this is 0/0, which is NaN; colorAt then throws, because NaN fails
            // neither range test but the pow and clamping treat it as invalid only later. With
            // arraySize 5 the positions are 0, .25, .5, .75, 1.
            dest[i] = colorAt(i / (float) (dest.length - 1),
                    startPos, rotations, saturation, darkness);
        }
        return dest;
    }


    /**
     * @param xIn position along the gradient (range: [0,1])
     * @param gamma exponent applied to xIn to get the brightness
     */
    public static int colorAt(float xIn, float startPos, float rotations, float saturation, float gamma) {
        // NaN passes this check, since both comparisons are false for NaN.
        if (xIn < 0 || xIn > 1) throw new IllegalArgumentException();

        // Hue rotates around the grey diagonal while brightness rises with x.
        double phi = (startPos + rotations * xIn) * (2 * (float) Math.PI);
        float cosPhi = (float) Math.cos(phi);
        float sinPhi = (float) Math.sin(phi);
        float x = (float) Math.pow(xIn, gamma);
        // Colour amplitude is largest at mid brightness and zero at black (x=0) and white (x=1).
        // For example, saturation 1 at x .5 gives m = .125.
        float m = saturation * x * (1 - x) / 2f;

        final float redWeightCos = -.14861f;
        final float redWeightSin = 1.78277f;
        final float greenWeightCos = -.29227f;
        final float greenWeightSin = -.90649f;
        final float blueWeightCos = 1.97294f;

        // Adding .5 before the int cast rounds the value; the result can fall outside 0..255, so
        // it is clamped below.
        int red = (int) (255f * (x + m * (redWeightCos * cosPhi + redWeightSin * sinPhi)) + .5f);
        int green = (int) (255f * (x + m * (greenWeightCos * cosPhi + greenWeightSin * sinPhi)) + .5f);
        int blue = (int) (255f * (x + m * (blueWeightCos * cosPhi)) + .5f);
        return Color.rgb(
                red < 0 ? 0 : (red > 0xff ? 0xff : red),
                green < 0 ? 0 : (green > 0xff ? 0xff : green),
                blue < 0 ? 0 : (blue > 0xff ? 0xff : blue));
    }
}
