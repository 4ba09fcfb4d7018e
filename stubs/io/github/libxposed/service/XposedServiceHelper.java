/*
 * Stand-in for LSPosed's libxposed service helper, which no registry serves here. The app
 * registers its listener, and the framework stand-in binds a service to it, or reports that
 * service's death, with connect.
 */
package io.github.libxposed.service;

public final class XposedServiceHelper {
    /** One app process registers one listener; a later registration replaces it. */
    private static OnServiceListener listener;

    private XposedServiceHelper() {
    }

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    public static void registerListener(OnServiceListener registered) {
        listener = registered;
    }

    public static void connect(XposedService service, boolean alive) {
        if (listener == null) return;
        if (alive) listener.onServiceBind(service);
        else listener.onServiceDied(service);
    }
}
