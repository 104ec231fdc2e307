/*
 * Provides an AppCompat text field that calls a registered listener each time the paste item of
 * its text context menu is handled. With no listener set, paste behaves as normal.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * Monitoring paste
 */

public class MonitoringEditText extends AppCompatEditText {
    public interface OnPasteListener {
        void onPaste();
    }

    private OnPasteListener mOnPasteListener;

    public MonitoringEditText(Context ctx) {
        super(ctx);
    }

    public MonitoringEditText(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public MonitoringEditText(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }


    public void setOnPasteListener(OnPasteListener listener) {
        mOnPasteListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The superclass pastes first, so the listener already sees the new text; the returned
        // flag is passed through unchanged.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.paste:
                onPaste();
                break;
        }
        return consumed;
    }

    public void onPaste() {
        if (mOnPasteListener != null) {
            mOnPasteListener.onPaste();
        }
    }
}
