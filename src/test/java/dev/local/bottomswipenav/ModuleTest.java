package dev.local.bottomswipenav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.InsetsSource;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.systemui.navigationbar.views.NavigationBar;
import com.android.systemui.navigationbar.views.buttons.KeyButtonDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    /** Density 3: 18 dp is 54 px, 12 dp is 36 px; the 1233 px bar is 78 px tall. */
    private static final float Y = 39;
    private static final float RECENTS = 364;
    private static final float HOME = 616;
    private static final float BACK = 868;

    private final Context application = RuntimeEnvironment.getApplication();
    private final SharedPreferences marks = ((NavigationApp) application).marks();
    private final int[] mode = {0};
    private final Resources resources = AppTest.navigationMode(application.getResources(), mode);
    private final NavigationBar bar;
    private final View frame;
    /**
     * Time of the last ACTION_DOWN, reused as the down time of every later event so moves and
     * lifts belong to the same gesture.
     */
    private long down;

    public ModuleTest() throws Exception {
        // The wrapper hands the bar Resources backed by mode, so later changes to mode[0] reach
        // it.
        bar = Start.module(new ContextWrapper(application) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        // Events are dispatched at the window's root, so the whole view tree sees them from the
        // top.
        frame = bar.getView().getRootView();
    }

    private boolean touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) down = now;
        MotionEvent event = MotionEvent.obtain(down, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return frame.dispatchTouchEvent(event);
    }

    /** A finger put down at x, moved up by each distance in turn, then lifted. */
    private void swipe(float x, float... rises) {
        touch(MotionEvent.ACTION_DOWN, x, Y);
        float rise = 0;
        // Each move's height is kept in rise so the lift happens at the last height reached; with
        // no rises the gesture is a tap at Y.
        for (float next : rises) touch(MotionEvent.ACTION_MOVE, x, Y - (rise = next));
        touch(MotionEvent.ACTION_UP, x, Y - rise);
        // Drains posted work so a key sent on release is recorded before the test checks.
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Children 0, 1 and 2 of the current button group, which the tests treat as recents, home and
     * back.
     */
    private View button(int index) {
        return ((ViewGroup) bar.getView().getCurrentView()).getChildAt(index);
    }

    private Vibrator vibrator() {
        return application.getSystemService(VibratorManager.class).getDefaultVibrator();
    }

    private WindowManager.LayoutParams window() {
        return (WindowManager.LayoutParams) frame.getLayoutParams();
    }

    /**
     * Mode 2 is gesture navigation; the relayout and idle let the bar re-read the mode before the
     * next check.
     */
    private void gestures() {
        mode[0] = 2;
        bar.getView().requestLayout();
        idle(0);
    }

    @Test
    public void loadsInSystemUiOnlyAndInstallsHooks() {
        // The SystemUI load logs exactly three messages, and a second module readied for another
        // package adds none.
        var logs = ShadowLog.getLogsForTag("OnePlusBottomSwipe").stream().map(l -> l.msg).toList();
        assertEquals(List.of("Module loaded in com.android.systemui",
                "Appearance controls connected", "Bottom swipe targets ready"), logs);
        var other = new BottomSwipeModule();
        other.onPackageReady(new io.github.libxposed.api.XposedModule.PackageReadyParam() {
            @Override
            public String getPackageName() {
                return "com.android.settings";
            }

            @Override
            public ClassLoader getClassLoader() {
                return getClass().getClassLoader();
            }
        });
        assertEquals(3, ShadowLog.getLogsForTag("OnePlusBottomSwipe").size());
    }

    @Test
    public void swipeOrTapTriggersKeyAndOtherMotionsDoNot() {
        touch(MotionEvent.ACTION_DOWN, BACK, Y);
        touch(MotionEvent.ACTION_MOVE, BACK, Y - 30);
        // While dragging, the back button follows the finger at 0.35 of the rise (30 px up gives
        // -10.5) and returns to 0 on release.
        assertEquals(-10.5f, button(2).getTranslationY(), 0.01f);
        touch(MotionEvent.ACTION_MOVE, BACK, Y - 60);
        touch(MotionEvent.ACTION_UP, BACK, Y - 60);
        assertEquals(0f, button(2).getTranslationY(), 0f);
        swipe(RECENTS, 30, 60);
        // A plain tap on a mark also sends its key.
        swipe(BACK);
        assertEquals(List.of("back", "recent_apps", "back"), bar.keys);

        // Of the gestures that follow, only this upward swipe counts; sideways travel, a second
        // pointer and a cancel each send nothing.
        swipe(BACK, 10, 60);
        touch(MotionEvent.ACTION_DOWN, BACK, Y);
        touch(MotionEvent.ACTION_MOVE, BACK + 120, Y - 60);
        touch(MotionEvent.ACTION_UP, BACK + 120, Y - 60);
        touch(MotionEvent.ACTION_DOWN, RECENTS, Y);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                RECENTS, Y);
        touch(MotionEvent.ACTION_MOVE, RECENTS, Y - 60);
        touch(MotionEvent.ACTION_UP, RECENTS, Y - 60);
        touch(MotionEvent.ACTION_DOWN, RECENTS, Y);
        touch(MotionEvent.ACTION_MOVE, RECENTS, Y - 60);
        touch(MotionEvent.ACTION_CANCEL, RECENTS, Y - 60);
        idle(0);
        assertEquals(List.of("back", "recent_apps", "back", "back"), bar.keys);
    }

    @Test
    public void homePressIsForwardedSoItsLongPressRunsWithAHoldPulse() {
        // The press is forwarded, so the stock button shows pressed. After the long-press timeout,
        // onHomeLongClick records its key and a vibration plays.
        touch(MotionEvent.ACTION_DOWN, HOME, Y);
        assertTrue(button(1).isPressed());
        idle(ViewConfiguration.getLongPressTimeout());
        assertEquals(List.of("home long press"), bar.keys);
        assertTrue(shadowOf(vibrator()).isVibrating());
        // Lifting after the long press sends no home key; a fresh tap does.
        touch(MotionEvent.ACTION_UP, HOME, Y);
        swipe(HOME);
        assertEquals(List.of("home long press", "home"), bar.keys);
    }

    @Test
    public void pulsePlaysOnceAtThresholdWhenHapticsAreOn() {
        touch(MotionEvent.ACTION_DOWN, BACK, Y);
        // Nothing plays at 50 px. Crossing to 55 px plays one pulse of 30 ms (12 + 55 / 3 in
        // integer maths). Once it ends, rising on to 70 px plays no second pulse.
        touch(MotionEvent.ACTION_MOVE, BACK, Y - 50);
        assertFalse(shadowOf(vibrator()).isVibrating());
        touch(MotionEvent.ACTION_MOVE, BACK, Y - 55);
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertEquals(12 + 55 / 3, shadowOf(vibrator()).getMilliseconds());
        idle(100);
        touch(MotionEvent.ACTION_MOVE, BACK, Y - 70);
        assertFalse(shadowOf(vibrator()).isVibrating());
        touch(MotionEvent.ACTION_UP, BACK, Y - 70);

        // With haptics switched off in the app, a full swipe plays nothing.
        marks.edit().putBoolean("haptics", false).commit();
        idle(0);
        swipe(BACK, 60);
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void barWindowShrinksToThinBandThatStaysNotSlippery() {
        // In custom mode the window is a 78 px band at the bottom centre, and its navigation inset
        // suppresses the scrim. The tappable inset stays at 144 px (48 dp). FLAG_SLIPPERY is
        // removed, and setSlippery cannot bring it back.
        var params = window();
        assertEquals(78, params.height);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_SLIPPERY);
        assertEquals(Insets.of(0, 0, 0, 78), params.providedInsets[0].getInsetsSize());
        assertTrue(params.providedInsets[0].hasFlags(InsetsSource.FLAG_SUPPRESS_SCRIM));
        assertEquals(Insets.of(0, 0, 0, 144), params.providedInsets[1].getInsetsSize());
        bar.getView().setSlippery(true);
        assertEquals(0, window().flags & WindowManager.LayoutParams.FLAG_SLIPPERY);

        // In gesture mode setSlippery works again, and the params return to the stock 144 px
        // height.
        gestures();
        bar.getView().setSlippery(true);
        assertTrue((window().flags & WindowManager.LayoutParams.FLAG_SLIPPERY) != 0);
        assertEquals(144, bar.getBarLayoutParamsForRotation(Surface.ROTATION_0, null).height);
    }

    @Test
    public void bandSitsOnEachEdge() {
        // When the display is turned, the 78 px thickness becomes a width on the right or left
        // edge, with the inset on that side.
        var right = bar.getBarLayoutParamsForRotation(Surface.ROTATION_90, null);
        assertEquals(78, right.width);
        assertEquals(Gravity.RIGHT, right.gravity);
        assertEquals(Insets.of(0, 0, 78, 0), right.providedInsets[0].getInsetsSize());
        var left = bar.getBarLayoutParamsForRotation(Surface.ROTATION_270, null);
        assertEquals(Insets.of(78, 0, 0, 0), left.providedInsets[0].getInsetsSize());
    }

    @Test
    public void backMarkStaysHorizontalInCustomMode() {
        // With the keyboard shown, the back drawable stays at rotation 0 in custom mode and turns
        // to -90 in gesture mode.
        var back = (KeyButtonDrawable) ((ImageView) button(2)).getDrawable();
        bar.getView().setImeVisible(true);
        assertEquals(0f, back.getRotation(), 0f);
        gestures();
        bar.getView().setImeVisible(true);
        assertEquals(-90f, back.getRotation(), 0f);
    }

    /**
     * Colour of the bar view's pixel at x on the middle row, drawn over a transparent backdrop.
     */
    private int pixel(float x) {
        return Start.screenshot(bar.getView(), 0).getPixel((int) x, (int) Y);
    }

    /**
     * Whether the button's icon paints anything at the centre of a 411 by 78 bitmap.
     */
    private boolean iconDraws(int index) {
        var icon = ((ImageView) button(index)).getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(411, 78, Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(bitmap));
        return bitmap.getPixel(205, 39) != 0;
    }

    @Test
    public void marksReplaceIconsAndBackgroundOnlyInCustomMode() {
        // Custom mode shows no background and no home icon. Each mark paints white at alpha 0x8C,
        // and x 490, between recents and home, stays transparent.
        assertNull(bar.getView().getBackground());
        assertFalse(iconDraws(1));
        for (float x : new float[] {RECENTS, HOME, BACK}) assertEquals(0x8CFFFFFF, pixel(x));
        assertEquals(0, pixel(490));
        for (int i = 0; i < 3; i++) {
            ((KeyButtonDrawable) ((ImageView) button(i)).getDrawable()).setDarkIntensity(1f);
        }
        assertEquals(0x8C000000, pixel(HOME));

        gestures();
        // In gesture mode the dark background and the icons come back.
        assertEquals(0xFF202124, pixel(490));
        assertTrue(iconDraws(1));
    }

    @Test
    public void styleSavedInAppRedrawsMarks() {
        // A colour and opacity saved in the app redraw the marks once the looper runs, here as
        // opaque red.
        marks.edit().putString("color", "#FF0000").putInt("opacity", 100).commit();
        idle(0);
        assertEquals(0xFFFF0000, pixel(HOME));
    }

    @Test
    public void edgeFollowsBarShapeAndWindowGravity() throws Exception {
        // Edge is nested and private in the module, so its static of is reached by reflection.
        Method of = Class.forName(BottomSwipeModule.class.getName() + "$Edge")
                .getDeclaredMethod("of", View.class);
        of.setAccessible(true);
        FrameLayout view = new FrameLayout(application);
        var params = new WindowManager.LayoutParams();
        view.setLayoutParams(params);
        // An unlaid 0 by 0 view gives no edge, a wide short one gives BOTTOM, and a square gives
        // none. A tall narrow view takes RIGHT or LEFT from its gravity, and BOTTOM gravity gives
        // none.
        assertNull(of.invoke(null, view));
        view.layout(0, 0, 1080, 63);
        assertEquals("BOTTOM", String.valueOf(of.invoke(null, view)));
        view.layout(0, 0, 100, 100);
        assertNull(of.invoke(null, view));
        view.layout(0, 0, 63, 1080);
        params.gravity = Gravity.RIGHT;
        assertEquals("RIGHT", String.valueOf(of.invoke(null, view)));
        params.gravity = Gravity.LEFT;
        assertEquals("LEFT", String.valueOf(of.invoke(null, view)));
        params.gravity = Gravity.BOTTOM;
        assertNull(of.invoke(null, view));
    }

    @Test
    public void inwardThresholdsAndCrossRule() {
        // A 51 px rise falls short. A 75 px rise and a two-step rise ending at exactly 54 px (18
        // dp) each send back. A 50 px sideways drift against a 60 px rise is refused.
        swipe(BACK, 51);
        swipe(BACK, 75);
        swipe(BACK, 20, 54);
        touch(MotionEvent.ACTION_DOWN, BACK, Y);
        touch(MotionEvent.ACTION_MOVE, BACK + 50, Y - 60);
        touch(MotionEvent.ACTION_UP, BACK + 50, Y - 60);
        assertEquals(List.of("back", "back"), bar.keys);
        bar.keys.clear();
        // After passing the threshold, dropping back to 39 px and rising again still sends home.
        // Dropping to 33 px, below 36 px (12 dp), cancels the swipe.
        swipe(HOME, 60, 39, 60);
        swipe(HOME, 60, 33, 60);
        assertEquals(List.of("home"), bar.keys);
    }

    @Test
    public void barThirdsPickKeysAndBackOnLeftMirrorsThem() {
        // Taps at 489, 491, 742 and 744 fall either side of split points near 490 and 743, between
        // the marks, giving recents, home, home, back. With backOnLeft the outer keys swap, so 489
        // gives back and 744 gives recents.
        for (float x : new float[] {489, 491, 742, 744}) swipe(x);
        marks.edit().putBoolean("backOnLeft", true).commit();
        idle(0);
        swipe(489);
        swipe(744);
        assertEquals(List.of("recent_apps", "home", "home", "back", "back", "recent_apps"),
                bar.keys);
    }
}
