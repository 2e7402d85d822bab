package com.module.ringtonemaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Focusable marker image that forwards touch, key, focus and draw events to its listener.
 */
public class MarkerView extends ImageView {

    public interface MarkerListener{
        void onFocusGained(MarkerView markerView);        // Marker gained focus
        void onMarkerPressed(MarkerView markerView, float x);    // x is the raw screen coordinate
        void onMarkerReleased(MarkerView markerView);
        void onMarkerDragged(MarkerView markerView, float x);    // x is the raw screen coordinate
        void onLeftKeyStep(MarkerView markerView, int repeatCount);
        void onRightKeyStep(MarkerView markerView, int repeatCount);
        void onCenterKey(MarkerView markerView);
        void onKeyReleased();
        void onDrawRequested();
    }

    private int keyCount;
    private MarkerListener listener;

    // Constructor
    public MarkerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setFocusable(true);
        keyCount = 0;
        listener = null;
    }

    public void setListener(MarkerListener markerListener) {
        listener = markerListener;
    }

    /*
     * Handle the various marker events
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A listener must be set before any touch arrives, because these calls do not check it for
        // null.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                requestFocus();    // Request that Android directs all key events towards this view
                listener.onMarkerPressed(this, event.getRawX());    // Relative to the screen
                break;

            case MotionEvent.ACTION_UP:
                listener.onMarkerReleased(this);
                break;

            case MotionEvent.ACTION_MOVE:
                listener.onMarkerDragged(this, event.getRawX());
                break;
        }

        // Every touch is consumed so that this view keeps receiving the move and up events of the
        // gesture.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
        if (hasFocus && listener != null) {
            listener.onFocusGained(this);
        }

        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (listener != null) {
            listener.onDrawRequested();
        }
    }

    /*
     * Move the marker with the D-pad keys.
     * Keys can be pressed separately and/or held down; the step grows while a key is held.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;        // Are we handling the specific keys we are intercepting?
        // Counts every key-down, including auto-repeats, until the next key-up.
        keyCount++;            // Counts repeated key events
        // Integer division gives a slowly growing step: counts 1, 6, 16 and 30 give steps 1, 2, 3
        // and 4.
        final int repeatCount = (int)Math.sqrt(keyCount / 2 + 1);

        if (listener != null) {

            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                listener.onLeftKeyStep(this, repeatCount);
                handled = true;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                listener.onRightKeyStep(this, repeatCount);
                handled = true;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                listener.onCenterKey(this);
                handled = true;
            }
        }

        // Other keys, and all keys when no listener is set, fall through to the default handling.
        return handled || super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        // Resetting here on any key-up makes the next press start again at step 1.
        keyCount = 0;    // Start again

        if (listener != null) {
            listener.onKeyReleased();
        }

        return super.onKeyUp(keyCode, msg);
    }
}
