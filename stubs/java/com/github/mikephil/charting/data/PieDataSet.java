// Stand-in for the MPAndroidChart library (not served here): the slices with their colours.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {
    public final List<PieEntry> entries;
    public int[] colors = {0xff888888};
    public float sliceSpace, selectionShift = 18f;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
    }

    public void setSliceSpace(float space) {
        sliceSpace = space;
    }

    public void setSelectionShift(float shift) {
        selectionShift = shift;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }
}
