/*
 * The README's two starts, run under Robolectric as the app's host: "app" launches MarksActivity
 * through the manifest, with NavigationApp as its application, and "module" does LSPosed's part
 * for BottomSwipeModule in the SystemUI stand-in. Each prints what it shows and writes a
 * screenshot under target/. This is a runner, not a test; the tests reuse its starts.
 */
package dev.local.bottomswipenav;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.systemui.navigationbar.views.NavigationBar;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        var result = JUnitCore.runClasses("module".equals(args[0]) ? Module.class : App.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Launches the manifest's launcher activity, which runs in NavigationApp. */
    static MarksActivity app() {
        MarksActivity activity = Robolectric.setupActivity(MarksActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * LSPosed's part: reads the module's metadata, loads its entry class into the SystemUI
     * process on a device that reports SDK 37, binds the service to the app, and attaches the
     * stand-in's bottom bar.
     */
    static NavigationBar module(Context systemUi) throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 37);
        String scope = metadata("scope.list");
        ClassLoader loader = NavigationBar.class.getClassLoader();
        var module = (XposedModule) Start.class.getClassLoader()
                .loadClass(metadata("java_init.list")).getDeclaredConstructor().newInstance();
        module.onModuleLoaded(() -> scope);
        module.onPackageReady(new XposedModule.PackageReadyParam() {
            @Override
            public String getPackageName() {
                return scope;
            }

            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        });
        XposedServiceHelper.connect(new XposedService(), true);
        NavigationBar bar = new NavigationBar(systemUi);
        bar.attach();
        shadowOf(Looper.getMainLooper()).idle();
        return bar;
    }

    private static String metadata(String name) throws IOException {
        try (InputStream in = Start.class.getClassLoader()
                .getResourceAsStream("META-INF/xposed/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** Draws the view over a backdrop colour, which 0 leaves transparent. */
    static Bitmap screenshot(View view, int backdrop) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backdrop);
        view.draw(canvas);
        return bitmap;
    }

    private static void save(View view, String file) throws IOException {
        try (var out = new FileOutputStream("target/" + file)) {
            // A mid grey stands for the app behind the bar, so that white and dark marks show.
            screenshot(view, 0xFF5F6368).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/" + file);
    }

    private static void printTexts(View view) {
        if (view instanceof TextView text && text.getText().length() > 0) {
            System.out.println(text.getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class App {
        @Test
        public void start() throws IOException {
            View root = app().getWindow().getDecorView();
            printTexts(root);
            save(root, "marks-activity.png");
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Module {
        @Test
        public void start() throws Exception {
            NavigationBar bar = module(RuntimeEnvironment.getApplication());
            for (var log : ShadowLog.getLogsForTag("OnePlusBottomSwipe")) {
                System.out.println(log.msg);
            }
            System.out.println(bar.getView().getRootView().getLayoutParams());
            // The bar view itself is drawn, since a software draw of its frame skips overlays.
            save(bar.getView(), "navigation-bar.png");
        }
    }
}
