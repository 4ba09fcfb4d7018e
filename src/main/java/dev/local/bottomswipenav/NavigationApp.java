/*
 * Keeps the app's private "marks" preferences in step with the remote preferences of the same name
 * from the Xposed service. When the service binds, keys that exist only remotely are imported into
 * the local store, and then local values are pushed to the remote store. After that, every local
 * change schedules another push on the main thread. All field updates run on the main looper, so
 * the binder callbacks only post work there.
 */
package dev.local.bottomswipenav;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.util.Map;
import java.util.Objects;

public final class NavigationApp extends Application implements XposedServiceHelper.OnServiceListener {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so that removeCallbacks can find and drop a push that is
     * already queued.
     */
    private final Runnable sync = this::syncMarks;
    private final SharedPreferences.OnSharedPreferenceChangeListener localChanges =
            (preferences, key) -> {
                // Removing before posting folds a burst of edits into one pending push.
                main.removeCallbacks(sync);
                main.post(sync);
            };
    private SharedPreferences marks;
    private SharedPreferences remoteMarks;
    private XposedService boundService;
    /**
     * Incremented on each bind that imported at least one key, so callers can compare it with an
     * earlier value to see that an import happened.
     */
    private int importRevision;

    @Override
    public void onCreate() {
        super.onCreate();
        marks = getSharedPreferences(MarkStyle.GROUP, MODE_PRIVATE);
        marks.registerOnSharedPreferenceChangeListener(localChanges);
        XposedServiceHelper.registerListener(this);
    }

    SharedPreferences marks() {
        return marks;
    }

    boolean isConnected() {
        return remoteMarks != null;
    }

    int importRevision() {
        return importRevision;
    }

    @Override
    public void onServiceBind(XposedService service) {
        main.post(() -> {
            try {
                SharedPreferences preferences = service.getRemotePreferences(MarkStyle.GROUP);
                // keysOnly keeps local values. For example, with local {a=1} and remote {a=2,
                // b=true}, only b=true is added locally and the revision rises. syncMarks then
                // writes a=1 back to the remote store.
                if (copyPreferences(preferences, marks, true)) importRevision++;
                boundService = service;
                remoteMarks = preferences;
                syncMarks();
            } catch (RuntimeException exception) {
                Log.w("OnePlusBottomSwipe", "Could not connect to LSPosed preferences", exception);
            }
        });
    }

    @Override
    public void onServiceDied(XposedService service) {
        main.post(() -> {
            // A death report for a service that is no longer the bound one is ignored.
            if (boundService != service) return;
            boundService = null;
            remoteMarks = null;
        });
    }

    private void syncMarks() {
        SharedPreferences preferences = remoteMarks;
        if (preferences == null) return;
        try {
            copyPreferences(marks, preferences, false);
        } catch (RuntimeException exception) {
            Log.w("OnePlusBottomSwipe", "Could not apply saved preferences to LSPosed", exception);
        }
    }

    /**
     * Returns whether any put was staged. Only String, Integer and Boolean values are copied, and
     * other types neither copy nor count as a change. Keys missing from the source are left in the
     * target.
     */
    private static boolean copyPreferences(
            SharedPreferences source,
            SharedPreferences target,
            boolean keysOnly
    ) {
        Map<String, ?> targetValues = target.getAll();
        SharedPreferences.Editor editor = target.edit();
        boolean changed = false;
        for (Map.Entry<String, ?> entry : source.getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // keysOnly: only add keys the target lacks; otherwise copy values that differ
            if (keysOnly
                    ? targetValues.containsKey(key)
                    : Objects.equals(value, targetValues.get(key))) {
                continue;
            }
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                continue;
            }
            changed = true;
        }
        // When nothing changed, nothing is written, so no change listener fires.
        if (changed) editor.apply();
        return changed;
    }
}
