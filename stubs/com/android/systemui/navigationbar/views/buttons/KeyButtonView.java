/*
 * Stand-in for SystemUI's key button: a tap clicks it, and holding it past the long-press timeout
 * long-clicks it instead (mLongClicked), handled or not. The bar's listeners report the key.
 */
package com.android.systemui.navigationbar.views.buttons;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class KeyButtonView extends ImageView {
    private boolean mLongClicked;
    private final Runnable checkLongPress = () -> {
        if (!isPressed()) return;
        performLongClick();
        mLongClicked = true;
    };

    public KeyButtonView(Context context) {
        super(context);
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                mLongClicked = false;
                setPressed(true);
                postDelayed(checkLongPress, ViewConfiguration.getLongPressTimeout());
            }
            case MotionEvent.ACTION_UP -> {
                boolean click = isPressed() && !mLongClicked;
                setPressed(false);
                removeCallbacks(checkLongPress);
                if (click) performClick();
            }
            case MotionEvent.ACTION_CANCEL -> {
                setPressed(false);
                removeCallbacks(checkLongPress);
            }
        }
        return true;
    }
}
