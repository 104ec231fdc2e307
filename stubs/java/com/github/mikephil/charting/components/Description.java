// Stand-in for the MPAndroidChart library (not served here): the chart's description label (the stand-in draws none).
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
