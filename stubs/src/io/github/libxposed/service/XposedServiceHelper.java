/*
 * Stand-in for libxposed's XposedServiceHelper (the Xposed framework can't run here): the
 * framework's side binds the service through Framework.
 */
package io.github.libxposed.service;

import io.github.libxposed.Framework;

public final class XposedServiceHelper {

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    /** A listener registered after the service is bound hears of it at once. */
    public static void registerListener(OnServiceListener listener) {
        Framework.listen(listener);
    }
}
