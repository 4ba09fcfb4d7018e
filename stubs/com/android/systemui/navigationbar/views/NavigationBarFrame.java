/*
 * Stand-in for SystemUI's navigation bar frame, the root of the bar window. Touches pass through
 * the hooks that a module installed on dispatchTouchEvent, then the stock dispatch.
 */
package com.android.systemui.navigationbar.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

public class NavigationBarFrame extends FrameLayout {
    private static final Method DISPATCH =
            XposedModule.method(NavigationBarFrame.class, "dispatchTouchEvent", MotionEvent.class);

    public NavigationBarFrame(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return (boolean) XposedModule.run(DISPATCH, this,
                args -> super.dispatchTouchEvent((MotionEvent) args[0]), event);
    }
}
