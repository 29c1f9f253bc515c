/*
 * Stand-in for libxposed's XposedModule (the Xposed framework, LSPosed, can't run here): the
 * members that the module calls, served by Framework; log prints.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

import io.github.libxposed.Framework;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    public SharedPreferences getRemotePreferences(String group) {
        return Framework.preferences(group);
    }

    public HookBuilder hook(Method method) {
        return hooker -> Framework.hook(method, hooker);
    }

    public void log(int priority, String tag, String msg) {
        log(priority, tag, msg, null);
    }

    public void log(int priority, String tag, String msg, Throwable throwable) {
        System.out.println(tag + ": " + msg + (throwable == null ? "" : ": " + throwable));
    }
}
