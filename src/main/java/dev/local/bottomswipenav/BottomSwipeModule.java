/*
 * Turns the system navigation bar's three-button layout, while it is in interaction mode 0 on the
 * default display, into a thin swipe strip. Window hooks shrink the bar and its inset to a narrow
 * band. A touch hook on the bar frame tracks each gesture in a Drag and replays the matching stock
 * key when a finger moves inward from the edge or taps briefly. Home presses are forwarded to the
 * real key so its own long press still runs. Drawable and layout hooks hide the stock icons and
 * let a MarkLayer overlay draw marks from a MarkStyle, which is read from remote preferences and
 * shared through the volatile style field.
 */
package dev.local.bottomswipenav;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Swipe gestures on the OnePlus three-button navigation bar. The stock icons
 * are replaced by marks drawn on the bar, and an inward swipe from a mark
 * triggers the matching stock key.
 */
public final class BottomSwipeModule extends XposedModule {
    private static final String TAG = "OnePlusBottomSwipe";
    /**
     * Only this process is hooked; the same package name is used for every button and view
     * resource lookup.
     */
    private static final String PACKAGE = "com.android.systemui";
    private static final String NAVIGATION_BAR_VIEW =
            "com.android.systemui.navigationbar.views.NavigationBarView";
    private static final String BUTTON_CLASS =
            "com.android.systemui.navigationbar.views.buttons.KeyButtonView";
    private static final int NAVIGATION_THICKNESS_DP = 26;
    /**
     * Window flag bit cleared from the bar's layout params in custom mode, so touches are not
     * handed off to windows underneath.
     */
    private static final int FLAG_SLIPPERY = 0x20000000;
    /**
     * Index order matters: resolveButton maps the near, middle and far thirds of the bar to
     * indices 0, 1 and 2, reversing them when backOnLeft is set, and MarkLayer places mark i from
     * the same index.
     */
    private static final String[] BUTTON_IDS =
            {"recent_apps", "home", "back"};

    /**
     * One in-progress gesture per navigation bar frame view; weak keys let a detached frame drop
     * its entry.
     */
    private final Map<View, Drag> drags = new WeakHashMap<>(3);
    /**
     * Back-key drawables registered by the orientBackButton hook, mapped to their bar so the
     * setRotation hook can check that bar's mode.
     */
    private final Map<Object, WeakReference<View>> backMarks = new WeakHashMap<>();
    /**
     * Every overlay created by the layout hook; redrawMarks invalidates each live one.
     */
    private final Set<MarkLayer> layers = Collections.newSetFromMap(new WeakHashMap<>());
    // Buttons whose stock icon is hidden behind a mark.
    private final Set<ImageView> replacedButtons =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Null until installAppearance reads the preferences. While it is null, no marks are drawn, no
     * pulse plays, button haptics are left on, and resolveButton splits the bar into equal thirds.
     */
    private volatile MarkStyle style;
    /**
     * Held in a field so the registered listener stays referenced for the life of the module.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener styleListener;

    /** Transient per-gesture state for edge grab and tap cancellation. */
    private static final class Drag {
        final View button;
        final Edge edge;
        final boolean home;
        /**
         * Raw screen coordinates of the down event; every later delta is measured from here.
         */
        final float x;
        final float y;
        /**
         * Translation at the down event on the axis the mark moves along, restored by moveMark(0).
         */
        final float translation;
        /**
         * Set the first time the gesture reaches intent distance, so the pulse and the Home swipe
         * press happen only once per gesture.
         */
        boolean crossedThreshold;
        /**
         * True while a DOWN has been forwarded to the native Home key and its matching UP or
         * CANCEL has not yet been sent.
         */
        boolean homePressed;
        /**
         * Marks a Home press started by crossing the threshold rather than by the initial down;
         * such a press is sent at the button centre.
         */
        boolean swipePress;
        /**
         * Once set, the gesture can no longer trigger a key, and the mark stays at rest.
         */
        boolean canceled;
        /**
         * Largest distance reached before the current event; used by the short-tap test on lift.
         */
        float farthest;

        Drag(View button, MotionEvent event, Edge edge, boolean home) {
            this.button = button;
            this.edge = edge;
            this.home = home;
            x = event.getRawX();
            y = event.getRawY();
            translation = edge.side ? button.getTranslationX()
                    : button.getTranslationY();
        }

        /**
         * Positive amounts always move the mark inward. For RIGHT (sign -1), an amount of 8 gives
         * translation - 8, shifting the button left, away from the screen edge.
         */
        void moveMark(float amount) {
            float value = translation + edge.sign * amount;
            if (edge.side) button.setTranslationX(value);
            else button.setTranslationY(value);
        }
    }

