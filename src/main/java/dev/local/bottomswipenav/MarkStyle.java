/*
 * Holds the mark settings as a value, reads them from SharedPreferences with numbers clamped to
 * the slider ranges, and draws one mark as a round-capped line. Callers space marks with step and
 * call draw for each, passing a background luminance that picks a grey when no valid colour is
 * set.
 */
package dev.local.bottomswipenav;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Persisted appearance and behaviour for the three navigation marks.
 */
record MarkStyle(int opacity, int length, int thickness, int gap, String color,
                 boolean haptics, int intensity, boolean backOnLeft) {
    static final String GROUP = "marks";
    static final MarkStyle DEFAULT = new MarkStyle(55, 63, 25, 21, "", true, 55, false);

    /**
     * A null store gives DEFAULT; a stored opacity of 120 reads as 100, while the colour string is
     * kept as stored and only checked when drawing.
     */
    static MarkStyle read(SharedPreferences prefs) {
        if (prefs == null) return DEFAULT;
        return new MarkStyle(
                bounded(prefs.getInt("opacity", DEFAULT.opacity), 15, 100),
                bounded(prefs.getInt("length", DEFAULT.length), 24, 80),
                bounded(prefs.getInt("thickness", DEFAULT.thickness), 10, 60),
                bounded(prefs.getInt("gap", DEFAULT.gap), 4, 44),
                prefs.getString("color", ""),
                prefs.getBoolean("haptics", true),
                bounded(prefs.getInt("intensity", DEFAULT.intensity), 15, 100),
                prefs.getBoolean("backOnLeft", false));
    }

    private static int bounded(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Pixel distance between mark centres, capped so the outer marks fit: length 63, gap 21,
     * density 3 and width 1080 give min(252, 430.5) = 252.
     */
    float step(float width, float density) {
        float requested = (length + gap) * density;
        float availableBetweenOuterMarks = width / 2f - (length / 2f + 5f) * density;
        return Math.min(requested, availableBetweenOuterMarks);
    }

    void draw(Canvas canvas, Paint paint, float cx, float cy, float density, float luminance) {
        draw(canvas, paint, cx, cy, density, luminance, false);
    }

    void draw(Canvas canvas, Paint paint, float cx, float cy, float density, float luminance,
              boolean vertical) {
        // Luminance 0.3 gives grey round(178.5) = 179; only a #RRGGBB colour overrides it.
        int fallback = Math.round(255f * (1f - Math.max(0f, Math.min(luminance, 1f))));
        int automatic = Color.rgb(fallback, fallback, fallback);
        paint.setColor(color != null && color.matches("#[0-9a-fA-F]{6}")
                ? Color.parseColor(color) : automatic);
        paint.setAlpha(Math.round(255f * opacity / 100f));
        paint.setStrokeWidth(thickness * density / 10f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Thickness is in tenths of a dp, and shortening the line by it offsets the round caps, so
        // a length of 63 stays 63 dp overall.
        float half = (length - thickness / 10f) * density / 2f;
        if (vertical) canvas.drawLine(cx, cy - half, cx, cy + half, paint);
        else canvas.drawLine(cx - half, cy, cx + half, cy, paint);
    }
}
