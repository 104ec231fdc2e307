/*
 * Expanding marks the group in the adapter's expanding set for the animation time; while it is
 * marked, every child view the adapter hands out is measured and grown from zero height.
 * Collapsing shrinks the group's child rows now on screen and collapses the group only once that
 * time has passed. The adapter must be an AnimatedExpandableListAdapter, kept here to reach the
 * shared set.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.HashSet;
import java.util.Set;

/**
 * An ExpandableListView whose groups open and close with a height animation of their child rows.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final int DURATION = 300;
    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter type throws ClassCastException here, after super has already set it.
        this.adapter = (AnimatedExpandableListAdapter) adapter;
    }

    /** Expands the group; its child rows grow from zero to their height while they are laid out. */
    public boolean expandGroupWithAnimation(final int groupPos) {
        // The same set that the adapter checks in getChildView; the outer class may read the
        // nested class's private field.
        final Set<Integer> expanding = adapter.expanding;
        expanding.add(groupPos);
        // Unmarks the group after DURATION, so later layouts of its rows do not animate again.
        postDelayed(() -> expanding.remove(groupPos), DURATION);
        // expandGroup leads to the layout that calls getChildView while the group is still marked.
        return expandGroup(groupPos);
    }

    /** Shrinks the shown child rows of the group to zero height, then collapses the group. */
    public boolean collapseGroupWithAnimation(final int groupPos) {
        // Only rows on screen are animated; children off screen simply go with the collapse.
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            long pos = getExpandableListPosition(first + i);
            // Flat positions are turned into packed positions to find rows that are children of
            // this group.
            if (getPackedPositionType(pos) == PACKED_POSITION_TYPE_CHILD && getPackedPositionGroup(pos) == groupPos) {
                View row = getChildAt(i);
                row.startAnimation(new HeightAnimation(row, row.getHeight(), 0));
            }
        }
        // The collapse waits for the shrink so rows stay in the list while they animate; true is
        // returned without knowing collapseGroup's result.
        postDelayed(() -> collapseGroup(groupPos), DURATION);
        return true;
    }

    /** Sets the row's layout height step by step; at the end a grown row wraps its content again. */
    private static class HeightAnimation extends Animation {
        private final View view;
        private final int from, to;

        HeightAnimation(View view, int from, int to) {
            this.view = view;
            this.from = from;
            this.to = to;
            setDuration(DURATION);
        }

        @Override
        protected void applyTransformation(float t, Transformation tr) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Example: from 0 to 120 at t 0.5 gives 60; at t 1 a growing row turns back to
            // WRAP_CONTENT, a shrinking one ends at 0.
            lp.height = t >= 1 && to > 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (from + (to - from) * t);
            view.requestLayout();
        }
    }

    /** Adapter whose child rows come from getRealChildView and getRealChildrenCount. */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * Groups expanding right now; the view adds and removes entries.
         */
        private final Set<Integer> expanding = new HashSet<>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View row = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            // A recycled row may carry a leftover animation or a fixed height from an earlier one;
            // both are reset.
            row.clearAnimation();
            row.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (expanding.contains(groupPosition)) {
                // Measured at the list width with unbounded height to learn the height the row
                // grows to.
                row.measure(MeasureSpec.makeMeasureSpec(parent.getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                row.startAnimation(new HeightAnimation(row, 0, row.getMeasuredHeight()));
            }
            return row;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
