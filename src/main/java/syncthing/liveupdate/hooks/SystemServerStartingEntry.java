/*
 * The system_server part: Android 16 promotes a notification only when its package may have
 * promoted notifications, so PreferencesHelper.canBePromoted answers true for the host package.
 */
package syncthing.liveupdate.hooks;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModuleInterface;

import my.CymeMex.syncthingliveupdate.Runtime;

import xax.LiveUpdateHook;

public final class SystemServerStartingEntry implements XposedInterface.Hooker {

    /**
     * Patches once per process; a missing class or method is logged and nothing else happens.
     */
    public static void entry(final XposedInterface module, final XposedModuleInterface.SystemServerStartingParam param) {
        if (Runtime.promotionPatched != 0) return;
        Runtime.promotionPatched = 1;
        final var helper = LiveUpdateHook.loadClassSafe(param.getClassLoader(),
            "com.android.server.notification.PreferencesHelper");
        final var method = LiveUpdateHook.getDeclaredMethodSafe(helper, "canBePromoted",
            new Class<?>[] { String.class, int.class });
        if (LiveUpdateHook.hookIfFound(method, new SystemServerStartingEntry()) == 0) {
            LiveUpdateHook.logInfo("Promotion permission unavailable; the Live Update stays an ordinary notification");
            return;
        }
        LiveUpdateHook.logInfo("Allowing promoted notifications for " + HOST_PACKAGE);
    }

    @Override
    public Object intercept(final XposedInterface.Chain chain) {
        final var args = chain.getArgs();
        if (!args.isEmpty() && HOST_PACKAGE.equals(args.get(0))) return Boolean.TRUE;
        return chain.proceed();
    }

    private static final String HOST_PACKAGE = "com.github.catfriend1.syncthingfork";
}
