/*
 * Stand-in for libxposed's XposedModuleInterface (the Xposed framework, LSPosed, can't run here):
 * only the members that the module calls.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        boolean isFirstPackage();

        ClassLoader getClassLoader();
    }

    void onModuleLoaded(ModuleLoadedParam param);

    void onPackageReady(PackageReadyParam param);
}
