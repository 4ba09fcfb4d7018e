/*
 * Stand-in for SystemUI's key icon: a disc that turns from white to black with the bar's dark
 * intensity. setDarkIntensity, draw and setRotation pass through the hooks that a module installed
 * on them, then the stock body.
 */
package com.android.systemui.navigationbar.views.buttons;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

/**
 * Draws a plain disc whose grey falls from white at dark intensity 0 to black at 1, and never
 * applies the stored rotation or any alpha, unlike SystemUI's drawable, which rotates its icon by
 * setRotation and applies alpha when drawing.
 */
public class KeyButtonDrawable extends Drawable {
    private static final Method DARK =
            XposedModule.method(KeyButtonDrawable.class, "setDarkIntensity", float.class);
    private static final Method DRAW =
            XposedModule.method(KeyButtonDrawable.class, "draw", Canvas.class);
    private static final Method ROTATION =
            XposedModule.method(KeyButtonDrawable.class, "setRotation", float.class);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float darkIntensity;
    private float rotation;

    public float getDarkIntensity() {
        return darkIntensity;
    }

    public void setDarkIntensity(float intensity) {
        XposedModule.run(DARK, this, args -> {
            darkIntensity = (float) args[0];
            invalidateSelf();
            return null;
        }, intensity);
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float degrees) {
        XposedModule.run(ROTATION, this, args -> {
            rotation = (float) args[0];
            invalidateSelf();
            return null;
        }, degrees);
    }

    @Override
    public void draw(Canvas canvas) {
        XposedModule.run(DRAW, this, args -> {
            int grey = Math.round(255f * (1f - darkIntensity));
            paint.setColor(Color.rgb(grey, grey, grey));
            Rect bounds = getBounds();
            ((Canvas) args[0]).drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                    Math.min(bounds.width(), bounds.height()) / 4f, paint);
            return null;
        }, canvas);
    }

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
