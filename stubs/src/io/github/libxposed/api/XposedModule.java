/*
 * Stand-in for libxposed's XposedModule (the Xposed framework, LSPosed, can't run here): only the
 * members that the module calls. Hooks and remote preferences go to the stand-in framework's side,
 * Framework; log prints.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.Method;

import io.github.libxposed.Framework;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    public XposedModule() {
    }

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
        System.out.println("[" + "VDIWEA".charAt(Math.max(0, Math.min(5, priority - Log.VERBOSE))) + "/" + tag + "] " + msg
                + (throwable == null ? "" : ": " + throwable));
    }
}
