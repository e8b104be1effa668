/*
 * Stand-in for the libxposed API's XposedModule, which no registry serves: the base class of a
 * module. Every XposedInterface call goes on to the framework that loaded the module, which
 * attaches itself before the first callback; the callbacks do nothing until overridden.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface framework;

    public XposedModule() {}

    /** Called by the framework once, right after it created the module. */
    public final void attachFramework(final XposedInterface base) {
        framework = base;
    }

    @Override
    public HookBuilder hook(final Executable origin) {
        return framework.hook(origin);
    }

    @Override
    public void log(final int priority, final String tag, final String msg) {
        framework.log(priority, tag, msg);
    }

    @Override
    public void log(final int priority, final String tag, final String msg, final Throwable tr) {
        framework.log(priority, tag, msg, tr);
    }

    @Override
    public ApplicationInfo getModuleApplicationInfo() {
        return framework.getModuleApplicationInfo();
    }
}
