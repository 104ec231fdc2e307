// Stand-in for the MPAndroidChart library (not served here): remembers the slice the last tap selected; a second tap on it clears the selection.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.highlight.Highlight;

public class ChartTouchListener {
    private Highlight lastHighlighted;

    public void setLastHighlighted(Highlight high) {
        lastHighlighted = high;
    }

    public Highlight getLastHighlighted() {
        return lastHighlighted;
    }
}
