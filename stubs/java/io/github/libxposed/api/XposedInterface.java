/*
 * Stand-in for the libxposed API's XposedInterface, which no registry serves: only the members
 * that this module calls. The framework that loads the module implements it.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    /** One call of a hooked method or constructor, as seen by its hookers. */
    interface Chain {
        Object proceed();

        Object proceed(Object[] args);

        List<Object> getArgs();

        Object getThisObject();

        Executable getExecutable();
    }

    /** Runs in place of the hooked executable; proceed runs the rest of the chain. */
    interface Hooker {
        Object intercept(Chain chain);
    }

    /** Returned by hook; intercept installs the hooker. */
    interface HookBuilder {
        void intercept(Hooker hooker);
    }

    HookBuilder hook(Executable origin);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);

    ApplicationInfo getModuleApplicationInfo();
}
