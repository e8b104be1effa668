/*
 * Forwards each of three lifecycle callbacks of a libxposed module to its own static entry
 * handler, passing the module instance and the callback's parameter unchanged.
 */
package my.CymeMex.syncthingliveupdate;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import hooks.PackageReadyEntry;
import syncthing.liveupdate.hooks.SystemServerStartingEntry;
import syncthing.liveupdate.hooks.ModuleLoadedEntry;

/**
 * Holds no state of its own, so any shared state lives in the handlers.
 */
public class ModuleMain extends XposedModule {

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        ModuleLoadedEntry.entry(this,param);
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        PackageReadyEntry.entry(this,param);
    }

    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        SystemServerStartingEntry.entry(this,param);
    }
}
