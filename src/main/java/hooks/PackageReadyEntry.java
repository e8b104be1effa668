/*
 * Hands each loaded package to LiveUpdateHook, which sets up the host app or SystemUI.
 */
package hooks;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModuleInterface;

import xax.LiveUpdateHook;

public final class PackageReadyEntry {

    public static void entry(final XposedInterface module, final XposedModuleInterface.PackageReadyParam param) {
        LiveUpdateHook.entry(module, param);
    }
}
