/*
 * Stand-in for the Xposed framework's own side (LSPosed, a host program that can't run here): it
 * loads the modules that META-INF/xposed names, runs hooked methods through their hooks, keeps a
 * remote preferences store per group, handed in by the host's part, and binds the service.
 */
package io.github.libxposed;

import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import io.github.libxposed.api.XposedInterface.Chain;
import io.github.libxposed.api.XposedInterface.Hooker;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface.PackageReadyParam;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper.OnServiceListener;

public final class Framework {

    /** The remote preferences store of a group; handed in by the host's part. */
    public static Function<String, SharedPreferences> stores;

    /** The interceptors of each hooked method, in the order they were installed. */
    public static final Map<Method, List<Hooker>> hooks = new ConcurrentHashMap<>();

    private static final List<OnServiceListener> listeners = new CopyOnWriteArrayList<>();
    private static XposedService service;

    public static SharedPreferences preferences(String group) {
        return stores.apply(group);
    }

    public static void hook(Method method, Hooker hooker) {
        hooks.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(hooker);
    }

    /** Loads the modules of java_init.list into a package of scope.list, as its first package. */
    public static List<XposedModule> load(String packageName, ClassLoader loader) throws Exception {
        List<XposedModule> modules = new ArrayList<>();
        if (!lines(loader, "scope.list").contains(packageName)) return modules;
        for (String name : lines(loader, "java_init.list")) {
            XposedModule module = (XposedModule) loader.loadClass(name).getConstructor().newInstance();
            module.onModuleLoaded(() -> packageName);
            module.onPackageReady(new PackageReadyParam() {
                public String getPackageName() {
                    return packageName;
                }

                public boolean isFirstPackage() {
                    return true;
                }

                public ClassLoader getClassLoader() {
                    return loader;
                }
            });
            modules.add(module);
        }
        return modules;
    }

    private static List<String> lines(ClassLoader loader, String file) throws IOException {
        try (InputStream in = loader.getResourceAsStream("META-INF/xposed/" + file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .map(String::trim).filter(s -> !s.isEmpty()).toList();
        }
    }

    /** Calls the method of thisObject that has this name and takes these arguments, through its hooks. */
    public static Object call(Object thisObject, String name, Object... args) throws Throwable {
        for (Class<?> c = thisObject.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && takes(method, args)) {
                    return proceed(hooks.getOrDefault(method, List.of()), 0, method, thisObject, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean takes(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        if (types.length != args.length) return false;
        for (int i = 0; i < args.length; i++) {
            Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
            if (args[i] != null && !type.isInstance(args[i])) return false;
        }
        return true;
    }

    /** Runs the interceptors from index on; past the last, the original method. */
    private static Object proceed(List<Hooker> hookers, int index, Method method, Object thisObject, Object[] args)
            throws Throwable {
        if (index < hookers.size()) {
            return hookers.get(index).intercept(new Chain() {
                public List<Object> getArgs() {
                    return Arrays.asList(args);
                }

                public Object getThisObject() {
                    return thisObject;
                }

                public Object proceed() throws Throwable {
                    return Framework.proceed(hookers, index + 1, method, thisObject, args);
                }
            });
        }
        method.setAccessible(true);
        try {
            return method.invoke(thisObject, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public static void listen(OnServiceListener listener) {
        listeners.add(listener);
        if (service != null) listener.onServiceBind(service);
    }

    public static void bind() {
        service = new XposedService();
        for (OnServiceListener listener : listeners) listener.onServiceBind(service);
    }

    public static void die() {
        XposedService dead = service;
        service = null;
        for (OnServiceListener listener : listeners) listener.onServiceDied(dead);
    }

    /** Forgets every hook, listener, service and store, as a new process would. */
    public static void reset() {
        hooks.clear();
        listeners.clear();
        service = null;
        stores = null;
    }
}
