/*
 * Stand-in for LSPosed's libxposed API, which no registry serves here: only the members that
 * BottomSwipeModule calls. hook records each interceptor for its Method, and run is the host
 * side's one call, which passes a hooked method through its interceptors and then the original.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.util.Log;

import io.github.libxposed.service.XposedService;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule {
    private static final Map<Method, List<Hook>> HOOKS = new ConcurrentHashMap<>();
    /** The method that an ORIGIN invoker is calling, whose next host call skips the hooks. */
    private static final ThreadLocal<Method> ORIGIN = new ThreadLocal<>();

    /** One module is hosted per process, so creating it starts an empty hook table. */
    protected XposedModule() {
        HOOKS.clear();
    }

    public void onModuleLoaded(ModuleLoadedParam param) {
    }

    public void onPackageReady(PackageReadyParam param) {
    }

    public interface ModuleLoadedParam {
        String getProcessName();
    }

    public interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }

    /** PROTECTIVE logs a throwing interceptor and goes on as if it had not been installed. */
    public enum ExceptionMode { PROTECTIVE }

    public interface Chain {
        Object getThisObject();

        Object getArg(int index);

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    public interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** The stock body of a hooked method, as the host runs it. */
    public interface Original {
        Object call(Object[] args);
    }

    private static final class Hook {
        final Hooker hooker;
        final boolean protective;

        Hook(Hooker hooker, boolean protective) {
            this.hooker = hooker;
            this.protective = protective;
        }
    }

    public static final class HookBuilder {
        private final Method method;
        private boolean protective;

        private HookBuilder(Method method) {
            this.method = method;
        }

        public HookBuilder setExceptionMode(ExceptionMode mode) {
            protective = mode == ExceptionMode.PROTECTIVE;
            return this;
        }

        public void intercept(Hooker hooker) {
            HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>())
                    .add(new Hook(hooker, protective));
        }
    }

    public static final class Invoker<T, U> {
        /** ORIGIN calls the original method and skips its hooks. */
        public enum Type { ORIGIN }

        private final Method method;
        private boolean origin;

        private Invoker(Method method) {
            this.method = method;
        }

        public Invoker<T, U> setType(Type type) {
            origin = type == Type.ORIGIN;
            return this;
        }

        public Object invoke(Object thisObject, Object... args) throws ReflectiveOperationException {
            if (origin) ORIGIN.set(method);
            try {
                method.setAccessible(true);
                return method.invoke(thisObject, args);
            } finally {
                ORIGIN.remove();
            }
        }
    }

    public HookBuilder hook(Method method) {
        return new HookBuilder(method);
    }

    public Invoker<?, Method> getInvoker(Method method) {
        return new Invoker<Object, Method>(method);
    }

    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public void log(int priority, String tag, String message, Throwable error) {
        Log.println(priority, tag, message + '\n' + Log.getStackTraceString(error));
    }

    public SharedPreferences getRemotePreferences(String group) {
        return XposedService.remotePreferences(group);
    }

    /** Finds a method that the host declares and routes through run. */
    public static Method method(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            return owner.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** The host's call for a hooked method: its interceptors in order, then the original. */
    public static Object run(Method method, Object thisObject, Original original, Object... args) {
        List<Hook> hooks = ORIGIN.get() == method ? List.of() : HOOKS.getOrDefault(method, List.of());
        ORIGIN.remove();
        try {
            return proceed(hooks, 0, thisObject, original, args);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException(error);
        }
    }

    private static Object proceed(List<Hook> hooks, int index, Object thisObject, Original original,
                                  Object[] args) throws Throwable {
        if (index == hooks.size()) return original.call(args);
        Hook hook = hooks.get(index);
        Chain chain = new Chain() {
            @Override
            public Object getThisObject() {
                return thisObject;
            }

            @Override
            public Object getArg(int i) {
                return args[i];
            }

            @Override
            public Object proceed() throws Throwable {
                return XposedModule.proceed(hooks, index + 1, thisObject, original, args);
            }

            @Override
            public Object proceed(Object[] changed) throws Throwable {
                return XposedModule.proceed(hooks, index + 1, thisObject, original, changed);
            }
        };
        try {
            return hook.hooker.intercept(chain);
        } catch (Throwable error) {
            if (!hook.protective) throw error;
            Log.e("LSPosed", "Hook of " + thisObject.getClass().getName() + " failed", error);
            return proceed(hooks, index + 1, thisObject, original, args);
        }
    }
}
