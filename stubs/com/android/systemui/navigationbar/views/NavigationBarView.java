/*
 * Stand-in for SystemUI's navigation bar view: a dark bar holding the three-button row (recents,
 * Home, back) as its current view. onLayout, orientBackButton and setSlippery pass through the
 * hooks that a module installed on them, then the stock body.
 */
package com.android.systemui.navigationbar.views;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.systemui.navigationbar.views.buttons.KeyButtonDrawable;
import com.android.systemui.navigationbar.views.buttons.KeyButtonView;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

/**
 * Builds only a fixed horizontal row of three buttons and has no vertical row, unlike SystemUI,
 * whose bar inflates its button layout and switches between horizontal and vertical rows with
 * rotation.
 */
public class NavigationBarView extends FrameLayout {
    private static final Method LAYOUT = XposedModule.method(NavigationBarView.class, "onLayout",
            boolean.class, int.class, int.class, int.class, int.class);
    private static final Method ORIENT = XposedModule.method(NavigationBarView.class,
            "orientBackButton", KeyButtonDrawable.class);
    private static final Method SLIPPERY =
            XposedModule.method(NavigationBarView.class, "setSlippery", boolean.class);

    private final LinearLayout horizontal;
    private final KeyButtonView back;
    private boolean imeVisible;

    public NavigationBarView(Context context, NavigationBar bar) {
        super(context);
        setId(NavigationBar.NAVIGATION_BAR_VIEW);
        setBackgroundColor(0xFF202124);
        horizontal = new LinearLayout(context);
        addView(horizontal, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        button(bar, "recent_apps", NavigationBar.RECENT_APPS);
        KeyButtonView home = button(bar, "home", NavigationBar.HOME);
        home.setOnLongClickListener(bar::onHomeLongClick);
        back = button(bar, "back", NavigationBar.BACK);
    }

    private KeyButtonView button(NavigationBar bar, String key, int id) {
        KeyButtonView button = new KeyButtonView(getContext());
        button.setId(id);
        button.setImageDrawable(new KeyButtonDrawable());
        button.setOnClickListener(view -> bar.keys.add(key));
        horizontal.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return button;
    }

    public View getCurrentView() {
        return horizontal;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        XposedModule.run(LAYOUT, this, args -> {
            super.onLayout((boolean) args[0], (int) args[1], (int) args[2], (int) args[3],
                    (int) args[4]);
            return null;
        }, changed, left, top, right, bottom);
    }

    /** The keyboard turns the back arrow to point down, as SystemUI's icon hints do. */
    public void setImeVisible(boolean visible) {
        imeVisible = visible;
        orientBackButton((KeyButtonDrawable) back.getDrawable());
    }

    public void orientBackButton(KeyButtonDrawable drawable) {
        XposedModule.run(ORIENT, this, args -> {
            ((KeyButtonDrawable) args[0]).setRotation(imeVisible ? -90f : 0f);
            return null;
        }, drawable);
    }

    public void setSlippery(boolean slippery) {
        XposedModule.run(SLIPPERY, this, args -> {
            View root = getRootView();
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams params) {
                if ((boolean) args[0]) params.flags |= WindowManager.LayoutParams.FLAG_SLIPPERY;
                else params.flags &= ~WindowManager.LayoutParams.FLAG_SLIPPERY;
                getContext().getSystemService(WindowManager.class).updateViewLayout(root, params);
            }
            return null;
        }, slippery);
    }
}
