// Stand-in for the MPAndroidChart library (not served here): easing names; the stand-in chart does not animate.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption { EaseInOutQuad }
}