    /**
     * side is true for bars on the left or right screen edge. sign turns a raw delta into inward
     * distance: for the bottom edge, upward motion (negative dy) counts as positive.
     */
    private enum Edge {
        LEFT(true, 1), RIGHT(true, -1), BOTTOM(false, -1);

        final boolean side;
        final int sign;

        Edge(boolean side, int sign) {
            this.side = side;
            this.sign = sign;
        }

        /**
         * For example, BOTTOM with dy = -30 returns 30, and LEFT with dx = 30 also returns 30.
         */
        float inward(float dx, float dy) {
            return sign * (side ? dx : dy);
        }

        /**
         * Resolves START/END against the layout direction. Any horizontal gravity other than left
         * or right, such as CENTER_HORIZONTAL, yields BOTTOM.
         */
        static Edge stockSide(int gravity, int layoutDirection) {
            int resolved = Gravity.getAbsoluteGravity(gravity, layoutDirection);
            return switch (resolved & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.LEFT -> LEFT;
                case Gravity.RIGHT -> RIGHT;
                default -> BOTTOM;
            };
        }

        /**
         * Classifies the bar by shape. At least twice as wide as tall means a bottom bar (for
         * example 1080x63). At least twice as tall as wide means a side bar, whose side comes from
         * the root window's gravity. An unlaid-out bar, a squarish bar, or a tall bar whose
         * gravity is not left or right returns null, which disables swipes and marks.
         */
        static Edge of(View view) {
            int width = view.getWidth();
            int height = view.getHeight();
            if (width == 0 || height == 0) return null;
            if (width >= height * 2) return BOTTOM;
            if (height >= width * 2) {
                var params = view.getRootView().getLayoutParams();
                if (!(params instanceof WindowManager.LayoutParams window)) {
                    return null;
                }
                Edge side = stockSide(window.gravity, view.getLayoutDirection());
                return side.side ? side : null;
            }
            return null;
        }
    }

