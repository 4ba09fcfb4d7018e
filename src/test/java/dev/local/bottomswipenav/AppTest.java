/*
 * Drives the settings screen under Robolectric and checks where the results land. Each test starts
 * the activity through Start.app, finds controls by their visible text or content description,
 * acts on them, and checks the app's own preferences (marks) and the service's remote copy
 * (remote). Posted work runs only when the main looper is advanced, so idle is called before
 * reading anything that depends on it. Service connection is toggled with
 * XposedServiceHelper.connect. The navigation mode is faked by swapping in the Resources that
 * navigationMode builds, which ModuleTest also reuses.
 */
package dev.local.bottomswipenav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own freshly launched
     * activity.
     */
    private final MarksActivity activity = Start.app();
    private final SharedPreferences marks = ((NavigationApp) activity.getApplication()).marks();
    /**
     * The remote side XposedService exposes under the name marks; tests write to it before
     * connecting to stand for values the module already holds.
     */
    private final SharedPreferences remote = XposedService.remotePreferences("marks");

    /**
     * findViewsWithText matches by case-insensitive substring, so the list is narrowed to exact
     * matches and the first survivor is returned. A missing view fails with
     * IndexOutOfBoundsException, and in text mode every found view is cast to TextView.
     */
    private <T extends View> T find(String text, int mode) {
        var found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, mode);
        found.removeIf(view -> !text.contentEquals(mode == View.FIND_VIEWS_WITH_TEXT
                ? ((TextView) view).getText() : view.getContentDescription()));
        // The unchecked cast lets callers assign straight to EditText, SeekBar and the like; a
        // wrong type only fails with ClassCastException where the caller stores it.
        @SuppressWarnings("unchecked") T view = (T) found.get(0);
        return view;
    }

    private <T extends View> T described(String description) {
        return find(description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    }

    private <T extends View> T labelled(String text) {
        return find(text, View.FIND_VIEWS_WITH_TEXT);
    }

    /**
     * Moves the main looper's clock forward and runs what was posted up to then; idle(0) only
     * drains tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets pending status updates up to 400 ms run, then gathers views containing any of the three
     * status openings and returns the first one's full text; it fails if none is showing.
     */
    private String statusText() {
        idle(400);
        var found = new ArrayList<View>();
        for (String text : new String[] {"Settings save here", "Gestures is active", "Swipe from"}) {
            activity.getWindow().getDecorView().findViewsWithText(found, text,
                    View.FIND_VIEWS_WITH_TEXT);
        }
        return ((TextView) found.get(0)).getText().toString();
    }

    /** Resources that report the gesture navigation mode while mode[0] is non-zero. */
    static Resources navigationMode(Resources stock, int[] mode) {
        // Only getInteger calls with this framework id are answered from mode; every other id
        // falls through to the stock resources.
        int id = stock.getIdentifier("config_navBarInteractionMode", "integer", "android");
        // mode[0] is read on each call, so a test can change it after these Resources are
        // installed and the next read sees the change.
        return new Resources(stock.getAssets(), stock.getDisplayMetrics(), stock.getConfiguration()) {
            @Override
            public int getInteger(int resource) {
                return resource == id ? mode[0] : super.getInteger(resource);
            }
        };
    }

    /**
     * The path the colour tests use for every input: fill the hex field, then press Apply.
     */
    private void type(String text) {
        EditText field = described("Custom mark colour in hex");
        field.setText(text);
        ((View) labelled("Apply")).performClick();
    }

    @Test
    public void screenOpensWithBadgesPreviewStatusAndCards() {
        assertNotNull(labelled("OnePlus 16"));
        assertNotNull(((ImageView) described("OnePlus logo")).getDrawable());
        assertNotNull(((ImageView) described("ColorOS 17 logo")).getDrawable());
        assertNotNull(described("Preview of the three navigation marks"));
        // No service is connected at start, so the status asks for the module to be enabled.
        assertEquals("Settings save here. Enable Bottom Swipe in LSPosed to apply them.",
                statusText());
        for (String card : new String[] {"Button order", "Appearance", "Colour", "Swipe feedback"}) {
            assertNotNull(labelled(card));
        }
    }

    @Test
    public void sliderSavesOnDragEndAndOnKeys() {
        // The drag is replayed through the listener. The label follows at once (31 shows as 3.1
        // dp), but nothing is saved until onStopTrackingTouch.
        SeekBar thickness = described("Thickness");
        var listener = shadowOf(thickness).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(thickness);
        thickness.setProgress(31);
        listener.onProgressChanged(thickness, 31, true);
        assertNotNull(labelled("3.1 dp"));
        assertFalse(marks.contains("thickness"));
        listener.onStopTrackingTouch(thickness);
        assertEquals(31, marks.getInt("thickness", 0));

        // A D-pad key changes progress without a drag, and the new value is expected to be saved
        // straight away.
        SeekBar length = described("Mark length");
        length.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(length.getProgress() > 63);
        assertEquals(length.getProgress(), marks.getInt("length", 0));
    }

    @Test
    public void switchesSaveAndToggleIntensity() {
        ((Switch) labelled("Back on the left")).performClick();
        assertTrue(marks.getBoolean("backOnLeft", false));
        ((Switch) labelled("Haptic feedback")).performClick();
        assertFalse(marks.getBoolean("haptics", true));
        assertFalse(((View) described("Vibration intensity")).isEnabled());
    }

    @Test
    public void customColourAppliesFromButtonDoneAndEnter() {
        // The three-digit form is expanded and upper-cased, so #abc becomes #AABBCC, and the field
        // is rewritten to the saved form.
        type("#abc");
        assertEquals("#AABBCC", marks.getString("color", ""));
        EditText field = described("Custom mark colour in hex");
        assertEquals("#AABBCC", field.getText().toString());
        field.setText("#123456");
        // Done and Enter each apply the field the way Apply does.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("#123456", marks.getString("color", ""));
        field.setText("#654321");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("#654321", marks.getString("color", ""));
    }

    @Test
    public void applyColourAcceptsEachFormAndRejectsOthers() {
        // Spaces inside and around the value are accepted, and with a 0x prefix the alpha comes
        // first. 0x80 (128 of 255) saves opacity 50 and moves the Opacity slider.
        type(" 0x80 11 22 33 ");
        assertEquals("#112233", marks.getString("color", ""));
        assertEquals(50, marks.getInt("opacity", 0));
        assertEquals(50, ((SeekBar) described("Opacity")).getProgress());
        // With a # prefix the alpha comes last, so FF saves opacity 100.
        type("#445566FF");
        assertEquals("#445566", marks.getString("color", ""));
        assertEquals(100, marks.getInt("opacity", 0));
        // Alpha 00 is saved as opacity 15, not 0.
        type("0x00778899");
        assertEquals("#778899", marks.getString("color", ""));
        assertEquals(15, marks.getInt("opacity", 0));
        // Five digits and a non-hex character are both rejected, and the saved colour is left as
        // it was.
        type("#12345");
        EditText field = described("Custom mark colour in hex");
        assertEquals("Enter a hex colour such as #ABC or #AABBCC", field.getError().toString());
        assertEquals("#778899", marks.getString("color", ""));
        type("#ABCDEG");
        assertEquals("#778899", marks.getString("color", ""));
    }

    @Test
    public void swatchesAndSystemColourSave() {
        ((View) described("Set colour #6EDEC0")).performClick();
        assertEquals("#6EDEC0", marks.getString("color", ""));
        ((View) labelled("Use system colour")).performClick();
        assertEquals("", marks.getString("color", null));
    }

    @Test
    public void statusFollowsConnectionAndModeAndImportReloads() {
        // Written before connecting, so the import on connect shows up in the slider.
        remote.edit().putInt("length", 40).commit();
        var service = new XposedService();
        XposedServiceHelper.connect(service, true);
        assertEquals("Swipe from a mark toward the middle of the screen to navigate.",
                statusText());
        assertEquals(40, ((SeekBar) described("Mark length")).getProgress());

        int[] mode = {2};
        // Replacing mResources by reflection makes the activity's own getResources report mode 2.
        ReflectionHelpers.setField(activity, "mResources",
                navigationMode(activity.getResources(), mode));
        assertEquals("ColorOS Gestures is active. Select Buttons to use these marks.",
                statusText());
        // Disconnecting brings back the disconnected text even though gesture mode is still
        // reported.
        XposedServiceHelper.connect(service, false);
        assertEquals("Settings save here. Enable Bottom Swipe in LSPosed to apply them.",
                statusText());
    }

    @Test
    public void bindImportsRemoteOnlyKeysThenPushesEveryChangeUntilDeath() {
        // Opacity is set on both sides but gap only remotely. On connect only gap (30) is
        // imported, while the local opacity 70 wins and is pushed to the remote.
        marks.edit().putInt("opacity", 70).commit();
        remote.edit().putInt("opacity", 90).putInt("gap", 30).commit();
        var service = new XposedService();
        XposedServiceHelper.connect(service, true);
        idle(0);
        assertEquals(30, marks.getInt("gap", 0));
        assertEquals(70, marks.getInt("opacity", 0));
        assertEquals(70, remote.getInt("opacity", 0));
        ((Switch) labelled("Haptic feedback")).performClick();
        idle(0);
        assertFalse(remote.getBoolean("haptics", true));
        XposedServiceHelper.connect(service, false);
        idle(0);
        ((Switch) labelled("Back on the left")).performClick();
        idle(0);
        assertFalse(remote.contains("backOnLeft"));
    }

    @Test
    public void copyPreferencesCopiesOnlyStringsIntsAndBooleans() {
        NavigationApp app = (NavigationApp) activity.getApplication();
        // Long and float values are skipped on import, and the import revision stays 0 when the
        // remote holds only such values.
        remote.edit().putLong("since", 5L).putFloat("scale", 2f).commit();
        XposedServiceHelper.connect(new XposedService(), true);
        idle(0);
        assertFalse(marks.contains("since") || marks.contains("scale"));
        assertEquals(0, app.importRevision());
        // Outgoing writes follow the same rule: string, int and boolean keys reach the remote, and
        // the long does not.
        marks.edit().putString("color", "#010203").putInt("length", 50)
                .putBoolean("backOnLeft", true).putLong("stamp", 1L).commit();
        idle(0);
        assertEquals("#010203", remote.getString("color", ""));
        assertEquals(50, remote.getInt("length", 0));
        assertTrue(remote.getBoolean("backOnLeft", false));
        assertFalse(remote.contains("stamp"));
    }

    @Test
    public void markStyleReadClampsAndStepIsCapped() {
        // Null preferences give the defaults.
        assertEquals(MarkStyle.DEFAULT, MarkStyle.read(null));
        SharedPreferences prefs = activity.getSharedPreferences("clamp", Context.MODE_PRIVATE);
        // The expected record shows 120 brought down to 100, 1 up to 24, 99 down to 60, 0 up to 4
        // and 5 up to 15. The colour "red" is kept as given, and the unset booleans take their
        // defaults.
        prefs.edit().putInt("opacity", 120).putInt("length", 1).putInt("thickness", 99)
                .putInt("gap", 0).putInt("intensity", 5).putString("color", "red").commit();
        MarkStyle style = MarkStyle.read(prefs);
        assertEquals(new MarkStyle(100, 24, 60, 4, "red", true, 15, false), style);
        // step gives 252 for 1080 and 190.5 for 600, both with 3.
        assertEquals(252f, MarkStyle.DEFAULT.step(1080, 3), 0.01f);
        assertEquals(190.5f, MarkStyle.DEFAULT.step(600, 3), 0.01f);
    }
}
