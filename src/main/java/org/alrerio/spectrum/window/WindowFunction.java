package org.alrerio.spectrum.window;

/**
 * A window function
 */
public interface WindowFunction {

    /**
     * Overwrites every element with the window coefficient for that position across data.length
     * samples.
     */
    void fill(float[] data);

}
