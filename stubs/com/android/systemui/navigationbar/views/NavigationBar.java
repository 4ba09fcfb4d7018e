/*
 * Stand-in for SystemUI's navigation bar controller. It builds the bar in SystemUI's context, whose
 * resources answer the bar's ids by name in com.android.systemui, and attaches it as the bar
 * window on the default display. getBarLayoutParamsForRotation and onHomeLongClick pass through
 * the hooks that a module installed on them, then the stock body. keys lists the keys the buttons
 * sent, in order.
 */
package com.android.systemui.navigationbar.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.InsetsFrameProvider;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.oplusos.systemui.navigationbar.OplusNavigationBarView;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NavigationBar {
    static final int NAVIGATION_BAR_VIEW = 0x7f0b0001;
    static final int RECENT_APPS = 0x7f0b0002;
    static final int HOME = 0x7f0b0003;
    static final int BACK = 0x7f0b0004;
    private static final Map<String, Integer> IDS = Map.of("navigation_bar_view",
            NAVIGATION_BAR_VIEW, "recent_apps", RECENT_APPS, "home", HOME, "back", BACK);
    private static final Method PARAMS = XposedModule.method(NavigationBar.class,
            "getBarLayoutParamsForRotation", int.class, WindowMetrics.class);
    private static final Method HOME_LONG_CLICK =
            XposedModule.method(NavigationBar.class, "onHomeLongClick", View.class);

    public final List<String> keys = new ArrayList<>();
    private final Context context;
    private final NavigationBarFrame frame;
    private final NavigationBarView view;

    public NavigationBar(Context base) {
        Resources stock = base.getResources();
        // Framework values, such as the navigation mode, are read from the process context.
        Resources resources = new Resources(stock.getAssets(), stock.getDisplayMetrics(),
                stock.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                Integer id = "id".equals(type) && "com.android.systemui".equals(pkg)
                        ? IDS.get(name) : null;
                return id != null ? id : stock.getIdentifier(name, type, pkg);
            }

            @Override
            public int getInteger(int id) {
                return stock.getInteger(id);
            }
        };
        context = new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        frame = new NavigationBarFrame(context);
        view = new OplusNavigationBarView(context, this);
        frame.addView(view);
    }

    public void attach() {
        WindowManager windows = context.getSystemService(WindowManager.class);
        windows.addView(frame, getBarLayoutParamsForRotation(
                windows.getDefaultDisplay().getRotation(), windows.getCurrentWindowMetrics()));
    }

    public NavigationBarView getView() {
        return view;
    }

    public WindowManager.LayoutParams getBarLayoutParamsForRotation(int rotation,
                                                                    WindowMetrics metrics) {
        return (WindowManager.LayoutParams) XposedModule.run(PARAMS, this,
                args -> barLayoutParams((int) args[0]), rotation, metrics);
    }

    /** A 48 dp bar at the bottom, or on the right or left edge when the display is turned. */
    private WindowManager.LayoutParams barLayoutParams(int rotation) {
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        boolean side = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        var params = new WindowManager.LayoutParams(
                side ? size : ViewGroup.LayoutParams.MATCH_PARENT,
                side ? ViewGroup.LayoutParams.MATCH_PARENT : size,
                WindowManager.LayoutParams.TYPE_NAVIGATION_BAR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                        | WindowManager.LayoutParams.FLAG_SLIPPERY,
                PixelFormat.TRANSLUCENT);
        params.gravity = rotation == Surface.ROTATION_90 ? Gravity.RIGHT
                : rotation == Surface.ROTATION_270 ? Gravity.LEFT : Gravity.BOTTOM;
        Insets inset = rotation == Surface.ROTATION_90 ? Insets.of(0, 0, size, 0)
                : rotation == Surface.ROTATION_270 ? Insets.of(size, 0, 0, 0)
                : Insets.of(0, 0, 0, size);
        params.providedInsets = new InsetsFrameProvider[] {
                new InsetsFrameProvider(this, 0, WindowInsets.Type.navigationBars())
                        .setInsetsSize(inset),
                new InsetsFrameProvider(this, 0, WindowInsets.Type.tappableElement())
                        .setInsetsSize(inset)};
        return params;
    }

    /** No assistant is set up in this stand-in, so the long click is noted and not handled. */
    public boolean onHomeLongClick(View button) {
        return (boolean) XposedModule.run(HOME_LONG_CLICK, this, args -> {
            keys.add("home long press");
            return false;
        }, button);
    }
}
