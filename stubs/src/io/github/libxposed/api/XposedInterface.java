/*
 * Stand-in for libxposed's XposedInterface (the Xposed framework, LSPosed, can't run here):
 * only the members that the module calls.
 */
package io.github.libxposed.api;

import java.util.List;

public interface XposedInterface {

    /** One call of a hooked method, as an interceptor sees it. */
    interface Chain {
        List<Object> getArgs();

        Object getThisObject();

        /** Runs the next interceptor, or the original method after the last. */
        Object proceed() throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        void intercept(Hooker hooker);
    }
}
