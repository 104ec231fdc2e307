// Stand-in for the MPAndroidChart library (not served here): a pie (donut) chart view. It draws
// its slices from maxAngle degrees of the circle starting at rotationAngle (180/180 gives the
// upper half), the values in percent with the labels, the hole with its centre text and the
// legend; a tap on a slice selects it and tells the listener, a second tap or a tap beside the
// slices clears the selection. No animation: animateY just redraws.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class PieChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final ChartTouchListener touchListener = new ChartTouchListener();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float dp = getResources().getDisplayMetrics().density;
    private OnChartValueSelectedListener listener;
    private PieData data;
    private CharSequence centerText = "";
    private boolean usePercent, drawHole = true, drawCenterText = true, highlightPerTap = true;
    private int holeColor = 0xffffffff, circleColor = 0xffffffff, circleAlpha = 100, labelColor = 0xffffffff;
    private float holeRadius = 50f, circleRadius = 55f, maxAngle = 360f, rotationAngle = 270f;
    private float centerDx, centerDy, labelTextSize = 13f;
    private int highlighted = -1;
    private float cx, cy, radius;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }
    public void setData(PieData data) { this.data = data; highlighted = -1; }
    public void setCenterText(CharSequence t) { centerText = t == null ? "" : t; }
    public PieData getData() { return data; }
    public CharSequence getCenterText() { return centerText; }
    public void setUsePercentValues(boolean b) { usePercent = b; }
    /**
     * onDraw never reads this Description, so description text set on it is not drawn in this
     * stub. MPAndroidChart draws an enabled description in the chart's corner.
     */
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public ChartTouchListener getOnTouchListener() { return touchListener; }
    public void setDrawHoleEnabled(boolean b) { drawHole = b; }
    public void setHoleColor(int c) { holeColor = c; }
    public void setTransparentCircleColor(int c) { circleColor = c; }
    public void setTransparentCircleAlpha(int a) { circleAlpha = a; }
    public void setHoleRadius(float percent) { holeRadius = percent; }
    public void setTransparentCircleRadius(float percent) { circleRadius = percent; }
    public void setDrawCenterText(boolean b) { drawCenterText = b; }
    /**
     * The flag is ignored in this stub, whereas in MPAndroidChart it turns rotating the chart by
     * touch on or off.
     */
    public void setRotationEnabled(boolean b) { }
    public void setHighlightPerTapEnabled(boolean b) { highlightPerTap = b; }
    public void setMaxAngle(float a) { maxAngle = a; }
    public void setRotationAngle(float a) { rotationAngle = a; }
    public void setCenterTextOffset(float x, float y) { centerDx = x; centerDy = y; }
    public void setEntryLabelColor(int c) { labelColor = c; }
    public void setEntryLabelTextSize(float size) { labelTextSize = size; }
    public void animateY(int millis, Easing.EasingOption easing) { invalidate(); }

    private List<PieEntry> entries() {
        return data == null ? null : data.dataSet.entries;
    }

    private float total() {
        float sum = 0;
        for (PieEntry e : entries()) sum += e.getY();
        return sum;
    }

    /** Selects slice x (none when x is out of range) and, if asked, tells the listener. */
    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        List<PieEntry> list = entries();
        boolean valid = list != null && x >= 0 && x < list.size();
        highlighted = valid ? (int) x : -1;
        invalidate();
        if (callListener && listener != null) {
            if (valid) listener.onValueSelected(list.get((int) x), new Highlight(x, dataSetIndex));
            else listener.onNothingSelected();
        }
    }

    /**
     * Keeps only the first highlight's x, so at most one slice is shown selected. MPAndroidChart
     * keeps and draws every highlight in the array.
     */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs == null || highs.length == 0 ? -1 : (int) highs[0].getX();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (event.getAction() != MotionEvent.ACTION_UP || !highlightPerTap || entries() == null) return false;
        int hit = sliceAt(event.getX(), event.getY());
        Highlight last = touchListener.getLastHighlighted();
        if (hit < 0 || (last != null && (int) last.getX() == hit)) {
            touchListener.setLastHighlighted(null);
            highlightValue(-1, 0, true);
        } else {
            touchListener.setLastHighlighted(new Highlight(hit, 0));
            highlightValue(hit, 0, true);
        }
        return true;
    }

    private int sliceAt(float x, float y) {
        double dist = Math.hypot(x - cx, y - cy);
        if (dist > radius || (drawHole && dist < radius * holeRadius / 100f)) return -1;
        double angle = Math.toDegrees(Math.atan2(y - cy, x - cx));
        angle = ((angle - rotationAngle) % 360 + 360) % 360;
        float total = total(), start = 0;
        List<PieEntry> list = entries();
        for (int i = 0; i < list.size(); i++) {
            float sweep = total == 0 ? 0 : list.get(i).getY() / total * maxAngle;
            if (angle >= start && angle < start + sweep) return i;
            start += sweep;
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = drawLegend(canvas);
        float shift = data == null ? 0 : data.dataSet.selectionShift * dp;
        cx = getWidth() / 2f;
        cy = top + (getHeight() - top) / 2f;
        radius = Math.min(getWidth(), getHeight() - top) / 2f - shift;
        if (radius <= 0) return;
        List<PieEntry> list = entries();
        if (list != null && !list.isEmpty()) {
            float total = total(), start = rotationAngle;
            int[] colors = data.dataSet.colors;
            for (int i = 0; i < list.size(); i++) {
                float sweep = total == 0 ? 0 : list.get(i).getY() / total * maxAngle;
                float r = radius + (i == highlighted ? shift : 0);
                paint.setColor(colors[i % colors.length]);
                canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), start, sweep, true, paint);
                start += sweep;
            }
            text.setTextAlign(Paint.Align.CENTER);
            float mid = drawHole ? radius * (1 + holeRadius / 100f) / 2f : radius * 0.6f;
            start = rotationAngle;
            for (PieEntry e : list) {
                float sweep = total == 0 ? 0 : e.getY() / total * maxAngle;
                double a = Math.toRadians(start + sweep / 2);
                float x = cx + (float) (mid * Math.cos(a)), y = cy + (float) (mid * Math.sin(a));
                text.setColor(labelColor);
                text.setTextSize(labelTextSize * dp);
                if (e.getLabel() != null) canvas.drawText(e.getLabel(), x, y, text);
                float value = usePercent && total != 0 ? e.getY() / total * 100f : e.getY();
                text.setColor(data.valueTextColor);
                text.setTextSize(data.valueTextSize * dp);
                canvas.drawText(data.formatter != null ? data.formatter.getFormattedValue(value)
                        : String.valueOf(value), x, y + text.getTextSize(), text);
                start += sweep;
            }
        }
        if (drawHole) {
            paint.setColor(circleColor);
            paint.setAlpha(circleAlpha);
            canvas.drawCircle(cx, cy, radius * circleRadius / 100f, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }
        if (drawCenterText && centerText.length() > 0) {
            text.setColor(legend.textColor);
            text.setTextSize(12 * dp);
            text.setTextAlign(Paint.Align.LEFT);
            int width = (int) Math.max(1, radius * holeRadius / 100f * 1.6f);
            StaticLayout layout = new StaticLayout(centerText, text, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            canvas.save();
            canvas.translate(cx - width / 2f + centerDx * dp, cy - layout.getHeight() / 2f + centerDy * dp);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /** Draws the legend rows centred at the top and returns the height they take. */
    private float drawLegend(Canvas canvas) {
        List<PieEntry> list = entries();
        if (list == null || list.isEmpty()) return 0;
        text.setTextSize(11 * dp);
        text.setTextAlign(Paint.Align.LEFT);
        text.setColor(legend.textColor);
        float form = 8 * dp, gap = legend.xEntrySpace * dp, line = text.getTextSize() + legend.yEntrySpace * dp;
        float y = legend.yOffset * dp;
        int i = 0;
        while (i < list.size()) {
            int end = i;
            float width = 0;
            while (end < list.size()) {
                float w = form + 3 * dp + text.measureText(String.valueOf(list.get(end).getLabel())) + gap;
                if (end > i && width + w > getWidth()) break;
                width += w;
                end++;
            }
            float x = (getWidth() - width + gap) / 2f;
            for (int k = i; k < end; k++) {
                paint.setColor(data.dataSet.colors[k % data.dataSet.colors.length]);
                canvas.drawRect(x, y + (line - form) / 2, x + form, y + (line + form) / 2, paint);
                x += form + 3 * dp;
                String label = String.valueOf(list.get(k).getLabel());
                canvas.drawText(label, x, y + line - text.descent(), text);
                x += text.measureText(label) + gap;
            }
            y += line;
            i = end;
        }
        return y + legend.yOffset * dp;
    }
}
