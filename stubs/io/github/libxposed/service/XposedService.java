/*
 * Stand-in for LSPosed's libxposed service, which no registry serves here. Its remote preferences
 * are one store per group, backed by real SharedPreferences of the process, and the same store is
 * what XposedModule.getRemotePreferences returns, as LSPosed shares them between the app and the
 * hooked process.
 */
package io.github.libxposed.service;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public class XposedService {
    public SharedPreferences getRemotePreferences(String group) {
        return remotePreferences(group);
    }

    public static SharedPreferences remotePreferences(String group) {
        return ActivityThread.currentApplication()
                .getSharedPreferences("remote_" + group, Context.MODE_PRIVATE);
    }
}
