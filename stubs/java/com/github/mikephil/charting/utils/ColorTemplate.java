// Stand-in for the MPAndroidChart library (not served here): a palette of slice colours.
package com.github.mikephil.charting.utils;

public class ColorTemplate {
    public static final int[] MATERIAL_COLORS = {0xff2ecc71, 0xfff1c40f, 0xffe74c3c, 0xff3498db};
}