    /**
     * Only logs the process name; all hooks are installed in onPackageReady.
     */
    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        log(Log.INFO, TAG, "Module loaded in " + param.getProcessName());
    }

    /**
     * Acts only in the system UI process and only on one exact SDK level. A failed lookup at any
     * step is logged, and hooks installed by earlier steps stay in place.
     */
    @Override
    public void onPackageReady(PackageReadyParam param) {
        if (!PACKAGE.equals(param.getPackageName())) return;
        if (Build.VERSION.SDK_INT != 37) return;
        try {
            ClassLoader loader = param.getClassLoader();
            // Requires the OnePlus SystemUI; throws when it is missing.
            Class.forName("com.oplusos.systemui.navigationbar.OplusNavigationBarView",
                    false, loader);
            Class<?> button = Class.forName(BUTTON_CLASS, false, loader);
            Method onTouchEvent = button.getDeclaredMethod("onTouchEvent", MotionEvent.class);
            // May be null, in which case the check for a native long press that has already fired
            // is skipped.
            Field nativeLongClick = findNativeLongClickState(button);
            // An invoker that calls the original onTouchEvent and skips hooks on it;
            // dispatchNativeTap uses it to replay taps.
            Invoker<?, Method> nativeClick = getInvoker(onTouchEvent)
                    .setType(Invoker.Type.ORIGIN);
            Class<?> navigationBarView = Class.forName(
                    NAVIGATION_BAR_VIEW, false, loader);
            Class<?> frame = Class.forName(
                    "com.android.systemui.navigationbar.views.NavigationBarFrame", false, loader);
            Method currentView = navigationBarView.getDeclaredMethod("getCurrentView");
            Method dispatchTouchEvent =
                    frame.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);

            // Installs the window hooks first, so the bar band and the back-mark rotation are in
            // place before any touch is handled.
            configureNavigationWindow(loader, navigationBarView);
            keepBackMarkHorizontal(loader, navigationBarView);
            // Wraps every touch delivered to a navigation bar frame. A DOWN on a swipe-capable bar
            // starts a Drag and consumes the gesture; later events of that gesture are consumed
            // here and never reach the stock frame.
            hook(dispatchTouchEvent).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                View frameView = (View) chain.getThisObject();
                MotionEvent event = (MotionEvent) chain.getArg(0);
                // On a DOWN this is a leftover from a gesture that never ended, which is cleaned
                // up first.
                Drag drag = drags.get(frameView);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Never leave a stock down without its matching end.
                    if (drag != null) {
                        finishHomePress(drag, event, MotionEvent.ACTION_CANCEL);
                        restore(frameView, drag);
                    }
                    // Non-touchscreen input, other displays, touch exploration, other modes, or an
                    // unclassifiable bar all go to stock handling.
                    Edge edge = Edge.of(frameView);
                    if (edge == null || !supportsSwipe(frameView, event)) {
                        return chain.proceed();
                    }
                    View pressed = resolveButton(frameView, event, edge, currentView);
                    if (pressed == null || !button.isInstance(pressed)) {
                        return chain.proceed();
                    }
                    // The Home id is looked up on every down; Home alone gets native press
                    // forwarding.
                    int home = frameView.getResources().getIdentifier(
                            BUTTON_IDS[1], "id", PACKAGE);
                    var newDrag = new Drag(pressed, event, edge,
                            pressed.getId() == home);
                    if (newDrag.home) {
                        // Press native Home right away so its own long press can run.
                        newDrag.homePressed = dispatchHomeTouch(
                                newDrag, event, MotionEvent.ACTION_DOWN);
                    }
                    // Returning true for the DOWN makes the frame the target for the rest of the
                    // gesture.
                    drags.put(frameView, newDrag);
                    return true;
                }
                if (drag == null) return chain.proceed();
                if (!isCustomMode(frameView) || Edge.of(frameView) != drag.edge) {
                    // Mode or edge changed during the gesture; hand it back to stock.
                    finishHomePress(drag, event, MotionEvent.ACTION_CANCEL);
                    restore(frameView, drag);
                    return chain.proceed();
                }
                // After native Home reports its long press, further moves are swallowed whole: the
                // mark stays put, no threshold is checked, and farthest is not updated.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && drag.homePressed
                        && nativeLongClick != null
                        && nativeLongClick.getBoolean(drag.button)) {
                    return true;
                }

                // Deltas are in raw screen pixels from the down point. inward is along the edge
                // normal and cross is along the bar.
                float dx = event.getRawX() - drag.x;
                float dy = event.getRawY() - drag.y;
                float inward = drag.edge.inward(dx, dy);
                float cross = Math.abs(drag.edge.side ? dy : dx);
                float density = frameView.getResources().getDisplayMetrics().density;
                float distance = Math.max(Math.abs(inward), cross);
                float slop = 8 * density;
                // Hysteresis: triggering needs 18dp inward, while keeping a swipe press needs only
                // 12dp, and both need inward to exceed cross by 25%. At density 3, inward 60 with
                // cross 50 fails both tests, since 60 is not above 62.5.
                boolean intent = inward >= 18 * density && inward > cross * 1.25f;
                boolean crossed = inward >= 12 * density && inward > cross * 1.25f;
                // Applies only to a Home press from the initial down. Drifting 8dp releases it so
                // native Home stops waiting for a long press. If that happens after the long-press
                // timeout, nothing fires at all.
                if (drag.homePressed && !drag.swipePress && distance >= slop) {
                    if (event.getEventTime() - event.getDownTime()
                            >= ViewConfiguration.getLongPressTimeout())
                        drag.canceled = true;
                    finishHomePress(drag, event, MotionEvent.ACTION_CANCEL);
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE -> {
                        // A swipe press is cancelled once the finger falls back under 12dp;
                        // canceled then blocks any new press in this gesture.
                        if (drag.swipePress) {
                            if (!crossed) {
                                finishHomePress(drag, event, MotionEvent.ACTION_CANCEL);
                                drag.canceled = true;
                            }
                        } else if (drag.homePressed) {
                            // Forwards the move so the native key follows the finger for its own
                            // slop and long-press tracking.
                            dispatchHomeTouch(drag, event, MotionEvent.ACTION_MOVE);
                        }
                        // The mark follows at 35% of the inward distance, capped at 8dp, and rests
                        // when the motion is mostly sideways. At density 3, inward 30 gives
                        // 10.5px, and inward 90 is capped at 24px.
                        float movement = drag.canceled || inward <= cross ? 0
                                : Math.min(inward * 0.35f, 8 * density);
                        drag.moveMark(movement);
                        redrawMarks();
                        // Home is pressed here at the threshold. swipePress is set before dispatch
                        // so the DOWN lands at the button centre, then reset to whether the key
                        // accepted it. Other keys fire only on lift.
                        if (!drag.canceled && intent && !drag.crossedThreshold) {
                            drag.crossedThreshold = true;
                            if (drag.home) {
                                drag.swipePress = true;
                                drag.homePressed = dispatchHomeTouch(
                                        drag, event, MotionEvent.ACTION_DOWN);
                                drag.swipePress = drag.homePressed;
                            }
                            pulseIfEnabled(frameView);
                        }
                    }
                    case MotionEvent.ACTION_UP -> {
                        // Runs first, so the tracking entry is gone and the mark is back at rest
                        // before any key is replayed.
                        restore(frameView, drag);
                        // A short tap never went 8dp from the start, is still within 8dp at lift,
                        // and lasted under 400ms.
                        boolean shortTap = drag.farthest < slop && distance < slop
                                && event.getEventTime() - event.getDownTime() < 400L;
                        // A Home press ends as UP (a native click) unless it is a swipe press
                        // lifted below intent distance, which ends as CANCEL.
                        if (drag.homePressed) {
                            finishHomePress(drag, event,
                                    drag.swipePress && !intent
                                            ? MotionEvent.ACTION_CANCEL
                                            : MotionEvent.ACTION_UP);
                        } else if (!drag.canceled && (intent || shortTap)) {
                            // Replay a tap on the stock key.
                            dispatchNativeTap(nativeClick, drag.button, event);
                        }
                    }
                    // A second finger cancels the key and resets the mark, but the gesture stays
                    // tracked and consumed until UP or CANCEL.
                    case MotionEvent.ACTION_POINTER_DOWN -> {
                        finishHomePress(drag, event, MotionEvent.ACTION_CANCEL);
                        drag.canceled = true;
                        drag.moveMark(0);
                        redrawMarks();
                    }
                    case MotionEvent.ACTION_CANCEL -> {
                        finishHomePress(drag, event, MotionEvent.ACTION_CANCEL);
                        restore(frameView, drag);
                    }
                }
                // Recorded for the next event's short-tap test.
                drag.farthest = Math.max(drag.farthest, distance);
                return true;
            });
            installAppearance(loader, navigationBarView, currentView);
            log(Log.INFO, TAG, "Bottom swipe targets ready");
        } catch (ReflectiveOperationException | RuntimeException error) {
            log(Log.ERROR, TAG, "Unable to attach bottom swipe targets", error);
        }
    }

    /**
     * Plays one pulse when the style enables haptics. It tries the vendor prebaked effect first,
     * then a one-shot scaled by intensity, then the view's threshold haptic.
     */
    private void pulseIfEnabled(View anchor) {
        MarkStyle current = style;
        if (current == null || !current.haptics()) return;
        int intensity = current.intensity();
        VibratorManager manager =
                anchor.getContext().getSystemService(VibratorManager.class);
        if (manager == null) return;
        Vibrator vibrator = manager.getDefaultVibrator();
        if (!vibrator.hasVibrator()) return;

        // Prefer the vendor prebaked effect, then a plain one-shot, then view haptics.
        var attributes = new VibrationAttributes.Builder()
                .setUsage(VibrationAttributes.USAGE_TOUCH);
        try {
            // Hidden setter; flag 2 is set when available.
            attributes.getClass().getMethod("setFlags", int.class).invoke(attributes, 2);
        } catch (ReflectiveOperationException ignored) {
        }
        // The vendor effect throws a reflective exception when its hidden classes are absent,
        // which routes to the one-shot.
        try {
            vibrator.vibrate(colorOsPulse(intensity), attributes.build());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                // Scales intensity as a percentage of full amplitude. For intensity 60, amplitude
                // is round(153.0) = 153, and the duration is 12 + 20 = 32ms.
                int amplitude = vibrator.hasAmplitudeControl()
                        ? Math.round(255f * intensity / 100f) : VibrationEffect.DEFAULT_AMPLITUDE;
                vibrator.vibrate(VibrationEffect.createOneShot(12 + intensity / 3, amplitude),
                        attributes.build());
            } catch (RuntimeException failed) {
                // Last resort; the flags make it play even when the view or the system has touch
                // haptics turned off.
                anchor.performHapticFeedback(
                        HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE,
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                                | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }
    }

    /**
     * Throws when the vendor segment class or either hidden constructor is missing; the caller
     * treats that as a cue to fall back.
     */
    private VibrationEffect colorOsPulse(int intensity) throws ReflectiveOperationException {
        // Builds a single vendor prebaked segment through hidden constructors,
        // with its amplitude scaled by the chosen intensity; -1 means no repeat.
        Class<?> segmentClass = Class.forName("android.os.vibrator.OplusPrebakedSegment");
        Object segment = segmentClass.getDeclaredConstructor(
                        int.class, int.class, long.class, int.class, boolean.class, int.class)
                .newInstance(1, 2, 45L, intensity * 24, true, 18);
        Class<?> composed = Class.forName("android.os.VibrationEffect$Composed");
        Constructor<?> constructor = composed.getDeclaredConstructor(List.class, int.class);
        return (VibrationEffect) constructor.newInstance(
                List.of(segment), -1);
    }

    /**
     * Reads the style, then hooks icon drawing, bar layout and dark-intensity changes, so the
     * overlay is kept in step with the stock bar.
     */
    private void installAppearance(
            ClassLoader loader, Class<?> navigationBarView, Method currentView)
            throws ReflectiveOperationException {
        Class<?> keyDrawable = Class.forName(
                "com.android.systemui.navigationbar.views.buttons.KeyButtonDrawable",
                false, loader);
        Method darkIntensity = keyDrawable.getDeclaredMethod("getDarkIntensity");
        darkIntensity.setAccessible(true);
        currentView.setAccessible(true);
        Method layout = navigationBarView.getDeclaredMethod("onLayout", boolean.class,
                int.class, int.class, int.class, int.class);
        Method darkChanged = keyDrawable.getDeclaredMethod("setDarkIntensity", float.class);
        Method draw = keyDrawable.getDeclaredMethod("draw", Canvas.class);
        var preferences = getRemotePreferences(MarkStyle.GROUP);
        var main = new Handler(Looper.getMainLooper());
        // Any preference change rereads the whole style. The work is posted to the main looper, so
        // style swaps and redraws happen on the UI thread.
        styleListener = (shared, key) -> main.post(() -> {
            style = MarkStyle.read(shared);
            redrawMarks();
        });
        preferences.registerOnSharedPreferenceChangeListener(styleListener);
        style = MarkStyle.read(preferences);
        // Suppresses the stock draw only when the drawable is still the current image of a
        // registered button in custom mode; any other drawable draws normally.
        hook(draw).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
            var drawable = (Drawable) chain.getThisObject();
            if (drawable.getCallback() instanceof ImageView button
                    && replacedButtons.contains(button)
                    && button.getDrawable() == drawable && isCustomMode(button)) return null;
            return chain.proceed();
        });
        // Values are weak because each layer holds its bar strongly; a strong value would keep the
        // WeakHashMap key alive forever.
        Map<View, WeakReference<MarkLayer>> markLayers = new WeakHashMap<>();
        // Runs after stock layout so the overlay bounds and button lookups see the final sizes.
        // Leaving custom mode, or an unclassifiable shape, calls update(null), which restores the
        // background and the stock icons.
        hook(layout).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
            Object result = chain.proceed();
            View bar = (View) chain.getThisObject();
            var reference = markLayers.get(bar);
            var layer = reference == null ? null : reference.get();
            View group = (View) currentView.invoke(bar);
            if (group == null || !isCustomMode(bar) || Edge.of(bar) == null) {
                if (layer != null) layer.update(null);
                return result;
            }
            if (layer == null) {
                layer = new MarkLayer(bar, keyDrawable, darkIntensity);
                bar.getOverlay().add(layer);
                markLayers.put(bar, new WeakReference<>(layer));
                layers.add(layer);
            }
            layer.update(group);
            return result;
        });
        // Marks read the key drawable's dark intensity at draw time, so each change triggers a
        // redraw after the stock update.
        hook(darkChanged).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
            Object result = chain.proceed();
            redrawMarks();
            return result;
        });
        log(Log.INFO, TAG, "Appearance controls connected");
    }

    /**
     * Called after style changes, mark movement and dark-intensity changes; each live overlay
     * redraws on its next frame.
     */
    private void redrawMarks() {
        for (var layer : layers) layer.invalidateSelf();
    }

    /**
     * Keeps the back-button drawable unrotated while custom mode is active.
     */
    private void keepBackMarkHorizontal(
            ClassLoader loader, Class<?> navigationBarView) throws ReflectiveOperationException {
        var keyClass = Class.forName("com.android.systemui.navigationbar.views.buttons.KeyButtonDrawable",
                false, loader);
        Method setRotation = keyClass.getDeclaredMethod("setRotation", float.class);
        Method orient = navigationBarView.getDeclaredMethod("orientBackButton", keyClass);
        // Forces rotation 0 only for drawables registered from a bar in custom mode; all other
        // rotations pass through.
        hook(setRotation).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
            var reference = backMarks.get(chain.getThisObject());
            View bar = reference == null ? null : reference.get();
            if (bar != null && isCustomMode(bar)) return chain.proceed(new Object[] {0f});
            return chain.proceed();
        });
        // Registers before proceeding, so rotation calls made inside the stock orientBackButton
        // already see the mapping. Outside custom mode, the entry is dropped.
        hook(orient).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
            View bar = (View) chain.getThisObject();
            Object drawable = chain.getArg(0);
            if (drawable != null) {
                if (isCustomMode(bar))
                    backMarks.put(drawable, new WeakReference<>(bar));
                else backMarks.remove(drawable);
            }
            return chain.proceed();
        });
    }

    /**
     * In custom mode, shrinks the navigation bar window and its inset to a thin
     * band on the bar's edge and keeps the bar from being slippery.
     */
    private void configureNavigationWindow(
            ClassLoader loader, Class<?> navigationBarView) throws ReflectiveOperationException {
        var navigationBar = Class.forName("com.android.systemui.navigationbar.views.NavigationBar",
                false, loader);
        // The Home hold pulse is installed here; a missing method only logs a warning.
        installNativeHomeHoldHaptics(navigationBar);
        Method getView = navigationBar.getDeclaredMethod("getView");
        Method layoutParams = navigationBar.getDeclaredMethod(
                "getBarLayoutParamsForRotation", int.class, WindowMetrics.class);
        Method setSlippery = navigationBarView.getDeclaredMethod("setSlippery", boolean.class);
        Class<?> frameProviderClass = Class.forName(
                "android.view.InsetsFrameProvider", false, loader);
        var providedField = WindowManager.LayoutParams.class.getField("providedInsets");
        Method providerType = frameProviderClass.getMethod("getType");
        Method providerSize = frameProviderClass.getMethod("setInsetsSize", Insets.class);
        Method providerFlags = frameProviderClass.getMethod("setFlags", int.class, int.class);
        // The scrim-suppression flag value is read from the framework class at runtime.
        int suppressScrim = Class.forName("android.view.InsetsSource", false, loader)
                .getField("FLAG_SUPPRESS_SCRIM").getInt(null);
        getView.setAccessible(true);
        // Adjusts the params the stock code computed for a rotation. Outside custom mode, or with
        // no provided insets, they pass through unchanged.
        hook(layoutParams).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
            var params = (WindowManager.LayoutParams) chain.proceed();
            View view = (View) getView.invoke(chain.getThisObject());
            if (params == null || view == null || !isCustomMode(view)) return params;
            Object[] insets = (Object[]) providedField.get(params);
            if (insets == null) return params;
            // The band is 26dp, for example round(26 x 2.75) = 72px.
            int inset = Math.round(NAVIGATION_THICKNESS_DP
                    * view.getResources().getDisplayMetrics().density);
            // Only the first navigation-bar inset provider is resized, because of the break below.
            for (Object provider : insets) {
                if ((int) providerType.invoke(provider) != WindowInsets.Type.navigationBars()) {
                    continue;
                }
                // Limit the navigation bar inset to the thin band on its edge.
                Edge stockEdge = Edge.stockSide(params.gravity,
                        view.getLayoutDirection());
                Insets size = switch (stockEdge) {
                    case LEFT -> Insets.of(inset, 0, 0, 0);
                    case RIGHT -> Insets.of(0, 0, inset, 0);
                    case BOTTOM -> Insets.of(0, 0, 0, inset);
                };
                providerSize.invoke(provider, size);
                providerFlags.invoke(provider, suppressScrim, suppressScrim);
                // A bottom bar is centred at the bottom. Side bars keep their stock gravity, which
                // Edge.of later uses to find their side.
                if (!stockEdge.side) params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.width = stockEdge.side ? inset : ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = stockEdge.side ? ViewGroup.LayoutParams.MATCH_PARENT : inset;
                params.flags &= ~FLAG_SLIPPERY;
                break;
            }
            return params;
        });
        // Forced to false in custom mode so later stock calls cannot bring the slippery behaviour
        // back.
        hook(setSlippery).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
            if (isCustomMode((View) chain.getThisObject())) {
                return chain.proceed(new Object[] {false});
            }
            return chain.proceed();
        });
    }

    /**
     * Pulses when native Home's long click returns anything but true, provided the click belongs
     * to a tracked Home press from the initial down that is neither a swipe press nor cancelled.
     */
    private void installNativeHomeHoldHaptics(Class<?> navigationBar) {
        try {
            var onHomeLongClick = navigationBar.getDeclaredMethod(
                    "onHomeLongClick", View.class);
            hook(onHomeLongClick).setExceptionMode(ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                var result = chain.proceed();
                View clicked = (View) chain.getArg(0);
                if (Boolean.TRUE.equals(result)) return result;
                for (var drag : drags.values()) {
                    if (drag.button == clicked && drag.homePressed
                            && !drag.swipePress && !drag.canceled) {
                        pulseIfEnabled(clicked);
                        break;
                    }
                }
                return result;
            });
        } catch (NoSuchMethodException missing) {
            log(Log.WARN, TAG, "Native Home hold feedback unavailable", missing);
        }
    }

    /**
     * Swipes need a touchscreen source, a bar attached to the default display, touch exploration
     * off, and custom mode.
     */
    private boolean supportsSwipe(View frame, MotionEvent event) {
        if (!event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)
                || frame.getDisplay() == null
                || frame.getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY) return false;
        AccessibilityManager manager =
                frame.getContext().getSystemService(AccessibilityManager.class);
        return (manager == null || !manager.isTouchExplorationEnabled())
                && isCustomMode(frame);
    }

    /**
     * Picks the key by position along the bar rather than by hit testing. With no style and length
     * 1080, half is 540 and margin is 180, so offsets below 360 give index 0, above 720 give 2,
     * and the rest give Home. backOnLeft mirrors the choice.
     */
    private View resolveButton(
            View frame, MotionEvent event, Edge edge, Method currentView)
            throws ReflectiveOperationException {
        Resources resources = frame.getResources();
        var inner = frame.findViewById(resources.getIdentifier(
                "navigation_bar_view", "id", PACKAGE));
        if (inner == null) return null;
        var group = (View) currentView.invoke(inner);
        if (group == null) return null;
        var selected = style;
        float density = resources.getDisplayMetrics().density;

        // Split the bar around its centre by half a mark step to pick
        // recents / Home / Back.
        float length = edge.side ? inner.getHeight() : inner.getWidth();
        var location = new int[2];
        inner.getLocationOnScreen(location);
        float offset = edge.side ? event.getRawY() - location[1]
                : event.getRawX() - location[0];
        float half = length / 2f;
        float margin = selected == null ? length / 6f : selected.step(length, density) / 2f;
        int index = offset < half - margin ? 0 : offset > half + margin ? 2 : 1;
        if (selected != null && selected.backOnLeft()) index = 2 - index;
        View target = group.findViewById(resources.getIdentifier(
                BUTTON_IDS[index], "id", PACKAGE));
        // A missing or hidden key returns null, which sends the touch to stock handling.
        return target == null || !target.isShown() ? null : target;
    }

    /**
     * Custom mode means the view is not on a secondary display and the framework navigation mode
     * is 0, its three-button mode. A missing resource counts as not custom.
     */
    private boolean isCustomMode(View view) {
        Display display = view.getDisplay();
        if (display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY) {
            return false;
        }
        Resources resources = view.getResources();
        int id = resources.getIdentifier(
                "config_navBarInteractionMode", "integer", "android");
        return id != 0
                && resources.getInteger(id) == 0;
    }

    /**
     * The frame argument is the key of the drags map. This ends tracking and returns the
     * mark to its starting translation.
     */
    private void restore(View frame, Drag drag) {
        drags.remove(frame);
        drag.moveMark(0f);
        redrawMarks();
    }

    /**
     * homePressed is cleared before dispatch, so repeated calls send at most one end event.
     * swipePress is cleared after dispatch, so the end lands at the same centre point as the
     * swipe-press down.
     */
    private void finishHomePress(Drag drag, MotionEvent event, int action) {
        if (!drag.homePressed) return;
        drag.homePressed = false;
        dispatchHomeTouch(drag, event, action);
        drag.swipePress = false;
    }

    private static Field findNativeLongClickState(Class<?> button) {
        try {
            // Without this field the native long-press check is skipped.
            var state = button.getDeclaredField("mLongClicked");
            state.setAccessible(true);
            return state;
        } catch (NoSuchFieldException unavailable) {
            return null;
        }
    }

    /**
     * Sends a history-free copy of the event straight to the Home key, in the button's own
     * coordinates. For a 100px-wide button and a finger moved 20px right, x is 70. With a style
     * loaded, the key's haptics are muted during the call and always restored. Returns whether the
     * key consumed the event.
     */
    private boolean dispatchHomeTouch(Drag drag, MotionEvent event, int action) {
        View button = drag.button;
        MotionEvent touch = MotionEvent.obtainNoHistory(event);
        boolean haptic = button.isHapticFeedbackEnabled();
        try {
            if (style != null) button.setHapticFeedbackEnabled(false);

            // During a swipe press the touch stays at the button's centre;
            // otherwise it follows the finger's offset from the down point.
            float x = button.getWidth() / 2f
                    + (drag.swipePress ? 0 : event.getRawX() - drag.x);
            float y = button.getHeight() / 2f
                    + (drag.swipePress ? 0 : event.getRawY() - drag.y);
            touch.setLocation(x, y);
            touch.setAction(action);
            return button.dispatchTouchEvent(touch);
        } finally {
            button.setHapticFeedbackEnabled(haptic);
            touch.recycle();
        }
    }

    /**
     * Replays a full click at the button centre through the original onTouchEvent. Both phases
     * reuse one copy of the lifting event, so they carry its times.
     */
    private void dispatchNativeTap(Invoker<?, Method> onTouchEvent, View button, MotionEvent event)
            throws ReflectiveOperationException {
        float centerX = button.getWidth() / 2f;
        float centerY = button.getHeight() / 2f;
        MotionEvent touch = MotionEvent.obtain(event);
        boolean haptic = button.isHapticFeedbackEnabled();
        try {
            if (style != null) button.setHapticFeedbackEnabled(false);
            touch.setLocation(centerX, centerY);
            touch.setAction(MotionEvent.ACTION_DOWN);
            onTouchEvent.invoke(button, touch);
            touch.setAction(MotionEvent.ACTION_UP);
            onTouchEvent.invoke(button, touch);
        } finally {
            button.setHapticFeedbackEnabled(haptic);
            touch.recycle();
        }
    }

    /**
     * Overlay on the navigation bar that draws the selected marks in place of
     * the stock button icons and clears the bar background while shown.
     */
    private final class MarkLayer extends Drawable {
        private final View bar;
        private final Class<?> keyDrawable;
        private final Method darkIntensity;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Slot i holds the button for the same BUTTON_IDS index, or null when none was found.
         */
        private final ImageView[] buttons = new ImageView[BUTTON_IDS.length];
        /**
         * Reused on every draw to avoid allocating location arrays.
         */
        private final int[] origin = new int[2];
        private final int[] location = new int[2];
        /**
         * True while the bar's background is cleared; stockBackground holds the background to put
         * back.
         */
        private boolean transparent;
        private Drawable stockBackground;

        MarkLayer(View bar, Class<?> keyDrawable, Method darkIntensity) {
            this.bar = bar;
            this.keyDrawable = keyDrawable;
            this.darkIntensity = darkIntensity;
        }

        /**
         * A non-null group clears the background, recapturing it whenever stock code has set one
         * again. A null group puts it back only if nothing else set one meanwhile. Buttons that
         * leave a slot are unregistered and invalidated so their stock icon returns; newcomers are
         * registered and invalidated so the draw hook hides theirs.
         */
        void update(View group) {
            if (group != null && (!transparent || bar.getBackground() != null)) {
                stockBackground = bar.getBackground();
                bar.setBackground(null);
                transparent = true;
            } else if (group == null && transparent) {
                if (bar.getBackground() == null) bar.setBackground(stockBackground);
                stockBackground = null;
                transparent = false;
            }
            for (int i = 0; i < buttons.length; i++) {
                View view = group == null ? null : group.findViewById(bar.getResources()
                        .getIdentifier(BUTTON_IDS[i], "id", PACKAGE));
                ImageView found = view instanceof ImageView image ? image : null;
                if (buttons[i] == found) continue;
                if (buttons[i] != null) {
                    replacedButtons.remove(buttons[i]);
                    buttons[i].invalidate();
                }
                buttons[i] = found;
                if (found != null) {
                    // Its stock icon stays hidden while the mark is drawn.
                    replacedButtons.add(found);
                    found.invalidate();
                }
            }
            setBounds(0, 0, bar.getWidth(), bar.getHeight());
            invalidateSelf();
        }

        /**
         * Along the bar, marks sit at fixed steps from its centre rather than at the buttons' own
         * positions. With length 1080 and step 200, marks land at 340, 540 and 740. Across the
         * bar, they follow the button, including its translation, so a grabbed mark moves inward.
         */
        @Override
        public void draw(Canvas canvas) {
            MarkStyle current = style;
            Edge edge = Edge.of(bar);
            if (current == null || edge == null || !isCustomMode(bar)) return;

            float density = bar.getResources().getDisplayMetrics().density;
            float length = edge.side ? bar.getHeight() : bar.getWidth();
            float center = length / 2f;
            float step = current.step(length, density);
            bar.getLocationOnScreen(origin);
            for (int i = 0; i < buttons.length; i++) {
                ImageView imageView = buttons[i];
                if (imageView == null || !imageView.isShown()) continue;
                imageView.getLocationOnScreen(location);
                float offset = center + (current.backOnLeft() ? 1 - i : i - 1) * step;
                float x = edge.side ? bar.getWidth() / 2f + imageView.getTranslationX() : offset;
                float y = edge.side ? offset
                        : location[1] - origin[1] + imageView.getHeight() / 2f;
                // Uses the key drawable's dark intensity when the button shows one, and 0
                // otherwise.
                float darkness = 0;
                Drawable drawable = imageView.getDrawable();
                if (keyDrawable.isInstance(drawable)) {
                    try {
                        darkness = (float) darkIntensity.invoke(drawable);
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
                current.draw(canvas, paint, x, y, density, darkness, edge.side);
            }
        }

        /**
         * Alpha and color filters are ignored; colours come only from the style and the dark
         * intensity.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
