/*
 * Runs first in every process the module is loaded into and gives Runtime the values that nothing
 * else assigns and that its readers use without a null check.
 */
package syncthing.liveupdate.hooks;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModuleInterface;

import java.util.concurrent.ConcurrentHashMap;

import my.CymeMex.syncthingliveupdate.Runtime;

public final class ModuleLoadedEntry {

    /**
     * The module itself is the XposedInterface every hook uses; completion values start at -1,
     * the unknown value.
     */
    public static void entry(final XposedInterface module, final XposedModuleInterface.ModuleLoadedParam param) {
        Runtime.nil = null;
        Runtime.api = module;
        Runtime.processName = param.getProcessName();
        Runtime.syncing = ConcurrentHashMap.newKeySet();
        Runtime.reported = ConcurrentHashMap.newKeySet();
        Runtime.running = new ConcurrentHashMap<>();
        Runtime.icons = new ConcurrentHashMap<>();
        Runtime.labels = new ConcurrentHashMap<>();
        Runtime.need = new ConcurrentHashMap<>();
        Runtime.animFrames = new ConcurrentHashMap<>();
        Runtime.fieldCache = new ConcurrentHashMap<>();
        // Download slots start at 0, upload slots at 5.
        Runtime.meter = new long[10];
        Runtime.folderCompletion = -1;
        Runtime.deviceCompletion = -1;
        Runtime.lastCompletion = -1;
        Runtime.lastPromoted = -1;
    }
}
