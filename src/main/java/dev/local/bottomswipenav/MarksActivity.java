/*
 * Builds a settings screen whose controls write each mark setting into the SharedPreferences
 * returned by the application, and a preview that redraws from the controls' current values. load
 * fills every control from MarkStyle.read while the loading flag, together with the sliders' user
 * check, keeps those programmatic changes from being written back. While the activity is started,
 * a runnable polls every 400 ms. It reloads the controls when the application's import revision
 * changes and updates the status line to match the hook connection and the system navigation mode.
 */
package dev.local.bottomswipenav;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

/**
 * Settings screen for the navigation marks, with a live preview.
 */
public final class MarksActivity extends Activity {

    /**
     * loading is true only inside load and blocks the switch listeners from saving; importRevision
     * is the last application revision the controls were loaded from.
     */
    private SharedPreferences prefs; private NavigationApp app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Preview preview; private TextView status; private EditText color;
    private SeekBar opacity, length, thickness, gap, intensity; private Switch haptics, backOnLeft;
    private boolean loading; private LinearLayout page; private int importRevision;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); app = (NavigationApp) getApplication(); prefs = app.marks();
        // Recorded before the first load so that connect reloads only after a later import bumps
        // the revision.
        importRevision = app.importRevision();
        ScrollView scroller = new ScrollView(this); scroller.setFillViewport(true);
        scroller.setBackgroundColor(0xFF0C111B);
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(12), dp(20), dp(22)); scroller.addView(page);
        // Pads the scroller by the system bars and the keyboard, so the bottom cards and the
        // colour field can scroll clear of the soft keyboard.
        scroller.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        TextView title = label("Bottom Swipe", 34);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        page.addView(title);
        LinearLayout badges = new LinearLayout(this); badges.setGravity(Gravity.CENTER_VERTICAL);
        badges.setPadding(0, dp(8), 0, dp(2));
        LinearLayout phone = new LinearLayout(this); phone.setGravity(Gravity.CENTER_VERTICAL);
        phone.setPadding(dp(8), 0, dp(10), 0); phone.setBackground(badgeBackground(0xFF22354C));
        ImageView oneplus = brand("oneplus_mark", "OnePlus logo");
        phone.addView(oneplus, dp(17), dp(17));
        TextView model = label("OnePlus 16", 12); model.setPadding(dp(6), 0, 0, 0); phone.addView(model);
        badges.addView(phone, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(28)));
        ImageView colorOS = brand("coloros_mark", "ColorOS 17 logo");
        colorOS.setPadding(dp(8), dp(6), dp(8), dp(6)); colorOS.setBackground(badgeBackground(0xFFD7E8FF));
        LinearLayout.LayoutParams osParams = new LinearLayout.LayoutParams(dp(108), dp(28));
        osParams.leftMargin = dp(8); badges.addView(colorOS, osParams);
        page.addView(badges);
        preview = new Preview();
        LinearLayout.LayoutParams previewParams;
        // The preview is a fixed 126 dp tall; its drawing positions are fractions of that height.
        page.addView(preview, previewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(126)));
        previewParams.topMargin = dp(14); previewParams.bottomMargin = dp(14);
        status = label("", 13); status.setTextColor(0xFFA5B6CC); page.addView(status);

        LinearLayout order = card("Button order");
        backOnLeft = new Switch(this); backOnLeft.setText("Back on the left");
        backOnLeft.setTextColor(0xFFE8EAF0); backOnLeft.setPadding(0, dp(5), 0, dp(8));
        // The save is skipped during load, but the preview redraws either way because the label
        // order depends on this switch.
        backOnLeft.setOnCheckedChangeListener((b, checked) -> {
            if (!loading) prefs.edit().putBoolean("backOnLeft", checked).apply(); preview.invalidate();
        }); order.addView(backOnLeft);

        LinearLayout appearance = card("Appearance");
        // Slider ranges match the bounds MarkStyle.read clamps to, so loaded values always fit the
        // bars.
        opacity = slider(appearance, "Opacity", "opacity", 15, 100, "%");
        length = slider(appearance, "Mark length", "length", 24, 80, " dp");
        thickness = slider(appearance, "Thickness", "thickness", 10, 60, " dp");
        gap = slider(appearance, "Gap between marks", "gap", 4, 44, " dp");

        LinearLayout colour = card("Colour");
        LinearLayout custom = new LinearLayout(this); custom.setGravity(Gravity.CENTER_VERTICAL);
        color = new EditText(this); color.setSingleLine();
        color.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        color.setImeOptions(EditorInfo.IME_ACTION_DONE); color.setTextColor(0xFFFFFFFF);
        color.setHintTextColor(0xFFB1B9C8); color.setHint("#RRGGBB");
        color.setContentDescription("Custom mark colour in hex");
        // Handles both the keyboard's Done action and a hardware Enter key. Enter arrives as
        // separate down and up events, so applyColor runs only on the down event (or when no event
        // is given). Both paths return true so the field keeps the key.
        color.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) applyColor();
                return true;
            }
            return false;
        });
        custom.addView(color, new LinearLayout.LayoutParams(0, dp(49), 1));
        Button apply = new Button(this); apply.setText("Apply"); apply.setOnClickListener(v -> applyColor());
        custom.addView(apply); colour.addView(custom);
        LinearLayout palette = new LinearLayout(this);
        // The swatches are already in #RRGGBB form, so they save directly without going through
        // applyColor's parsing.
        for (String option : new String[]{"#FFFFFF", "#ADC6FF", "#6EDEC0", "#FFCC89", "#FF98B9"}) {
            Button swatch = new Button(this);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor(option)); drawable.setCornerRadius(dp(9));
            swatch.setBackground(drawable);
            swatch.setContentDescription("Set colour " + option);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(42), 1);
            params.setMargins(dp(3), dp(7), dp(3), dp(7));
            palette.addView(swatch, params);
            swatch.setOnClickListener(v -> { color.setText(option); saveColor(option); });
        }
        colour.addView(palette);
        Button useDefault = new Button(this); useDefault.setText("Use system colour");
        // An empty colour makes MarkStyle.draw fall back to the automatic grey.
        useDefault.setOnClickListener(v -> { color.setText(""); saveColor(""); });
        colour.addView(useDefault);

        LinearLayout feedback = card("Swipe feedback");
        haptics = new Switch(this); haptics.setText("Haptic feedback"); haptics.setTextColor(0xFFE8EAF0);
        haptics.setPadding(0, dp(10), 0, dp(10));
        haptics.setOnCheckedChangeListener((b, checked) -> {
            if (!loading) prefs.edit().putBoolean("haptics", checked).apply();
            // intensity is created after this listener is installed, so the null check covers any
            // call that comes before it exists.
            if (intensity != null) intensity.setEnabled(checked);
        }); feedback.addView(haptics);
        intensity = slider(feedback, "Vibration intensity", "intensity", 15, 100, "%");

        // load runs only after every control exists, because it sets each one.
        setContentView(scroller); load();
    }

    /**
     * Appends a rounded card to page and returns it so that callers add their rows inside it, in
     * call order.
     */
    private LinearLayout card(String heading) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(15), dp(13), dp(15), dp(9));
        GradientDrawable c = new GradientDrawable(); c.setColor(0xFF151E2B); c.setCornerRadius(dp(20));
        c.setStroke(dp(1), 0xFF25354A); box.setBackground(c);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(16); page.addView(box, p);
        TextView h = label(heading, 19); h.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        h.setPadding(0, 0, 0, dp(5)); box.addView(h); return box;
    }

    /**
     * Adds a label row with a live value readout and a bar below it, both appended to parent.
     * Dragging only updates the readout and the preview, and the value is saved once when the drag
     * ends.
     */
    private SeekBar slider(LinearLayout parent, String text, String key, int min, int max, String unit) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, 0);
        row.addView(label(text, 15), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView value = label("", 13); value.setTextColor(0xFFA7C8FF);
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); row.addView(value);
        parent.addView(row); SeekBar bar = new SeekBar(this); bar.setMin(min); bar.setMax(max);
        bar.setContentDescription(text); bar.setProgressTintList(ColorStateList.valueOf(0xFFadc6ff));
        bar.setThumbTintList(ColorStateList.valueOf(0xFFadc6ff));
        parent.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(39)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean tracking;
            @Override public void onProgressChanged(SeekBar b, int p, boolean user) {
                // Thickness is stored in tenths, so progress 25 shows as "2.5 dp".
                value.setText((key.equals("thickness") ? Float.toString(p / 10f) : Integer.toString(p)) + unit);
                // User changes made outside a drag, such as by keys or accessibility, save at
                // once. Programmatic changes (user false) never save here, which keeps load and
                // applyColor from writing through this path.
                preview.invalidate(); if (user && !tracking) prefs.edit().putInt(key, p).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar b) { tracking = true; }
            @Override public void onStopTrackingTouch(SeekBar b) {
                tracking = false; prefs.edit().putInt(key, b.getProgress()).apply();
            }
        });
        return bar;
    }

    /**
     * Normalises typed text: it removes all whitespace, including Unicode separators, upper-cases
     * it and strips a 0x or # prefix. It then accepts 3, 6 or 8 hex digits, so "#abc" becomes
     * "#AABBCC".
     */
    private void applyColor() {
        String raw = color.getText().toString().replaceAll("[\\p{Z}\\s]+", "").toUpperCase(Locale.ROOT);
        boolean androidArgb = raw.startsWith("0X"); if (androidArgb) raw = raw.substring(2);
        else if (raw.startsWith("#")) raw = raw.substring(1);
        if (!raw.matches("(?:[0-9A-F]{3}|[0-9A-F]{6}|[0-9A-F]{8})")) {
            color.setError("Enter a hex colour such as #ABC or #AABBCC"); return;
        }
        if (raw.length() == 3) raw = "" + raw.charAt(0) + raw.charAt(0) + raw.charAt(1)
                + raw.charAt(1) + raw.charAt(2) + raw.charAt(2);
        SharedPreferences.Editor editor = prefs.edit();
        if (raw.length() == 8) {
            // 0xAARRGGBB carries alpha first, #RRGGBBAA carries it last; alpha becomes the opacity setting
            String alpha = androidArgb ? raw.substring(0, 2) : raw.substring(6);
            // Alpha maps to a percentage floored at the slider minimum. "#11223380" has alpha 0x80
            // = 128, giving round(50.2) = 50; alpha 00 gives 15.
            int percent = Math.max(opacity.getMin(),
                    Math.round(100f * Integer.parseInt(alpha, 16) / 255f));
            // setProgress here is programmatic, so the slider listener won't save it; the editor
            // writes the opacity alongside the colour.
            opacity.setProgress(percent); editor.putInt("opacity", percent);
            raw = androidArgb ? raw.substring(2) : raw.substring(0, 6);
        }
        String value = "#" + raw;
        editor.putString("color", value).apply();
        // Shows the normalised form, such as "#112233", which is the only form MarkStyle.draw
        // accepts as a custom colour.
        color.setError(null); color.setText(value); color.clearFocus();
        InputMethodManager input = getSystemService(InputMethodManager.class);
        input.hideSoftInputFromWindow(color.getWindowToken(), 0);
        preview.invalidate();
    }
    private void saveColor(String value) { prefs.edit().putString("color", value).apply(); preview.invalidate(); }

    /**
     * Reads through MarkStyle.read, so out-of-range stored numbers appear clamped. intensity's
     * enabled state is set directly because the haptics listener fires only when the checked state
     * actually changes.
     */
    private void load() {
        MarkStyle s = MarkStyle.read(prefs); loading = true;
        try {
            opacity.setProgress(s.opacity()); length.setProgress(s.length());
            thickness.setProgress(s.thickness()); gap.setProgress(s.gap());
            color.setText(s.color()); haptics.setChecked(s.haptics()); intensity.setEnabled(s.haptics());
            intensity.setProgress(s.intensity()); backOnLeft.setChecked(s.backOnLeft());
        } finally { loading = false; }
    }

    /**
     * Polling starts when the activity becomes visible and is removed in onStop, so it never runs
     * while the activity is stopped.
     */
    @Override protected void onStart() { super.onStart(); handler.post(connect); }
    @Override protected void onStop() { handler.removeCallbacks(connect); super.onStop(); }
    private final Runnable connect = new Runnable() {
        @Override public void run() {
            // Another import has changed the stored settings, so the controls are refreshed from
            // them.
            if (importRevision != app.importRevision()) { importRevision = app.importRevision(); load(); }
            // Looks up a platform integer by name; 0 means it was not found, and then the gesture
            // message is never chosen.
            int interactionModeId = getResources().getIdentifier(
                    "config_navBarInteractionMode", "integer", "android");
            String next = !app.isConnected() ? "Settings save here. Enable Bottom Swipe in LSPosed to apply them."
                    : interactionModeId != 0 && getResources().getInteger(interactionModeId) != 0
                    ? "ColorOS Gestures is active. Select Buttons to use these marks."
                    : "Swipe from a mark toward the middle of the screen to navigate.";
            // Setting the text only when it differs avoids relaying out the label every 400 ms.
            if (!next.contentEquals(status.getText())) status.setText(next);
            handler.postDelayed(this, 400);
        }
    };

    private TextView label(String text, int size) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size);
        view.setTextColor(0xFFE8EAF0); return view;
    }
    private GradientDrawable badgeBackground(int color) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(8)); return drawable;
    }
    private ImageView brand(String drawableName, String description) {
        ImageView view = new ImageView(this);
        view.setImageResource(getResources().getIdentifier(drawableName, "drawable", getPackageName()));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setContentDescription(description); return view;
    }
    /**
     * Converts dp to whole pixels with the display density, rounding to the nearest pixel.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Draws decorative diagonal lines, and then three arrow-and-label columns over the three
     * marks, from the controls' current values.
     */
    private final class Preview extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Preview() {
            super(MarksActivity.this);
            GradientDrawable background = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF243B60, 0xFF14263E, 0xFF101C31});
            background.setCornerRadius(dp(23)); background.setStroke(dp(1), 0xFF395B87);
            setBackground(background); setContentDescription("Preview of the three navigation marks");
        }
        @Override protected void onDraw(Canvas canvas) {
            // The preview can be drawn before the sliders and colour field are assigned; until
            // then it draws only its background.
            if (gap == null || color == null) return;
            // Built from the controls rather than the preferences, so it shows an unsaved drag or
            // typed colour.
            MarkStyle live = new MarkStyle(opacity.getProgress(), length.getProgress(),
                    thickness.getProgress(), gap.getProgress(), color.getText().toString(),
                    haptics.isChecked(), intensity.getProgress(), backOnLeft.isChecked());
            // Density is capped so that a 355 dp layout fits the view: a width of 900 px at
            // density 3 uses 2.535.
            float density = Math.min(getResources().getDisplayMetrics().density, getWidth() / 355f);
            float step = live.step(getWidth(), density);
            boolean swapped = live.backOnLeft();
            // Index i + 1 maps the columns left to right, so Back moves to the left only when
            // swapped.
            String[] labels = swapped ? new String[]{"Back", "Home", "Recents"}
                    : new String[]{"Recents", "Home", "Back"};
            // Label columns stay at least 42 dp apart even when the marks are closer, so the
            // labels do not overlap.
            float textGap = Math.max(step, 42f * density);
            // The fading gradient applies only to the five decorative lines and is cleared before
            // the marks so that they draw in solid colour.
            paint.setShader(new LinearGradient(0, getHeight() * .1f, getWidth(),
                    getHeight() * .65f, 0x50689DFF, 0x03689DFF, Shader.TileMode.CLAMP));
            paint.setStrokeWidth(dp(1));
            for (int i = 0; i < 5; i++) {
                float y = getHeight() * .1f + i * dp(8);
                canvas.drawLine(dp(17), y, getWidth() - dp(17), y + dp(12), paint);
            }
            paint.setShader(null);
            for (int i = -1; i <= 1; i++) {
                float centre = getWidth() / 2f + i * textGap;
                float mark = getWidth() / 2f + i * step;
                float y = getHeight() * .42f;
                // Colour, width and cap are reset on each pass because live.draw changes the
                // paint's colour, alpha and stroke width.
                paint.setColor(0xFFA9CBFF); paint.setStrokeWidth(dp(1.5f)); paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(centre, y - dp(5), centre, y + dp(6), paint);
                canvas.drawLine(centre, y - dp(5), centre - dp(4), y - dp(1), paint);
                canvas.drawLine(centre, y - dp(5), centre + dp(4), y - dp(1), paint);
                paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(dp(12));
                canvas.drawText(labels[i + 1], centre, getHeight() * .63f, paint);
                // Luminance 0 makes the automatic colour white against the dark preview when no
                // custom colour is set.
                live.draw(canvas, paint, mark, getHeight() * .8f, density, 0f);
            }
        }
    }
}
