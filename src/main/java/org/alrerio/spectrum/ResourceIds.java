/*
 * Holds attribute-id arrays and index constants for the SeekBarPreference and SpectrumView
 * styleables; each index constant is the position of its attribute within the matching array.
 */
package org.alrerio.spectrum;

public final class ResourceIds {
    public static final class Styleable {
        /**
         * Positions within the SeekBarPreference array below, so numeratorMin, at 2, selects the
         * third id.
         */
        public static final int SeekBarPreference_denominator = 0;
        public static final int SeekBarPreference_numeratorMax = 1;
        public static final int SeekBarPreference_numeratorMin = 2;
        /**
         * Entries follow the order given by the index constants, so reordering either one breaks
         * lookup by index.
         */
        public static final int[] SeekBarPreference = {
                0x7f020000, 0x7f020008, 0x7f020009,
        };

        /**
         * Positions within the SpectrumView array below, 0 to 15 with one per id; peakMarkerColor,
         * at 7, selects the eighth.
         */
        public static final int SpectrumView_gridMajorColor = 0;
        public static final int SpectrumView_gridMinorColor = 1;
        public static final int SpectrumView_markerColor = 2;
        public static final int SpectrumView_markerLabelTextColor = 3;
        public static final int SpectrumView_markerLabelTextSize = 4;
        public static final int SpectrumView_markerStubTextColor = 5;
        public static final int SpectrumView_markerStubTextSize = 6;
        public static final int SpectrumView_peakMarkerColor = 7;
        public static final int SpectrumView_peakMarkerLabelTextColor = 8;
        public static final int SpectrumView_peakMarkerLabelTextSize = 9;
        public static final int SpectrumView_peakMarkerStubTextColor = 10;
        public static final int SpectrumView_peakMarkerStubTextSize = 11;
        public static final int SpectrumView_peakSpectrumColor = 12;
        public static final int SpectrumView_spectrumColor = 13;
        public static final int SpectrumView_stubTextColor = 14;
        public static final int SpectrumView_stubTextSize = 15;
        /**
         * Sixteen ids, matching the sixteen index constants in order.
         */
        public static final int[] SpectrumView = {
                0x7f020001, 0x7f020002, 0x7f020003, 0x7f020004,
                0x7f020005, 0x7f020006, 0x7f020007, 0x7f02000a,
                0x7f02000b, 0x7f02000c, 0x7f02000d, 0x7f02000e,
                0x7f02000f, 0x7f020010, 0x7f020011, 0x7f020012,
        };

    }
}
