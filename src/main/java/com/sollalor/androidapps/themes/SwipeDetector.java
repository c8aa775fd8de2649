package com.sollalor.androidapps.themes;

import android.view.MotionEvent;
import android.view.View;

/**
 * Records whether the touch behind a list click was a horizontal swipe. A swipe's moves are
 * consumed, so the list still reports the click when the finger lifts, and the click handler then
 * asks swipeDetected() and getAction().
 */
public class SwipeDetector implements View.OnTouchListener {

    public enum Action {
        LR, // left to right
        RL, // right to left
        None
    }

    private static final int MIN_DISTANCE = 100;
    private float downX;
    private Action action = Action.None;

    public boolean swipeDetected() {
        return action != Action.None;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                action = Action.None;
                return false;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - downX;
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    action = deltaX > 0 ? Action.LR : Action.RL;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
