/*
 * Stand-in for libxposed's XposedService (the Xposed framework's service, bound to the module's
 * app, can't run here): remote preferences come from the stand-in framework's store.
 */
package io.github.libxposed.service;

import io.github.libxposed.Framework;

import android.content.SharedPreferences;

public class XposedService {

    public SharedPreferences getRemotePreferences(String group) {
        return Framework.preferences(group);
    }
}
