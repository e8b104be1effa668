/*
 * Stand-in for the libxposed API's XposedModuleInterface, which no registry serves: the lifecycle
 * callbacks of a module and the parameters that the framework hands to them.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();

        ApplicationInfo getApplicationInfo();
    }

    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onPackageReady(PackageReadyParam param) {}

    default void onSystemServerStarting(SystemServerStartingParam param) {}
}
