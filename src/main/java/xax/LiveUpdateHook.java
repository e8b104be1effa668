/*
 * Turns the host app's persistent foreground notification into a promoted Live Update with
 * progress, transfer direction, folder names, rates and an ETA, and restyles that notification's
 * progress bar and status bar chip inside SystemUI. In the host process, entry runs setUpHost,
 * which loads a per-APK resolution cache, finds host members by cached name, DexKit query or plain
 * reflection, installs hooks and saves the cache again. The host hooks feed state into shared
 * Runtime fields (completion values, the syncing set, folder labels, need bytes, rate meters), and
 * onNotificationUpdate folds these into Runtime.snapshot. The startForeground hook then reads that
 * snapshot to swap in the rebuilt notification. In SystemUI, on API 36 or 37 only, hooks animate
 * the progress bar with a spring curve, draw its active segments as a moving wave and recolour the
 * chip, each only for views whose context belongs to the host package.
 */
package xax;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.icu.util.TimeUnit;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import my.CymeMex.syncthingliveupdate.Runtime;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.MethodDataList;
import org.luckypray.dexkit.result.UsingFieldData;

/**
 * One class acts as hooker, animator listener and interpolator; each instance carries a mode code,
 * and only the callback matching that mode may be used, since the others throw an Error.
 */
public final class LiveUpdateHook implements
        XposedInterface.Hooker,
        ValueAnimator.AnimatorUpdateListener,
        TimeInterpolator
{
    /**
     * Called once per loaded package; Runtime flags ensure each side is set up at most once per
     * process even if the package is reported again.
     */
    public static void entry(final XposedInterface api, final XposedModuleInterface.PackageReadyParam param) {
        final var pkg = param.getPackageName();
        final String processName = Runtime.processName;
        // Runs only in the package's main process: an empty process name is accepted, otherwise
        // the process name must equal the package name, so secondary processes of the same app
        // install nothing.
        if (processName.isEmpty() || stringsEqual(pkg, processName) != 0) {
            // The host package gets the notification hooks; SystemUI gets only the visual polish,
            // and any other package falls through with nothing done.
            if (stringsEqual(HOST_PACKAGE, pkg) != 0) {
                if (Runtime.hostInstalled == 0) {
                    Runtime.hostInstalled = 1;
                    setUpHost(param);
                }
            } else if (stringsEqual(SYSTEM_UI, pkg) != 0 && Runtime.systemUiStyled == 0) {
                Runtime.systemUiStyled = 1;
                polishSystemUi(param.getClassLoader());
            }
        }
    }

    /**
     * The cache file sits in the host's code_cache directory and is keyed by APK path and byte
     * length, so a reinstalled or updated APK of a different size starts with an empty table.
     */
    public static void loadResolutionCache(final ApplicationInfo ai) {
        final var apk = ai.sourceDir;
        Runtime.cacheFile = concatStrings(ai.dataDir, "/code_cache/syncthingliveupdate.properties");
        // For example an APK of 12345678 bytes gives the key "<sourceDir>|12345678", stored under
        // the property "apk".
        final var key = concatThree(apk, "|", longToString(new File(apk).length()));
        final var p = new Properties();
        final Path file = Paths.get(Runtime.cacheFile);
        // A missing or unreadable file leaves the Properties empty, so its "apk" property does not
        // match and the table is reset below.
        try (var in = Files.newInputStream(file)) { p.load(in); } catch (final Throwable ignored) {}
        if (stringEqualsObject(key, p.getProperty("apk")) == 0) {
            // The reset table is marked dirty so the new key is written out by saveResolutionCache
            // even if every lookup later hits.
            p.clear(); p.setProperty("apk", key); Runtime.resolved = p; Runtime.cacheDirty = 1; return;
        }
        Runtime.resolved = p;
    }

    /**
     * Writes the table only when a lookup added or changed an entry; write failures are logged and
     * otherwise ignored, so resolution still works next time, just without the shortcut.
     */
    public static void saveResolutionCache() {
        final Properties p = Runtime.resolved;
        if (Runtime.cacheDirty == 0 || !(p instanceof Properties)) return;
        Runtime.cacheDirty = 0;
        final Path file = Paths.get(Runtime.cacheFile);
        OutputStream out = null;
        Throwable failure = null;
        try { out = Files.newOutputStream(file); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) != 0) {
            logInfo("Resolution cache not saved: " + describeThrowable(failure));
            return;
        }
        // The comment line is only a header in the properties file; store failures are ignored and
        // the stream is still closed next.
        try { p.store(out, "Syncthing Live Update: resolved host members"); } catch (final Throwable ignored) {}
        try { out.close(); } catch (final Throwable ignored) {}
    }

    public static DexKitBridge openDexKitBridge(final DexKitBridge dk) {
        // Resolution order for a bridge: the caller's bridge, then the one already opened in this
        // process, then a new one from Runtime.dkPath.
        if (dk instanceof DexKitBridge) return dk;
        if (Runtime.dkOpen instanceof DexKitBridge) return Runtime.dkOpen;
        final var d = Runtime.dkPath;
        if (isString(d) == 0) return nullBridge();
        // dkPath is cleared before the attempt, so opening is tried at most once per path: after a
        // failure later calls see no path and get the nil bridge instead of paying for another
        // index build.
        Runtime.dkPath = emptyString();
        Runtime.dkOpen = createDexKitBridge(d);
        return Runtime.dkOpen;
    }

    public static DexKitBridge nullBridge() {
        return (DexKitBridge) nilValue();
    }

    /**
     * Returns the nil bridge whenever the native library is missing, creation throws or the index
     * reports itself invalid; every caller then falls back to name lookups.
     */
    public static DexKitBridge createDexKitBridge(final String apk) {
        if (isString(apk) == 0 || ensureDexKitLoaded() == 0) return nullBridge();
        final var t0 = SystemClock.uptimeMillis();
        DexKitBridge bridge;
        Throwable failure;
        try { bridge = DexKitBridge.create(apk); failure = null; }
        catch (final Throwable t) { bridge = null; failure = t; }
        if (isThrowable(failure) != 0) {
            logError("DexKit could not be loaded; falling back to name lookups", failure);
            return nullBridge();
        }
        boolean valid = false;
        // isValid is checked separately because create can return a bridge whose index could not
        // be built.
        try { valid = bridge.isValid(); } catch (final Throwable ignored) {}
        if (!valid) {
            logInfo("DexKit index unavailable; falling back to name lookups");
            return nullBridge();
        }
        final var dex = bridge.getDexNum();
        final var t1 = SystemClock.uptimeMillis();
        logInfo("DexKit indexed " + intToString(dex) + " dex file(s) in " + longToString(t1 - t0) + "ms");
        return bridge;
    }

    public static void closeBridge(final DexKitBridge bridge) {
        if (!(bridge instanceof DexKitBridge)) return;
        Throwable failure = null;
        try { bridge.close(); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) != 0) {
            logInfo("DexKit index could not be closed: " + describeThrowable(failure));
        }
    }

    /**
     * Loading is attempted only once per process; the copy inside the module's own native library
     * directory is tried first and System.loadLibrary second.
     */
    public static int ensureDexKitLoaded() {
        if (Runtime.dexkitAttempted == 0) {
            Runtime.dexkitAttempted = 1;
            final int loaded = loadDexKitNative();
            Runtime.dexkitLoaded = loaded == 0 ? loadDexKitLibrary() : loaded;
        }
        return Runtime.dexkitLoaded != 0 ? 1 : 0;
    }

    /**
     * Needs Runtime.api; when the module's ApplicationInfo or its nativeLibraryDir cannot be
     * obtained it reports 0 without trying to load anything.
     */
    public static int loadDexKitNative() {
        final XposedInterface api = Runtime.api;
        ApplicationInfo ai = null;
        try { ai = api.getModuleApplicationInfo(); } catch (final Throwable ignored) {}
        if (!(ai instanceof ApplicationInfo)) return 0;
        final String nd = ai.nativeLibraryDir;
        if (!(nd instanceof String)) return 0;
        final var lib = new File(nd, "libdexkit.so");
        final var isFile = lib.isFile();
        final var where = stringOf(lib);
        if (!isFile) {
            logInfo("DexKit library is not at " + where + "; name lookups will be used instead");
            return 0;
        }
        Throwable failure = null;
        try {
            System.load(lib.getAbsolutePath());
        } catch (final Throwable error) {
            failure = error;
        }
        if (isThrowable(failure) != 0) {
            logError("DexKit library at " + where + " could not be loaded", failure);
            return 0;
        }
        return 1;
    }

    /**
     * Fallback that lets the platform search the current process's library path for libdexkit.so.
     */
    public static int loadDexKitLibrary() {
        Throwable failure = null;
        try {
            System.loadLibrary("dexkit");
        } catch (final Throwable t) {
            failure = t;
        }
        if (isThrowable(failure) != 0) {
            logInfo("DexKit library unavailable: " + describeThrowable(failure));
            return 0;
        }
        return 1;
    }

    // Looks a method up in the resolution cache first, then through DexKit, then by name.
    public static Method resolveMethod(final DexKitBridge dk, final ClassLoader loader,
            final String declaringClass, final String name, final String[] params, final String[] usingStrings) {
        // The cache key encodes the whole query, e.g. "m|com.x.Foo#bar(int, int)", or for a
        // nameless query "m|method(int) using [INIT, ...]", so different signatures never share an
        // entry.
        final var key = "m|" + describeMethodQuery(declaringClass, name, params, usingStrings);
        final var cached = getResolved(key);
        if (isString(cached) != 0) {
            // A "-" entry is a cached miss: the member was not found for this APK before, so no
            // search is repeated.
            if ("-".equals(cached)) return nullMethod();
            final var cut = cached.indexOf('|');
            // A hit stores "declaringClass|name"; the parameter types come from the current query,
            // and if that class or method no longer loads the code falls through to a fresh
            // search.
            if (cut > 0) {
                final var known = loadMethod(loader, cached.substring(0, cut), cached.substring(cut + 1), params);
                if (isFound(known) != 0) return known;
            }
        }
        final var bridge = openDexKitBridge(dk);
        Method method;
        // DexKit is only consulted when a bridge could be opened; a bridge search that finds
        // nothing still falls back to loading the method by its given names.
        if (!(bridge instanceof DexKitBridge) || isFound(method = findMethodByMatcher(bridge,
                loader, declaringClass, name, params, usingStrings)) == 0) {
            method = loadMethod(loader, declaringClass, name, params);
        }
        if (isFound(method) == 0) {
            // Misses are cached too, so the next start with the same APK skips both the DexKit
            // query and the reflection attempt.
            cacheResolved(key, "-");
            return method;
        }
        cacheResolved(key, method.getDeclaringClass().getName() + '|' + method.getName());
        return method;
    }

    /**
     * Needs both a class name and a method name and every parameter type loadable; otherwise the
     * nil method is returned without touching reflection.
     */
    public static Method loadMethod(final ClassLoader loader, final String declaringClass, final String name,
            final String[] paramTypes) {
        final var hasClass = isString(declaringClass);
        final var hasName = isString(name);
        final Class<?>[] params;
        // getDeclaredMethodSafe also receives the nil value when the class itself failed to load
        // and then returns nil.
        if (hasClass != 0 && hasName != 0 && (params = loadParamClasses(loader, paramTypes)) instanceof Class[]) {
            return getDeclaredMethodSafe(loadClassSafe(loader, declaringClass), name, params);
        }
        return nullMethod();
    }

    /**
     * Returns the nil value when no table was loaded, so lookups before loadResolutionCache behave
     * as cache misses.
     */
    public static String getResolved(final String key) {
        final Properties props = Runtime.resolved;
        if (!(props instanceof Properties)) return emptyString();
        return props.getProperty(key);
    }

    /**
     * Any write marks the table dirty; without a loaded table the value is dropped and the cache
     * stays clean.
     */
    public static void cacheResolved(final String key, final String value) {
        final Properties props = Runtime.resolved;
        if (!(props instanceof Properties)) return;
        props.setProperty(key, value);
        Runtime.cacheDirty = 1;
    }

    /**
     * Resolves the service's int state field by finding the one int field of the service class
     * that the anchor method reads; uses the same cache format and "-" miss marker as
     * resolveMethod, under a fixed key.
     */
    public static Field resolveStateField(final DexKitBridge dk, final Method anchor, final ClassLoader loader) {
        final var cached = getResolved("f|com.nutomic.syncthingandroid.service.SyncthingService|int");
        if (isString(cached) != 0) {
            if ("-".equals(cached)) return nullField();
            final var cut = cached.indexOf('|');
            if (cut > 0) {
                final Class<?> owner = loadClassSafe(loader, cached.substring(0, cut));
                if (owner instanceof Class) {
                    Field field = null;
                    Throwable failure = null;
                    try { field = owner.getDeclaredField(cached.substring(cut + 1)); }
                    catch (final Throwable t) { failure = t; }
                    if (isThrowable(failure) == 0) {
                        Throwable access = null;
                        try { field.setAccessible(true); } catch (final Throwable t) { access = t; }
                        if (isThrowable(access) == 0) return field;
                    }
                }
            }
        }
        final var bridge = openDexKitBridge(dk);
        final Field field = bridge instanceof DexKitBridge
            ? findFieldByUsage(bridge, anchor, "com.nutomic.syncthingandroid.service.SyncthingService", "int", loader)
            : nullField();
        // Without a bridge the field stays nil and the miss is cached, so a later start with the
        // same APK does not search again even if DexKit becomes available.
        if (isFieldPresent(field) == 0) {
            cacheResolved("f|com.nutomic.syncthingandroid.service.SyncthingService|int", "-");
        } else {
            cacheResolved("f|com.nutomic.syncthingandroid.service.SyncthingService|int",
                field.getDeclaringClass().getName() + '|' + field.getName());
        }
        return field;
    }

    // Finds the single field of the given owner and type that the anchor method reads.
    public static Field findFieldByUsage(final DexKitBridge dk, final Method anchor,
            final String owner, final String fieldType, final ClassLoader loader) {
        MethodData data = null;
        Throwable failure = null;
        List<UsingFieldData> fields = null;
        // Any failure in the DexKit calls, from reading the method data to building the reflective
        // field, skips to the single log line at the end.
        try { data = dk.getMethodData(anchor); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) == 0) try { fields = data.getUsingFields(); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) == 0) {
            final var count = fields.size();
            final Set<FieldData> readers = new HashSet<>();
            for (var i = 0; i < count; i ++) {
                final var use = fields.get(i);
                final var read = use.getUsingType().isRead();
                final var field = use.getField();
                final var declaringClass = field.getDeclaredClassName();
                final var typeName = field.getTypeName();
                final var sameOwner = stringsEqual(owner, declaringClass);
                final var sameType = stringsEqual(fieldType, typeName);
                if (read && sameOwner != 0 && sameType != 0) {
                    readers.add(field);
                }
            }
            // Zero or several matching reads make the choice ambiguous, so nothing is returned and
            // nothing is logged.
            if (readers.size() != 1) return nullField();
            final var resolved = readers.iterator().next();
            Field field = null;
            try { field = resolved.getFieldInstance(loader); } catch (final Throwable t) { failure = t; }
            if (isThrowable(failure) == 0) {
                try { field.setAccessible(true); } catch (final Throwable ignored) {}
                logInfo("Resolved " + owner + " " + fieldType + " read by " + anchor.getName() + ": "
                        + stringOf(field));
                return field;
            }
        }
        logInfo("DexKit field search failed: " + describeThrowable(failure));
        return nullField();
    }

    /**
     * First tries an exact match on class, name and parameter types; when that fails or no names
     * were given, a second query matches only parameter types plus constant strings used in the
     * body, which can still find a method whose names differ in this APK.
     */
    public static Method findMethodByMatcher(final DexKitBridge dk, final ClassLoader loader,
            final String declaringClass, final String name, final String[] paramTypes, final String[] usingStrings) {
        final Collection<String> paramList = toList(paramTypes);
        if (isString(declaringClass) != 0 && isString(name) != 0) {
            final var query = MethodMatcher.create().declaredClass(declaringClass).name(name).paramTypes(paramList);
            final var exact = findSingleMethod(dk, query, loader);
            if (isFound(exact) != 0) return exact;
        }
        // Each query must yield exactly one method, so the listed strings have to be specific
        // enough to single out the target.
        if (usingStrings.length != 0) {
            final var query = MethodMatcher.create().paramTypes(paramList).usingStrings(usingStrings);
            final var matched = findSingleMethod(dk, query, loader);
            if (isFound(matched) != 0) {
                logInfo("Resolved " + describeMethodQuery(declaringClass, name, paramTypes, usingStrings)
                    + " by its constants: " + stringOf(matched));
                return matched;
            }
        }
        return nullMethod();
    }

    /**
     * Builds the readable query text that is both logged and embedded in cache keys, so changing
     * its format invalidates every existing cache entry.
     */
    public static String describeMethodQuery(final String declaringClass, final String name,
            final String[] paramTypes, final String[] usingStrings) {
        final var params = "(" + joinWith(", ", toList(paramTypes)) + ")";
        if (isString(declaringClass) != 0 && isString(name) != 0) return declaringClass + "#" + name + params;
        return "method" + params + " using " + Arrays.toString(usingStrings);
    }

    public static List<String> toList(final String[] values) {
        return Arrays.asList(values);
    }

    /**
     * Returns a method only when the query matches exactly one; zero or several matches give nil
     * silently, and only thrown failures are logged.
     */
    public static Method findSingleMethod(final DexKitBridge dk, final MethodMatcher matcher,
            final ClassLoader loader) {
        final var query = FindMethod.create().matcher(matcher);
        MethodDataList all = null;
        Throwable failure = null;
        try {
            all = dk.findMethod(query);
        } catch (final Throwable t) {
            failure = t;
        }
        if (isThrowable(failure) == 0) {
            // A multi-match is treated as not found rather than picking the first, so an ambiguous
            // query never hooks the wrong method.
            if (all.size() != 1) return nullMethod();
            final var data = all.get(0);
            try {
                return data.getMethodInstance(loader);
            } catch (final Throwable t) {
                failure = t;
            }
        }
        logInfo("DexKit search failed: " + describeThrowable(failure));
        return nullMethod();
    }

    /**
     * The anchor for the whole host side: the service's persistent-notification update method,
     * taking the service, a Boolean and two ints, with the listed string as the fallback
     * fingerprint.
     */
    public static Method findNotificationMethod(final DexKitBridge dk, final ClassLoader loader) {
        return resolveMethod(dk, loader,
            "com.nutomic.syncthingandroid.service.NotificationHandler",
            "updatePersistentNotification",
            new String[] {
                "com.nutomic.syncthingandroid.service.SyncthingService",
                "java.lang.Boolean",
                "int",
                "int"
            },
            singletonArray("always_run_in_background"));
    }

    public static Method findCurrentStateMethod(final DexKitBridge dk, final ClassLoader loader) {
        final var none = emptyStringArray();
        return resolveMethod(dk, loader,
            "com.nutomic.syncthingandroid.service.SyncthingService", "getCurrentState",
            none, none);
    }

    /**
     * Has no class or method name, so only the constant-string query can find it: a method with
     * one int parameter that uses all five state names.
     */
    public static Method findStateNameMethod(final DexKitBridge dk, final ClassLoader loader) {
        final var none = emptyString();
        return resolveMethod(dk, loader, none, none,
            singletonArray("int"),
            new String[] { "INIT", "STARTING", "ACTIVE", "DISABLED", "ERROR" });
    }

    public static Method findUpdateFromConfig(final DexKitBridge dk, final ClassLoader loader) {
        return resolveMethod(dk, loader,
            "com.nutomic.syncthingandroid.model.LocalCompletion",
            "updateFromConfig", singletonArray("java.util.List"), emptyStringArray());
    }

    public static Method findSetFolderStatus(final DexKitBridge dk, final ClassLoader loader) {
        return resolveMethod(dk, loader,
            "com.nutomic.syncthingandroid.model.LocalCompletion",
            "setFolderStatus",
            new String[] {
                "java.lang.String",
                "java.lang.Boolean",
                "com.nutomic.syncthingandroid.model.FolderStatus"
            }, emptyStringArray());
    }

    /**
     * The fallback query fingerprints the method by the log text it contains.
     */
    public static Method findSetCompletionInfo(final DexKitBridge dk, final ClassLoader loader) {
        return resolveMethod(dk, loader,
            "com.nutomic.syncthingandroid.model.RemoteCompletion",
            "setCompletionInfo",
            new String[] {
                "java.lang.String",
                "java.lang.String",
                "com.nutomic.syncthingandroid.model.RemoteCompletionInfo"
            }, singletonArray("setCompletionInfo: Storing "));
    }

    public static Field nullField() {
        return (Field) nilValue();
    }

    public static Method nullMethod() {
        return (Method) nilValue();
    }

    /**
     * Returns the nil value as soon as any type fails to load, so callers never get a partial
     * array.
     */
    public static Class<?>[] loadParamClasses(final ClassLoader loader, final String[] paramTypes) {
        final var count = paramTypes.length;
        final Class<?>[] out = new Class<?>[count];
        for (var i = 0; i < count; i ++) {
            final var type = loadParamClass(loader, paramTypes[i]);
            if (!(type instanceof Class)) return (Class<?>[]) nilValue();
            out[i] = type;
        }
        return out;
    }

    /**
     * "int" maps to the primitive class, since Class.forName cannot load primitives; every other
     * name is loaded without initialising the class.
     */
    public static Class<?> loadParamClass(final ClassLoader loader, final String name) {
        if (stringsEqual("int", name) == 0) return loadClassSafe(loader, name);
        return int.class;
    }

    public static int isString(final String value) { return value instanceof String ? 1 : 0; }

    public static int isThrowable(final Throwable value) { return value instanceof Throwable ? 1 : 0; }

    public static int isFound(final Method value) { return value instanceof Method ? 1 : 0; }

    public static int isFieldPresent(final Field value) { return value instanceof Field ? 1 : 0; }

    public static int installHooks(final DexKitBridge dk, final ClassLoader loader) {
        final var notify = findNotificationMethod(dk, loader);
        if (isFound(notify) == 0) {
            logInfo("Host notification method not found; module stays inactive");
            return 0;
        }
        // This hook runs onNotificationUpdate, which reads the service state and stores the
        // snapshot before the original method continues.
        final var observed = hookIfFound(notify, new LiveUpdateHook(NOTIFICATION_UPDATE));
        if (observed == 0) {
            logInfo("Progress hook rejected by the framework; module stays inactive");
            return 0;
        }
        logInfo("Observing " + stringOf(notify));
        // Failure here is only logged because readSyncState then returns nil text, the snapshot is
        // marked inactive and the notification stays unchanged.
        if (findStateFields(dk, loader, notify) == 0) {
            logInfo("Host service state unavailable; the Live Update stays off");
        }
        // The two completion getters feed computeCompletionFlags; each return value is captured as
        // the getter runs, so the direction reflects the host's latest own calls.
        final var folderHooked = hookIfFound(findMethodByNames(dk, loader,
            "com.nutomic.syncthingandroid.model.LocalCompletion",
            "getTotalFolderCompletion"), new LiveUpdateHook(FOLDER_COMPLETION));
        final var deviceHooked = hookIfFound(findMethodByNames(dk, loader,
            "com.nutomic.syncthingandroid.model.RemoteCompletion",
            "getTotalDeviceCompletion"), new LiveUpdateHook(DEVICE_COMPLETION));
        if (folderHooked == 0 || deviceHooked == 0) logInfo("Transfer direction unavailable; the badge stays off");
        hookRemoteCompletion(dk, loader);
        if (installFolderNameHooks(dk, loader) == 0) logInfo("Folder names unavailable; the Live Update omits them");
        return 1;
    }

    // Prefers the service's state getter; otherwise reads the int state field and names it.
    public static int findStateFields(final DexKitBridge dk, final ClassLoader loader, final Method anchor) {
        final var getter = findCurrentStateMethod(dk, loader);
        if (isFound(getter) != 0) {
            setAccessibleQuietly(getter);
            Runtime.stateMethod = getter;
            return 1;
        }
        // Fallback path needs both the field and the state-name method; either one alone is not
        // enough to turn the stored code into a name.
        final var field = resolveStateField(dk, anchor, loader);
        final var nameMethod = findStateNameMethod(dk, loader);
        if (field instanceof Field && isFound(nameMethod) != 0) {
            setAccessibleQuietly(nameMethod);
            Runtime.stateField = field;
            Runtime.stateNameMethod = nameMethod;
            return 1;
        }
        return 0;
    }

    /**
     * Both methods must resolve before either is hooked, so labels and sync state are never
     * collected halfway.
     */
    public static int installFolderNameHooks(final DexKitBridge dk, final ClassLoader loader) {
        final var config = findUpdateFromConfig(dk, loader);
        final var status = findSetFolderStatus(dk, loader);
        if (isFound(config) == 0 || isFound(status) == 0) return 0;
        final var labels = hookIfFound(config, new LiveUpdateHook(FOLDER_LABELS));
        // Both results are 0 or 1, so the bitwise and is 1 only when both hooks were accepted.
        return hookIfFound(status, new LiveUpdateHook(STATE_SET)) & labels;
    }

    public static void hookRemoteCompletion(final DexKitBridge dk, final ClassLoader loader) {
        final var method = findSetCompletionInfo(dk, loader);
        final var done = hookIfFound(method, new LiveUpdateHook(REMOTE_NEED));
        if (done == 0) logInfo("Remote completion unavailable; the upload rate stays off");
    }

    public static Method findMethodByNames(final DexKitBridge dk, final ClassLoader loader,
            final String declaringClass, final String name) {
        final var none = emptyStringArray();
        return resolveMethod(dk, loader, declaringClass, name, none, none);
    }

    /**
     * Lets callers pass a lookup result straight in; a missing method counts as a rejected hook.
     */
    public static int hookIfFound(final Method method, final XposedInterface.Hooker hooker) {
        if (isFound(method) == 0) return 0;
        return installHook(method, hooker);
    }

    /**
     * Returns 1 only when both the hook builder and intercept succeeded; any framework exception
     * is logged with the target and reported as 0.
     */
    public static int installHook(final Executable executable, final XposedInterface.Hooker hooker) {
        final var api = Runtime.api;
        Throwable failure = null;
        XposedInterface.HookBuilder builder = null;
        try { builder = api.hook(executable); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) == 0) try { builder.intercept(hooker); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) != 0) {
            logError("Hook installation failed: " + executable, failure);
            return 0;
        }
        return 1;
    }

    public static void setAccessibleQuietly(final Method method) {
        try { method.setAccessible(true); } catch (final Throwable ignored) {}
    }

    /**
     * The bridge is passed in as nil so DexKit is only opened if a lookup misses the cache; once
     * all hooks are in, the bridge is closed and the cache written back.
     */
    public static void setUpHost(final XposedModuleInterface.PackageReadyParam param) {
        final var ai = param.getApplicationInfo();
        final var apk = ai.sourceDir;
        final var loader = param.getClassLoader();
        final var dk = nullBridge();
        Runtime.dkPath = apk;
        loadResolutionCache(ai);
        if (installHooks(dk, loader) != 0) installForegroundHooks();
        // Closes whichever bridge the lookups opened lazily; when every lookup was a cache hit
        // Runtime.dkOpen holds no bridge and nothing happens.
        closeBridge(Runtime.dkOpen);
        saveResolutionCache();
    }

    /**
     * Hooks both startForeground overloads of the platform Service class through the system class
     * loader; one shared hooker instance serves both, and the module counts as active if at least
     * one overload was hooked.
     */
    public static int installForegroundHooks() {
        final var loader = ClassLoader.getSystemClassLoader();
        final var service = loadClassSafe(loader, "android.app.Service");
        // On a platform without this overload the lookup returns nil and hookIfFound reports 0,
        // which is fine as long as the other one hooks.
        final var legacy = getDeclaredMethodSafe(service, "startForeground",
            loadParamClasses(loader, new String[] { "int", "android.app.Notification" }));
        final var api34 = getDeclaredMethodSafe(service, "startForeground",
            loadParamClasses(loader, new String[] { "int", "android.app.Notification", "int" }));
        final var entry = new LiveUpdateHook(PROMOTE);
        final var legacyHooked = hookIfFound(legacy, entry);
        final var api34Hooked = hookIfFound(api34, entry);
        if (legacyHooked == 0 && api34Hooked == 0) {
            logInfo("No foreground-service entry point hooked; module stays inactive");
            return 0;
        }
        logInfo("Promoting the host notification on channel " + CHANNEL_LIVE);
        warnIfModuleStale();
        return 1;
    }

    // Warns when the module APK was written after system_server started.
    public static void warnIfModuleStale() {
        final XposedInterface api = Runtime.api;
        ApplicationInfo ai = null;
        try { ai = api.getModuleApplicationInfo(); } catch (final Throwable ignored) {}
        if (!(ai instanceof ApplicationInfo)) return;
        final var sourceDir = ai.sourceDir;
        if (isString(sourceDir) == 0) return;
        final var apk = new File(sourceDir);
        final var exists = apk.exists();
        final var lastModified = apk.lastModified();
        final var elapsed = SystemClock.elapsedRealtime();
        final var now = System.currentTimeMillis();
        // Returns 0 when the system property is missing, in which case the check below compares
        // against boot instead.
        final var serverStart = systemServerStartElapsed();
        // Modification time on the elapsed-realtime clock
        final var modifiedElapsed = lastModified - (now - elapsed);
        // Example: 600000 ms since boot, APK modified 120000 ms after boot and server started at
        // 15000 gives 120000 > 15000, so the APK is newer than the running server.
        final var newer = lastModified > 0L
            && (serverStart <= 0L ? modifiedElapsed > 0L : modifiedElapsed > serverStart);
        if (!exists || newer) {
            logInfo("This module is newer than the running system_server, which still holds the previous version of it, or none at all. Promotion therefore follows whatever was loaded there - on a first install nothing promotes the Live Update, and after an update it is the old rules that apply. To load this version's, restart the framework with \"su -c 'stop; start'\"");
        }
    }

    /**
     * Reads the elapsed-realtime start of the system server; missing, unreadable or unparsable
     * values all give 0.
     */
    public static long systemServerStartElapsed() {
        String value = null;
        try { value = SystemProperties.get("sys.system_server.start_elapsed", ""); } catch (final Throwable ignored) {}
        if (isString(value) != 0 && !value.isEmpty()) {
            long parsed = 0L;
            try { parsed = Long.parseLong(value); } catch (final Throwable ignored) {}
            return parsed;
        }
        return 0L;
    }

    public static Method getDeclaredMethodSafe(final Class<?> owner, final String name,
            final Class<?>[] params) {
        // Failures are reported once through reportReflectionFailure and the nil method or null
        // from the failed lookup is returned.
        if (!(owner instanceof Class)) return (Method) nilValue();
        Method method = null;
        Throwable failure = null;
        try { method = owner.getDeclaredMethod(name, params); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) != 0) {
            reportReflectionFailure(
                owner.getName() + "#" + name,
                describeParams(params),
                failure
            );
        }
        return method;
    }

    public static Class<?> loadClassSafe(final ClassLoader loader, final String name) {
        Class<?> type = null;
        Throwable failure = null;
        try {
            // The class is loaded without running its static initialiser, so looking a class up
            // has no side effects in the host.
            type = Class.forName(name, false, loader);
        } catch (final Throwable t) {
            failure = t;
        }
        if (isThrowable(failure) != 0) {
            reportReflectionFailure(name, "class", failure);
        }
        return type;
    }

    // Logs each distinct reflection failure once.
    public static void reportReflectionFailure(final String subject, final String expected,
            final Throwable failure) {
        // Reflective calls wrap the real error, so the cause is unwrapped first to classify it
        // correctly.
        var cause = failure;
        if (cause instanceof InvocationTargetException && isThrowable(cause.getCause()) != 0) {
            cause = cause.getCause();
        }
        var status = "THREW";
        // Classification: not-found exceptions or no cause at all give ABSENT, access or security
        // exceptions give DENIED, anything else gives THREW.
        if (isThrowable(cause) == 0 || cause instanceof ClassNotFoundException || cause instanceof NoSuchMethodException || cause instanceof NoSuchFieldException) {
            status = "ABSENT";
        } else if (cause instanceof IllegalAccessException || cause instanceof SecurityException) {
            status = "DENIED";
        }
        final var key = status + " " + subject + " " + expected;
        // The key joins status, subject and expectation, so the same failure seen on every frame
        // or every notification is logged only once per process.
        if (!Runtime.reported.add(asKey(key))) return;
        logInfo(concatFour("Reflection " + status + ": " + subject + " expected=" + expected
            + ", sdk=" + intToString(sdkVersion())
            + ", fingerprint=", Build.FINGERPRINT,
            ", cause=", describeThrowable(cause)));
    }

    public static String describeParams(final Class<?>[] params) {
        final var joiner = new StringJoiner(", ", "(", ")");
        for (final Class<?> param : params) {
            joiner.add(!(param instanceof Class) ? "?" : param.getName());
        }
        return joiner.toString();
    }

    /**
     * Only API 36 and 37 enable the SystemUI hooks, since those hook private SystemUI classes by
     * name.
     */
    public static int isSupportedSdk() {
        final var sdk = sdkVersion();
        return sdk == 36 || sdk == 37 ? 1 : 0;
    }

    public static void polishSystemUi(final ClassLoader loader) {
        if (isSupportedSdk() == 0) {
            logInfo("SystemUI polish left off on " + describeSdk());
            return;
        }
        installSystemUiHooks(loader);
    }

    /**
     * The three polish hooks are independent; each logs and gives up on its own when its classes
     * are missing.
     */
    public static void installSystemUiHooks(final ClassLoader loader) {
        hookProgressBar(loader);
        hookWavyProgress(loader);
        hookChipColors(loader);
    }

    public static String describeSdk() {
        switch (sdkVersion()) {
            case 36:
                return "Android 16 (API 36), promotion requested through setColorized";
            case 37:
                return "Android 17 (API 37), promotion requested through setRequestPromotedOngoing";
            default:
                return "unverified API " + intToString(sdkVersion())
                    + ", following API 37 for promotion and leaving the SystemUI polish off";
        }
    }

    /**
     * API 36 asks for promotion through setColorized; every other level looks up
     * setRequestPromotedOngoing(boolean) reflectively and returns 0 with one logged failure when
     * it is missing or throws.
     */
    public static int requestPromotion(final Notification.Builder builder) {
        if (sdkVersion() == 36) {
            builder.setColorized(true);
            return 1;
        }
        final Class<?> type = builder.getClass();
        final Class<?>[] params = new Class<?>[] { boolean.class };
        Method method = null;
        Throwable failure = null;
        try { method = type.getMethod("setRequestPromotedOngoing", params); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) == 0) {
            try { method.invoke(builder, new Object[] { Boolean.TRUE }); } catch (final Throwable t) { failure = t; }
            if (isThrowable(failure) == 0) return 1;
        }
        reportReflectionFailure(type.getName() + "#setRequestPromotedOngoing", describeParams(params), failure);
        return 0;
    }

    /**
     * Registers the animator under the bar and its frame data under the animator before start,
     * because the first update can arrive during start.
     */
    public static void startProgressAnimation(final ProgressBar bar, final Bundle model, final int current, final int target) {
        final var animator = ValueAnimator.ofInt(current, target);
        animator.setInterpolator(createInterpolator());
        animator.setDuration(computeAnimDuration());
        animator.addUpdateListener(new LiveUpdateHook(ANIM_FRAME));
        // Runtime.running holds one animator per bar, so a new progress change can find and cancel
        // the previous animation.
        Runtime.running.put(bar, animator);
        Runtime.animFrames.put(animator, new Object[] { bar, model, Integer.valueOf(target) });
        animator.start();
    }

    public static TimeInterpolator createInterpolator() {
        return new LiveUpdateHook(SPRING);
    }

    /**
     * Uses only name lookup, since DexKit is never opened in SystemUI; the resolved method is
     * stored so animation frames can call the original setter.
     */
    public static void hookProgressBar(final ClassLoader loader) {
        final var apply = resolveMethod(nullBridge(), loader,
            "com.android.internal.widget.NotificationProgressBar", "setProgressModel",
            singletonArray("android.os.Bundle"), emptyStringArray());
        Runtime.setProgressModel = apply;
        if (hookIfFound(apply, new LiveUpdateHook(PROGRESS)) == 0) {
            logInfo("Progress bar animation unavailable; the bar jumps between updates");
            return;
        }
        logInfo("Animating the host progress bar in " + SYSTEM_UI);
    }

    /**
     * Applies one frame through the hooked setter; on failure the animation is unregistered and
     * cancelled so a broken bar does not keep throwing every frame.
     */
    public static void applyProgressFrame(final ProgressBar bar, final Bundle model, final ValueAnimator animator) {
        // The flag makes interceptProgressSet pass this call straight through instead of treating
        // it as a new target and restarting the animation.
        Runtime.applyingFrame = 1;
        Throwable failure = null;
        try { Runtime.setProgressModel.invoke(bar, singletonObjectArray(model)); } catch (final Throwable t) { failure = t; }
        Runtime.applyingFrame = 0;
        if (isThrowable(failure) == 0) return;
        removeAnimation(bar, animator);
        animator.cancel();
        logInfo("Progress animation stopped: " + describeThrowable(failure));
    }

    /**
     * Frame data is the bar, the target model and the target value; an animator with no entry was
     * already replaced or finished and is ignored.
     */
    public static void onAnimationFrame(final ValueAnimator animator) {
        final Object entry = Runtime.animFrames.get(animator);
        if (!(entry instanceof Object[])) return;
        final Object[] frame = (Object[]) entry;
        final Object owner = frame[0];
        final var bar = (ProgressBar) owner;
        final var model = (Bundle) frame[1];
        final int target = (Integer) frame[2];
        final int value = (Integer) animator.getAnimatedValue();
        applyProgressFrame(bar, withProgress(model, value), animator);
        // Unregisters on reaching the target; removeAnimation only drops the bar's entry if it
        // still maps to this animator.
        if (value == target) removeAnimation(owner, animator);
    }

    /**
     * Copies the model so the host's Bundle is never changed; only the "progress" key differs.
     */
    public static Bundle withProgress(final Bundle model, final int progress) {
        final var out = new Bundle(model);
        out.putInt("progress", progress);
        return out;
    }

    /**
     * The two-argument remove deletes the bar's entry only while it still maps to this animator,
     * so a newer animation started for the same bar is kept.
     */
    public static void removeAnimation(final Object bar, final Object animator) {
        Runtime.running.remove(bar, animator);
        Runtime.animFrames.remove(animator);
    }

    /**
     * Host notifications are told apart in SystemUI by the package name of the view's context.
     */
    public static int isForkView(final View view) {
        return stringsEqual(HOST_PACKAGE, view.getContext().getPackageName());
    }

    /**
     * Every field and method of the progress drawable must resolve before anything is stored or
     * hooked, since drawWavyProgress uses all of them without further checks.
     */
    public static void hookWavyProgress(final ClassLoader loader) {
        final var drawable = loadClassSafe(loader, "com.android.internal.widget.NotificationProgressDrawable");
        final var part = loadClassSafe(loader, "com.android.internal.widget.NotificationProgressDrawable$DrawablePart");
        final var segment = loadClassSafe(loader, "com.android.internal.widget.NotificationProgressDrawable$DrawableSegment");
        Runtime.wSegment = segment;
        final var parts = getAccessibleField(drawable, "mParts");
        final var dot = getAccessibleField(drawable, "mEndDotColor");
        final var faded = getAccessibleField(segment, "mFaded");
        final var start = getNoArgMethod(part, "getStart");
        final var end = getNoArgMethod(part, "getEnd");
        final var color = getNoArgMethod(part, "getColor");
        final var ready = isFieldPresent(parts) != 0 && isFieldPresent(dot) != 0
            && isFieldPresent(faded) != 0 && isFound(start) != 0 && isFound(end) != 0 && isFound(color) != 0;
        if (!ready) {
            logInfo("Wavy progress unavailable; the bar stays flat");
            return;
        }
        Runtime.wParts = parts;
        Runtime.wEndDot = dot;
        Runtime.wFaded = faded;
        Runtime.wStart = start;
        Runtime.wEnd = end;
        Runtime.wColor = color;
        final var paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Runtime.wPaint = paint;
        Runtime.wPath = new android.graphics.Path();
        // Hooked only after the reflection handles and the shared Paint and Path exist, because
        // the draw hook reads them on every frame.
        final var draw = resolveMethod(nullBridge(), loader,
            "com.android.internal.widget.NotificationProgressDrawable", "draw",
            singletonArray("android.graphics.Canvas"), emptyStringArray());
        if (hookIfFound(draw, new LiveUpdateHook(WAVY_PROGRESS)) == 0) {
            logInfo("Wavy progress unavailable; the bar stays flat");
            return;
        }
        logInfo("Drawing the host progress bar as a wave in " + SYSTEM_UI);
    }

    // Draws the progress parts itself; returns the first failure, or null when done.
    public static Throwable drawWavyProgress(final Drawable self, final Canvas canvas, final View host) {
        // Draws on the drawable's bounds, vertically centred; every reflective read returns its
        // failure so the caller can count it and fall back to the original draw.
        final Rect bounds = self.getBounds();
        final var centerY = bounds.exactCenterY();
        final var density = host.getResources().getDisplayMetrics().density;
        // All sizes scale with density: at density 2.75 the stroke is 11 px, the wavelength 110 px
        // and the largest amplitude 8.25 px.
        final var strokeWidth = 4f * density;
        final var paint = Runtime.wPaint;
        paint.setStrokeWidth(strokeWidth);
        final var animate = ValueAnimator.areAnimatorsEnabled();
        final var waveLength = 40f * density;
        // The phase advances one full wavelength per second of uptime, so the wave moves; with
        // animators disabled it stays at 0 and the wave is still.
        var phase = waveLength * Long.remainderUnsigned(SystemClock.uptimeMillis(), 1000L) / 1000f;
        if (!animate) phase = 0f;
        Object parts = null;
        Throwable failure = null;
        try { parts = Runtime.wParts.get(self); } catch (final Throwable t) { failure = t; }
        if (failure instanceof Throwable) return failure;
        final var items = (List<?>) parts;
        final var count = items.size();
        final float left = bounds.left;
        // Clamped to at least 1 so edgeFade never divides by zero for an empty bounds width.
        final float extent = Math.max(1, bounds.width());
        final Object[] none = new Object[] {};
        final var path = Runtime.wPath;
        for (var i = 0; i < count; i ++) {
            final var part = items.get(i);
            Object startValue = null;
            try { startValue = Runtime.wStart.invoke(part, none); } catch (final Throwable t) { failure = t; }
            if (failure instanceof Throwable) return failure;
            final var start = left + (Float) startValue;
            Object stop = null;
            try { stop = Runtime.wEnd.invoke(part, none); } catch (final Throwable t) { failure = t; }
            if (failure instanceof Throwable) return failure;
            final var stopX = left + (Float) stop;
            // Parts whose end lies before their start are skipped; zero-width parts still draw.
            if (start > stopX) continue;
            Object color = null;
            try { color = Runtime.wColor.invoke(part, none); } catch (final Throwable t) { failure = t; }
            if (failure instanceof Throwable) return failure;
            paint.setColor((Integer) color);
            // Parts that are not segments are points and are drawn as filled dots as wide as the
            // part.
            if (!Runtime.wSegment.isInstance(part)) {
                drawDot(canvas, paint, (start + stopX) / 2f, centerY, (stopX - start) / 2f);
                continue;
            }
            Object isFaded = null;
            try { isFaded = Runtime.wFaded.get(part); } catch (final Throwable t) { failure = t; }
            if (failure instanceof Throwable) return failure;
            // Faded segments, such as the not-yet-reached remainder, are drawn as a flat rounded
            // line.
            if ((Boolean) isFaded) {
                drawRoundedLine(canvas, paint, start, stopX, centerY, strokeWidth);
                continue;
            }
            // The amplitude fades near the bar's ends based on where the segment stops, so the
            // wave flattens as progress approaches 0% or 100%.
            final var edge = edgeFade((stopX - left) / extent);
            final var amplitude = 3f * density * edge;
            drawWaveSegment(canvas, paint, path, start, stopX, centerY,
                strokeWidth, amplitude, waveLength, phase + left);
        }
        int endDot = 0;
        try { endDot = Runtime.wEndDot.getInt(self); } catch (final Throwable t) { failure = t; }
        if (failure instanceof Throwable) return failure;
        if (endDot != 0) {
            paint.setColor(endDot);
            final float right = bounds.right;
            final var radius = strokeWidth / 2f;
            drawDot(canvas, paint, right - radius, centerY, radius);
        }
        // With animators enabled the host view is redrawn after 16 ms to keep the wave moving at
        // about 60 frames per second.
        if (animate) host.postInvalidateDelayed(16L);
        // The nil value signals success; interceptWaveDraw then skips the original draw.
        return (Throwable) nilValue();
    }

    /**
     * Insets both ends by half the stroke so round caps stay within the segment; a segment shorter
     * than the stroke becomes a dot.
     */
    public static void drawRoundedLine(final Canvas canvas, final Paint paint,
            final float left, final float right, final float y, final float strokeWidth) {
        final var inset = strokeWidth / 2f;
        final var start = left + inset;
        final var end = right - inset;
        if (end <= start) {
            drawDot(canvas, paint, (left + right) / 2f, y, inset);
            return;
        }
        canvas.drawLine(start, y, end, y, paint);
    }

    /**
     * Switches the shared paint to fill only for the circle and restores its style, because the
     * same Paint is reused for stroked lines and waves.
     */
    public static void drawDot(final Canvas canvas, final Paint paint,
            final float x, final float y, final float radius) {
        final var style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(style);
    }

    /**
     * Builds the wave as a polyline in the shared Path, rewound first so no earlier segment is
     * redrawn.
     */
    public static void drawWaveSegment(final Canvas canvas, final Paint paint, final android.graphics.Path path,
            final float left, final float right, final float y, final float strokeWidth,
            final float amplitude, final float waveLength, final float phase) {
        final var inset = strokeWidth / 2f;
        final var start = left + inset;
        final var end = right - inset;
        if (end <= start) {
            drawDot(canvas, paint, (left + right) / 2f, y, inset);
            return;
        }
        path.rewind();
        var first = true;
        var x = start;
        while (true) {
            // The sine is taken over absolute x minus the phase, so adjacent segments join into
            // one continuous wave.
            final var angle = 2.0 * Math.PI * (x - phase) / waveLength;
            final var py = y + amplitude * (float) Math.sin(angle);
            if (first) {
                path.moveTo(x, py);
                first = false;
            } else {
                path.lineTo(x, py);
            }
            if (x >= end) break;
            // Samples every 2 px and lands exactly on the end, so the last point always sits at
            // the inset end.
            x = Math.min(end, x + 2f);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Ramps up over the first 10% and down over the last 5%: progress 0.05 gives 0.5, 0.98 gives
     * 0.4 and 1.0 gives 0.
     */
    public static float edgeFade(final float progress) {
        final var inner = 0.10f;
        final var outer = 0.05f;
        final var fade = Math.min(Math.min(1f, progress / inner), Math.min(1f, (1f - progress) / outer));
        return Math.max(0f, fade);
    }

    /**
     * Hooks every declared constructor of the active chip model that takes a colours parameter, so
     * the colours can be swapped as the chip is built.
     */
    public static void hookChipColors(final ClassLoader loader) {
        final Class<?> active = loadClassSafe(loader,
            "com.android.systemui.statusbar.chips.ui.model.OngoingActivityChipModel$Active");
        final Class<?> colors = loadClassSafe(loader,
            "com.android.systemui.statusbar.chips.ui.model.ColorsModel");
        final Class<?> custom = loadClassSafe(loader,
            "com.android.systemui.statusbar.chips.ui.model.ColorsModel$Custom");
        Runtime.cColors = colors;
        Runtime.cCustom = custom;
        if (!(active instanceof Class) || !(colors instanceof Class) || !(custom instanceof Class)) {
            logInfo("Chip colours unavailable; the chip keeps the system colours");
            return;
        }
        Constructor<?>[] ctors = null;
        try { ctors = active.getDeclaredConstructors(); } catch (final Throwable ignored) {}
        final var hooker = new LiveUpdateHook(CHIP_COLORS);
        var installed = 0;
        for (final Constructor<?> ctor : ctors) {
            final var params = Arrays.asList(ctor.getParameterTypes());
            final var idx = params.indexOf(colors);
            if (idx < 0) continue;
            installed += installHook(ctor, hooker);
        }
        if (installed == 0) {
            logInfo("Chip colours unavailable; the chip keeps the system colours");
            return;
        }
        logInfo("Colouring the host status bar chip in " + SYSTEM_UI);
    }

    /**
     * Swaps the colours argument only for chips whose String arguments carry the host package
     * marker; missing colours or other chips pass through unchanged.
     */
    public static Object replaceChipColors(final XposedInterface.Chain chain) {
        final var idx = Arrays.asList(chain.getExecutable().getParameterTypes())
            .indexOf(Runtime.cColors);
        final var args = chain.getArgs().toArray();
        // The index is looked up per constructor because the colours parameter position may differ
        // between overloads.
        if (idx < 0 || idx >= args.length || hasForkMarker(args) == 0) return chain.proceed();
        final var replacement = getChipColors(resolveDarkFlag());
        if (!(replacement instanceof Object)) return chain.proceed();
        args[idx] = replacement;
        return chain.proceed(args);
    }

    // Falls back to sun.misc.Unsafe when no constructor can be called.
    public static Object allocateInstance(final Class<?> type) {
        if (!(type instanceof Class)) return nilValue();
        // A constructor call with default arguments is tried first.
        final var ready = instantiateWithConstructor(type);
        if (ready instanceof Object) return ready;
        Class<?> unsafeClass = null;
        try { unsafeClass = Class.forName("sun.misc.Unsafe"); } catch (final Throwable ignored) {}
        // The field lookup and Unsafe calls fail quietly; only the final allocation failure is
        // reported.
        final var field = getAccessibleField(unsafeClass, "theUnsafe");
        final var none = nilValue();
        Object unsafe = null;
        try { unsafe = field.get(none); } catch (final Throwable ignored) {}
        final Class<?>[] params = new Class<?>[1];
        Class<?> classClass = null;
        try { classClass = Class.forName("java.lang.Class"); } catch (final Throwable ignored) {}
        params[0] = classClass;
        Method allocate = null;
        try { allocate = unsafeClass.getMethod("allocateInstance", params); } catch (final Throwable ignored) {}
        final var args = singletonObjectArray(type);
        Object out = null;
        Throwable failure = null;
        try { out = allocate.invoke(unsafe, args); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) != 0) {
            reportReflectionFailure(type.getName(), "allocation without a constructor", failure);
            return nilValue();
        }
        return out;
    }

    // Calls the constructor with the fewest parameters, passing default values.
    public static Object instantiateWithConstructor(final Class<?> type) {
        Constructor<?>[] all = null;
        Throwable failure = null;
        try { all = type.getDeclaredConstructors(); }
        catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) != 0) {
            reportReflectionFailure(type.getName(), "declared constructors", failure);
            return nilValue();
        }
        if (all.length == 0) return nilValue();
        // Starts from the first constructor and replaces it only with one that has strictly fewer
        // parameters, so ties keep the earlier one.
        var best = all[0];
        for (var i = 1; i < all.length; i ++) {
            Constructor<?> ctor = all[i];
            final var ctorArgs = ctor.getParameterCount();
            final var bestArgs = best.getParameterCount();
            if (ctorArgs >= bestArgs) ctor = best;
            best = ctor;
        }
        try { best.setAccessible(true); } catch (final Throwable ignored) {}
        final var types = best.getParameterTypes();
        final var args = new Object[types.length];
        // Primitive parameters get zero values and all other parameters get the nil value.
        for (var i = 0; i < args.length; i ++) {
            args[i] = defaultValueFor(types[i]);
        }
        Object out = null;
        Throwable failureAlloc = null;
        try { out = best.newInstance(args); } catch (final Throwable t) { failureAlloc = t; }
        if (isThrowable(failureAlloc) != 0) {
            reportReflectionFailure(type.getName() + "#<init>", describeParams(types), failureAlloc);
        }
        return out;
    }

    /**
     * Writes a declared field of the instance's own class by name; a missing field skips the write
     * and reports the lookup failure as an int field write failure.
     */
    public static int setIntField(final Object instance, final String name, final int value) {
        final var type = instance.getClass();
        Field field = null;
        Throwable failure = null;
        try { field = type.getDeclaredField(name); } catch (final Throwable t) { failure = t; }
        final var missing = isThrowable(failure);
        try { field.setAccessible(true); } catch (final Throwable ignored) {}
        if (missing == 0) try { field.setInt(instance, value); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) != 0) {
            reportReflectionFailure(type.getName() + "#" + name, "int field write", failure);
            return 0;
        }
        return 1;
    }

    // Returns the arguments with the host notification replaced by the Live Update, or null.
    public static Object[] buildNotificationArgs(final XposedInterface.Chain chain) {
        final Object[] state = Runtime.snapshot;
        final var active = intAt(state, 0, 0);
        final var percent = intAt(state, 1, -1);
        // Only an active sync at 0 to 99% promotes; inactive state, an unknown (-1) or complete
        // percent passes the original notification through and resets the logged percent.
        if (active == 0 || percent < 0 || percent >= 100) {
            Runtime.lastPromoted = -1; return nullArray();
        }
        done: {
            final var args = chain.getArgs();
            // Both startForeground overloads carry the notification at index 1; anything else
            // falls through to an unchanged call.
            if (args.size() <= 1) break done;
            final Object value = args.get(1);
            if (!(value instanceof Notification)) break done;
            final var notification = (Notification) value;
            // Only the host's persistent channel is rewritten, so other foreground notifications
            // of the host stay as they are.
            if (stringsEqual(CHANNEL_PERSISTENT, notification.getChannelId()) == 0) break done;
            final Object self = chain.getThisObject();
            if (!(self instanceof Context)) break done;
            final var context = (Context) self;
            final Object manager = context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!(manager instanceof NotificationManager)) break done;
            ensureChannel((NotificationManager) manager);
            final Object[] out = args.toArray();
            final var direction = intAt(state, 2, 0);
            final var folders = getFolderList(state);
            final var lu = buildLiveUpdate(context, notification, percent, direction, folders);
            if (!(lu instanceof Notification)) break done;
            out[1] = lu;
            // Logs only when the percent changes, so repeated updates at the same value add no log
            // lines.
            if (Runtime.lastPromoted != percent) {
                Runtime.lastPromoted = percent;
                logInfo("Live Update at " + intToString(percent) + "%, direction="
                    + directionName(direction) + ", folders=" + stringOf(folders));
            }
            return out;
        }
        return nullArray();
    }

    /**
     * Direction codes come from computeCompletionFlags: 1 local folders still need data, 2 remote
     * devices still need data, 3 both.
     */
    public static String directionName(final int direction) {
        final var isDownload = direction == 1;
        final var isUpload = direction == 2;
        final var isMix = direction == 3;
        return isDownload ? "DOWNLOAD" : isUpload ? "UPLOAD" : isMix ? "BOTH" : "NONE";
    }

    /**
     * Index 3 of the snapshot holds the syncing folder labels; no snapshot yields an empty list.
     */
    public static List<String> getFolderList(final Object[] value) {
        if (!(value instanceof Object[])) return Collections.emptyList();
        return (List<String>) value[3];
    }

    /**
     * Falls back to dark (1) when no current Application is available.
     */
    public static int resolveDarkFlag() {
        Application app = null;
        try { app = ActivityThread.currentApplication(); } catch (final Throwable ignored) {}
        if (!(app instanceof Context)) return 1;
        return isDarkMode(app);
    }

    public static Object interceptNotify(final XposedInterface.Chain chain) {
        final var args = buildNotificationArgs(chain);
        if (!(args instanceof Object[])) return chain.proceed();
        return chain.proceed(args);
    }

    /**
     * Creates the Live Update channel once; an existing channel is returned early, so settings
     * already on the device are left as they are.
     */
    public static void ensureChannel(final NotificationManager manager) {
        final var existing = manager.getNotificationChannel(CHANNEL_LIVE);
        if (existing instanceof NotificationChannel) return;
        final var channel = new NotificationChannel(
            CHANNEL_LIVE,
            "Sync progress",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(
            "Live Update showing Syncthing transfer progress in the status bar");
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(
            (Uri) nilValue(),
            (AudioAttributes) nilValue()
        );
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /**
     * Only the snapshot's existence is checked, so the index must be one of the four stored slots.
     */
    public static int intAt(final Object[] source, final int index, final int fallback) {
        if (!(source instanceof Object[])) return fallback;
        return (Integer) source[index];
    }

    public static Notification buildLiveUpdate(final Context context, final Notification source,
            final int percent, final int direction, final List<String> folders) {
        Notification.Builder builder = null;
        Throwable failure = null;
        try { builder = Notification.Builder.recoverBuilder(context, source); }
        catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) == 0) {
            builder.setChannelId(CHANNEL_LIVE);
            builder.setShortCriticalText(intToString(percent) + "%");
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            // A failed promotion request is logged once per process and the notification is still
            // built as an ordinary one.
            final var promoted = requestPromotion(builder);
            if (Runtime.requestFailLogged == 0 && promoted == 0) {
                Runtime.requestFailLogged = 1;
                logInfo("Promotion could not be requested on " + describeSdk()
                    + "; the Live Update stays an ordinary notification");
            }
            applyProgressStyle(context, source, builder, percent, direction, folders);
            final var fallback = buildFallbackNotification(context, source, percent);
            // The simplified notification becomes the public version shown where private content
            // is hidden.
            if (fallback instanceof Notification) builder.setPublicVersion(fallback);
            Notification lu = null;
            try { lu = builder.build(); } catch (final Throwable t) { failure = t; }
            if (isThrowable(failure) == 0) return lu;
        }
        logInfo("Live Update skipped: " + describeThrowable(failure));
        return nullNotification();
    }

    public static Notification nullNotification() {
        return (Notification) nilValue();
    }

    /**
     * Built on the Live Update channel with the host's icon and title, a generic status line and
     * the percent; build failures return nil and the public version is simply left unset.
     */
    public static Notification buildFallbackNotification(final Context context,
            final Notification original, final int percent) {
        final var builder = new Notification.Builder(context, CHANNEL_LIVE);
        builder.setSmallIcon(original.getSmallIcon());
        builder.setContentTitle(original.extras.getCharSequence(Notification.EXTRA_TITLE));
        final var text = buildStatusText(context, List.of("Syncing files"));
        builder.setContentText(text);
        builder.setShortCriticalText(intToString(percent) + "%");
        builder.setOngoing(true);
        Notification out = null;
        Throwable failure = null;
        try { out = builder.build(); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) != 0) return nullNotification();
        return out;
    }

    /**
     * Uses a single 1000-unit segment, so percent times 10 maps 0–99% onto it; light and dark mode
     * get different accent colours.
     */
    public static void applyProgressStyle(final Context context, final Notification original,
            final Notification.Builder builder, final int percent, final int direction,
            final List<String> folders) {
        final var dark = isDarkMode(context);
        final var color = selectByFlag(dark, 0xFF00628F, 0xFF8CCDFF);
        builder.setColor(color);
        final var segment = new Notification.ProgressStyle.Segment(1000);
        segment.setColor(color);
        final var segments = List.of(segment);
        final var style = new Notification.ProgressStyle();
        style.setProgressSegments(segments);
        style.setProgress(percent * 10);
        final var smallIcon = original.getSmallIcon();
        final var tracker = buildTrackerIcon(context, smallIcon, dark);
        style.setProgressTrackerIcon(tracker);
        // Direction 1 draws from the remote device to this device, directions 2 and 3 from this
        // device to the remote; direction 0 adds no endpoint icons.
        if (direction != 0) {
            if (direction == 1) {
                final var start = buildEndpointIcon(context, 1, dark);
                style.setProgressStartIcon(start);
                final var end = buildEndpointIcon(context, 0, dark);
                style.setProgressEndIcon(end);
            } else {
                final var start = buildEndpointIcon(context, 0, dark);
                style.setProgressStartIcon(start);
                final var end = buildEndpointIcon(context, 1, dark);
                style.setProgressEndIcon(end);
            }
        }
        builder.setStyle(style);
        final var text = buildStatusText(context, folders);
        if (isString(text) != 0) builder.setContentText(text);
        final var badged = buildBadgedIcon(context, smallIcon, direction);
        if (isIcon(badged) != 0) builder.setSmallIcon(badged);
    }

    public static Icon buildBadgedIcon(final Context context, final Icon smallIcon, final int direction) {
        // Badged icons are cached per direction only, so the first rendered small icon is reused
        // for later calls with the same direction.
        if (direction == 0 || isIcon(smallIcon) == 0) return smallIcon;
        final var key = buildKey("badge", direction, 0);
        final var cached = getCachedIcon(key);
        if (isIcon(cached) != 0) return cached;
        final var drawable = loadIconDrawable(smallIcon, context);
        if (!(drawable instanceof Drawable)) return smallIcon;
        // All generated icons are 96 by 96 pixels.
        final var size = 96;
        final var bitmap = createIconBitmap();
        final var canvas = createCanvas(bitmap);
        final var mutable = drawable.mutate();
        // The host icon is tinted white so the arrows cut into it below stay readable.
        mutable.setTint(Color.WHITE);
        mutable.setBounds(0, 0, size, size);
        Throwable failure = null;
        try { mutable.draw(canvas); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) != 0) return smallIcon;
        // Punches a clear circle into the lower right of the icon and draws the direction arrows
        // inside it.
        drawBadgeBackground(canvas, direction);
        final var icon = Icon.createWithBitmap(bitmap);
        cacheIcon(key, icon);
        return icon;
    }

    public static void drawBadgeBackground(final Canvas canvas, final int direction) {
        final var gapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR mode erases pixels, so the circle becomes a transparent gap rather than a painted
        // disc.
        gapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        final var iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(Color.WHITE);
        drawStateIcon(canvas, gapPaint, iconPaint, direction);
    }

    public static int isIcon(final Icon value) { return value instanceof Icon ? 1 : 0; }

    public static Icon getCachedIcon(final String key) {
        return (Icon) Runtime.icons.get(asKey(key));
    }

    /**
     * Keys are kind, direction and dark flag joined without separators, e.g. "endpoint10" for the
     * remote-device icon in light mode.
     */
    public static String buildKey(final String kind, final int direction, final int darkMode) {
        return kind + intToString(direction) + intToString(darkMode);
    }

    public static Drawable loadIconDrawable(final Icon icon, final Context context) {
        if (isIcon(icon) == 0) return nullDrawable();
        Drawable drawable = null;
        try { drawable = icon.loadDrawable(context); } catch (final Throwable ignored) {}
        return drawable;
    }

    public static Drawable nullDrawable() {
        return (Drawable) nilValue();
    }

    public static Bitmap createIconBitmap() {
        return Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
    }

    public static Canvas createCanvas(final Bitmap bitmap) {
        return new Canvas(bitmap);
    }

    /**
     * Direction selects the remote-device or this-device drawable from the module's resources; the
     * icon sits on a filled circle with an 18 px inset, leaving a 60 px glyph.
     */
    public static Icon buildEndpointIcon(final Context context, final int direction, final int darkMode) {
        final var key = buildKey("endpoint", direction, darkMode);
        final var cached = getCachedIcon(key);
        if (isIcon(cached) != 0) return cached;
        final var name = direction != 0
            ? "ic_endpoint_remote_device"
            : "ic_endpoint_this_device";
        final var drawable = loadModuleDrawable(context, name);
        final var bg = selectByFlag(darkMode, 0xFFBEE1FF, 0xFF2A4C65);
        final var fg = selectByFlag(darkMode, 0xFF001E2F, 0xFFC9E6FF);
        // A missing drawable yields no icon, and cacheIcon ignores it, so the lookup is tried
        // again next time.
        final var icon = createTintedIcon(1, bg, drawable, fg, 18);
        cacheIcon(key, icon);
        return icon;
    }

    /**
     * Cached per dark flag only, so the first small icon rendered is reused for that mode; it sits
     * on a scalloped background with a 19 px inset.
     */
    public static Icon buildTrackerIcon(final Context context, final Icon smallIcon, final int darkMode) {
        final var key = buildKey("tracker", 0, darkMode);
        final var cached = getCachedIcon(key);
        if (isIcon(cached) != 0) return cached;
        final var drawable = loadIconDrawable(smallIcon, context);
        final var bg = selectByFlag(darkMode, 0xFF00628F, 0xFF8CCDFF);
        final var fg = selectByFlag(darkMode, 0xFFFFFFFF, 0xFF00344E);
        final var icon = createTintedIcon(0, bg, drawable, fg, 19);
        cacheIcon(key, icon);
        return icon;
    }

    /**
     * A non-zero flag picks the second value, so callers pass the light-mode value first and the
     * dark-mode value second.
     */
    public static int selectByFlag(final int flag, final int left, final int right) {
        return (flag != 0) ? right : left;
    }

    public static Icon emptyIcon() { return (Icon) nilValue(); }

    /**
     * Outline 1 draws a plain circle background, outline 0 the scalloped ring; the drawable is
     * tinted and inset on all four sides before drawing.
     */
    public static Icon createTintedIcon(final int outline, final int bgColor, final Drawable drawable,
            final int fgColor, final int inset) {
        if (!(drawable instanceof Drawable)) return emptyIcon();
        final var size = 96;
        final var bitmap = createIconBitmap();
        final var canvas = createCanvas(bitmap);
        final var bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(bgColor);
        final var path = (outline != 0) ? createCirclePath() : createRingPath();
        canvas.drawPath(path, bgPaint);
        final var mutable = drawable.mutate();
        mutable.setTint(fgColor);
        // The drawable is mutated first so the tint and bounds do not leak into other users of the
        // same drawable.
        mutable.setBounds(inset, inset, size - inset, size - inset);
        Throwable failure = null;
        try { mutable.draw(canvas); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) != 0) return emptyIcon();
        return Icon.createWithBitmap(bitmap);
    }

    public static android.graphics.Path createCirclePath() {
        final var path = new android.graphics.Path();
        addCircleTo(path, android.graphics.Path.Direction.CW);
        return path;
    }

    public static void addCircleTo(final android.graphics.Path path, final android.graphics.Path.Direction direction) {
        // The circle fills the whole 96 px bitmap.
        path.addCircle(48.0f, 48.0f, 48.0f, direction);
    }

    public static android.graphics.Path createRingPath() {
        final var path = new android.graphics.Path();
        fillRingPath(path);
        return path;
    }

    // Outline of a circle with nine shallow scallops.
    public static void fillRingPath(final android.graphics.Path path) {
        final var cx = 48.0;
        final var cy = 48.0;
        final var radius = 48.0;
        final var lobes = 9.0;
        final var indent = 0.12F;
        final var steps = 144;
        for (var i = 0; i < steps; i ++) {
            final var theta = 2.0 * Math.PI * i / steps;
            // The radius dips by up to 12% at nine points, between 48 and 42.24 px; 144 steps give
            // 16 points per lobe.
            final var scale = 1.0 - indent * ((1.0 - Math.cos(lobes * theta)) / 2.0);
            final var rr = radius * scale;
            final var px = (float) (cx + rr * Math.sin(theta));
            final var py = (float) (cy - rr * Math.cos(theta));
            if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
        }
        path.close();
    }

    /**
     * Positions the badge at 72% of the icon; the cleared circle has radius 32.64 px and the
     * arrows are 23.04 px.
     */
    public static void drawStateIcon(final Canvas canvas, final Paint clear,
            final Paint fill, final int direction) {
        final var size = 96.0f;
        final var mid = size * 0.72f;
        canvas.drawCircle(mid, mid, size * 0.34f, clear);
        final var arrow = size * 0.24f;
        if (direction == 1) drawArrowIcon(canvas, fill, mid, mid, arrow, 1);
        else if (direction == 2) drawArrowIcon(canvas, fill, mid, mid, arrow, 0);
        else if (direction == 3) {
            // Two smaller arrows sit side by side for both directions, up on the left and down on
            // the right.
            final var offset = arrow * 0.52f;
            final var leg = arrow * 0.88f;
            drawArrowIcon(canvas, fill, mid - offset, mid, leg, 0);
            drawArrowIcon(canvas, fill, mid + offset, mid, leg, 1);
        }
    }

    // Direction 1 points down, 0 points up.
    public static void drawArrowIcon(final Canvas canvas, final Paint paint,
            final float cx, final float cy, final float size, final int direction) {
        // The stem runs from the tail to just past the centre, and the triangle head starts there
        // and ends at the tip.
        final var headHalf = size * 0.72f;
        final var stemHalf = size * 0.26f;
        final var notch = size * 0.1f;
        final float tail;
        final float stemEnd;
        final float tip;
        if (direction == 0) {
            tail = cy + size;
            stemEnd = cy - notch;
            tip = cy - size;
        } else {
            tail = cy - size;
            stemEnd = cy + notch;
            tip = cy + size;
        }
        // min and max let the same call draw the stem whichever way the arrow points.
        canvas.drawRect(cx - stemHalf, Math.min(tail, stemEnd), cx + stemHalf, Math.max(tail, stemEnd), paint);
        final var head = new android.graphics.Path();
        head.moveTo(cx - headHalf, stemEnd);
        head.lineTo(cx + headHalf, stemEnd);
        head.lineTo(cx, tip);
        head.close();
        canvas.drawPath(head, paint);
    }

    public static Object interceptFolderCompletion(final XposedInterface.Chain chain) {
        final var ret = chain.proceed();
        if (ret instanceof Integer) Runtime.folderCompletion = (Integer) ret;
        return ret;
    }

    public static Object captureDeviceCompletion(final XposedInterface.Chain chain) {
        final var ret = chain.proceed();
        if (ret instanceof Integer) Runtime.deviceCompletion = (Integer) ret;
        return ret;
    }

    /**
     * Reads folder id, a Boolean and the folder status before the original setter runs and updates
     * the syncing set from them.
     */
    public static Object interceptStateSet(final XposedInterface.Chain chain) {
        final var args = chain.getArgs();
        if (args.size() >= 3 && args.get(0) instanceof String) {
            final var name = (String) args.get(0);
            updateSyncState(name, Boolean.TRUE.equals(args.get(1)) ? 1 : 0, args.get(2));
        }
        return chain.proceed();
    }

    // Replays the progress change as an animation from the bar's current value.
    public static Object interceptProgressSet(final XposedInterface.Chain chain) {
        // Calls made by applyProgressFrame pass straight through so an animation frame never
        // restarts itself.
        if (Runtime.applyingFrame != 0) return chain.proceed();
        final Object self = chain.getThisObject();
        final var args = chain.getArgs();
        if (!(self instanceof ProgressBar) || args.isEmpty()) return chain.proceed();
        final var bar = (ProgressBar) self;
        final Object value = args.get(0);
        if (!(value instanceof Bundle) || isForkView(bar) == 0) return chain.proceed();
        final var model = (Bundle) value;
        // Any animation still running on this bar is cancelled before a new target is handled, so
        // only one animator drives a bar.
        final Object old = Runtime.running.remove(self);
        if (old instanceof ValueAnimator) {
            Runtime.animFrames.remove(old); ((ValueAnimator) old).cancel();
        }
        final var current = bar.getProgress();
        final var target = model.getInt("progress");
        // Checked before the call proceeds, so this reflects whether the bar already had a model;
        // the first model is shown directly without animating.
        final var hadModel = readField(self, "mProgressModel") instanceof Object;
        final var attached = bar.isAttachedToWindow();
        // Detached bars and unchanged values are not animated.
        if (!hadModel || !attached || current == target) return chain.proceed();
        // The new model is applied at the current progress first, so the bar takes the new
        // segments and colours at once and then animates toward the target.
        final var result = chain.proceed(singletonObjectArray(withProgress(model, current)));
        startProgressAnimation(bar, model, current, target);
        return result;
    }

    /**
     * Feeds the notification update's arguments into the snapshot before the host continues.
     */
    public static Object interceptNotificationUpdate(final XposedInterface.Chain chain) {
        onNotificationUpdate(chain.getArgs());
        return chain.proceed();
    }

    /**
     * Caches folder labels from the config list before the host processes it.
     */
    public static Object interceptLabelList(final XposedInterface.Chain chain) {
        final var args = chain.getArgs();
        if (!args.isEmpty() && args.get(0) instanceof List) {
            cacheFolderLabels((List<?>) args.get(0));
        }
        return chain.proceed();
    }

    /**
     * Stores how many bytes each remote device still needs per folder, keyed "u:device/folder",
     * for the upload rate and ETA.
     */
    public static Object recordUploadNeed(final XposedInterface.Chain chain) {
        final var args = chain.getArgs();
        if (args.size() >= 3) {
            final var device = args.get(0);
            final var folder = args.get(1);
            final var info = args.get(2);
            setNeedBytes("u:" + stringOf(device) + "/" + stringOf(folder), readField(info, "needBytes"));
        }
        return chain.proceed();
    }

    /**
     * Replaces the draw only for host progress bars while the wave is not disabled; any failure
     * falls back to the original flat drawing.
     */
    public static Object interceptWaveDraw(final XposedInterface.Chain chain) {
        final Object self = chain.getThisObject();
        if (Runtime.wDisabled == 0 && self instanceof Drawable) {
            final var drawable = (Drawable) self;
            final var host = findRootCallback(drawable);
            final var args = chain.getArgs();
            if (host instanceof View && !args.isEmpty() && args.get(0) instanceof Canvas
                    && isForkView((View) host) != 0) {
                final var failure = drawWavyProgress(drawable, (Canvas) args.get(0), (View) host);
                // Returning without proceeding suppresses the original draw, since the wave
                // already covers the bar.
                if (isThrowable(failure) == 0) return nilValue();
                recordWavyFailure(failure);
            }
        }
        return chain.proceed();
    }

    /**
     * Walks up through nested drawable callbacks until it reaches the owning non-drawable
     * callback, normally the view.
     */
    public static Object findRootCallback(final Drawable part) {
        Drawable.Callback current = part.getCallback();
        while (current instanceof Drawable) {
            current = ((Drawable) current).getCallback();
        }
        return current;
    }

    /**
     * The first two failures are logged and the next frame tries again; on the third failure the
     * wave is turned off for the rest of the process.
     */
    public static void recordWavyFailure(final Throwable t) {
        Runtime.wFailures++;
        if (Runtime.wFailures < 3) {
            logInfo("Wavy progress skipped: " + describeThrowable(t));
            return;
        }
        Runtime.wDisabled = 1;
        logError("Wavy progress disabled after " + intToString(Runtime.wFailures)
            + " failed draws; the bar stays flat", t);
    }

    public static void updateSyncState(final String id, final int success, final Object value) {
        if (id.isEmpty()) return;
        final var state = readField(value, "state");
        final int busy;
        if (!(state instanceof String)) busy = 0;
        else busy = stringEqualsObject("syncing", state) | stringEqualsObject("sync-preparing", state);
        final Set set = Runtime.syncing;
        final var key = asKey(id);
        if (busy != 0 && success == 0) {
            set.add(key);
            setNeedBytes("d:" + id, readField(value, "needBytes"));
        } else {
            set.remove(key);
            setNeedBytes("d:" + id, nilValue());
        }
    }

    /**
     * Folders without an id are skipped; a blank or missing label falls back to the id.
     */
    public static void cacheFolderLabels(final List<?> folders) {
        final var count = folders.size();
        final Map labels = Runtime.labels;
        for (var i = 0; i < count; i ++) {
            final var folder = folders.get(i);
            final var id = readField(folder, "id");
            if (!(id instanceof String) || ((String) id).isEmpty()) continue;
            final var raw = readField(folder, "label");
            final var label = (raw instanceof String && !((String) raw).isEmpty()) ? raw : id;
            labels.put(id, label);
        }
    }

    /**
     * Only positive byte counts are kept; zero, negative or non-numeric values remove the key, so
     * finished folders drop out of the totals.
     */
    public static void setNeedBytes(final String key, final Object value) {
        final Map need = Runtime.need;
        if (value instanceof Number) {
            final var bytes = ((Number) value).longValue();
            if (bytes > 0L) {
                need.put(key, Long.valueOf(bytes));
                return;
            }
        }
        need.remove(key);
    }

    // Reads a declared field by name, caching the Field per class.
    public static Object readField(final Object instance, final String name) {
        // A missing instance is returned as is, so chained reads on a missing object yield the nil
        // value.
        if (!(instance instanceof Object)) return instance;
        final Class<?> type = instance.getClass();
        final Map fieldCache = Runtime.fieldCache;
        final Object cachedFields = fieldCache.get(type);
        final Map fields;
        // The per-class map is created on first use; only resolved fields are cached, so a missing
        // field is looked up again each time but logged only once.
        if (!(cachedFields instanceof Map)) {
            fields = new ConcurrentHashMap<>();
            fieldCache.put(type, fields);
        } else {
            fields = (Map) cachedFields;
        }
        final Object cached = fields.get(name);
        Field field = null;
        Throwable failure = null;
        if (!(cached instanceof Field)) {
            try { field = type.getDeclaredField(name); } catch (final Throwable t) { failure = t; }
            if (isThrowable(failure) != 0) {
                reportReflectionFailure(type.getName() + "#" + name, "field read", failure);
                return nilValue();
            }
            try { field.setAccessible(true); } catch (final Throwable t) { failure = t; }
            if (isThrowable(failure) != 0) {
                reportReflectionFailure(type.getName() + "#" + name, "field read", failure);
                return nilValue();
            }
            fields.put(name, field);
        } else {
            field = (Field) cached;
        }
        Object value = null;
        try { value = field.get(instance); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) == 0) return value;
        reportReflectionFailure(type.getName() + "#" + name, "field read", failure);
        return nilValue();
    }

    /**
     * Needs at least four arguments: the service, a Boolean and two ints, the last being the
     * completion sample.
     */
    public static void onNotificationUpdate(final List<?> args) {
        if (args.size() >= 4) {
            final var started = args.get(1);
            // The sample is taken only when the Boolean is false; otherwise the previous
            // completion is kept.
            final var notStarted = Boolean.FALSE.equals(started);
            final var sample = args.get(3);
            if (notStarted && sample instanceof Integer) {
                Runtime.lastCompletion = (Integer) sample;
            }
            final var active = stringsEqual("ACTIVE", readSyncState(args.get(0)));
            // Any state other than "ACTIVE", including an unreadable one, marks completion unknown
            // so no Live Update is shown.
            if (active == 0) Runtime.lastCompletion = -1;
            updateRateMeters();
            // The rate meters are updated before the snapshot is stored, so the notification built
            // afterward shows the current rates.
            storeSnapshot(active, Runtime.lastCompletion, computeCompletionFlags(),
                collectSyncingLabels());
        }
    }

    // Snapshot layout: active flag, completion percent, direction flags, syncing folder labels.
    public static void storeSnapshot(final int active, final int completion, final int flags,
            final List<?> labels) {
        Runtime.snapshot = new Object[] { Integer.valueOf(active), Integer.valueOf(completion),
            Integer.valueOf(flags), labels };
    }

    /**
     * Uses the state getter when available and returns the enum constant's name; otherwise reads
     * the int field and passes it to the name method, invoked with the nil value as receiver.
     */
    public static String readSyncState(final Object service) {
        Object state = null;
        final var method = Runtime.stateMethod;
        Throwable failure = null;
        if (isFound(method) != 0) {
            try { state = method.invoke(service, new Object[] {}); }
            catch (final Throwable t) { failure = t; }
            if (isThrowable(failure) != 0) {
                reportReflectionFailure(
                    "com.nutomic.syncthingandroid.service.SyncthingService#state",
                    "state read", failure);
                return emptyString();
            }
            // Non-enum results give nil text, which onNotificationUpdate treats as not active.
            if (state instanceof Enum) return ((Enum<?>) state).name();
            return emptyString();
        }
        final var field = Runtime.stateField;
        final var nameMethod = Runtime.stateNameMethod;
        if (!(field instanceof Field) || isFound(nameMethod) == 0) return emptyString();
        int code = 0;
        try { code = field.getInt(service); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) == 0) {
            try { state = nameMethod.invoke(nilValue(), new Object[] { Integer.valueOf(code) }); }
            catch (final Throwable t) { failure = t; }
            if (isThrowable(failure) == 0) return stringOf(state);
        }
        reportReflectionFailure(
            "com.nutomic.syncthingandroid.service.SyncthingService#state",
            "state read", failure);
        return emptyString();
    }

    /**
     * Duration is the damping constant times 1000 ms: 9.2 divided by the square root of 300 gives
     * about 0.531, so animations last 531 ms.
     */
    public static long computeAnimDuration() {
        final var factor = 1000.0f;
        final var product = dampingConstant() * factor;
        final var rounded = Math.round(product);
        return Integer.toUnsignedLong(rounded);
    }

    // Critically damped spring curve, normalised to reach 1 at the end of the animation.
    public static float springEase(final float input) {
        final var damping = dampingConstant();
        // Dividing by the curve's value at input 1 (about 0.999) makes the curve end exactly at 1;
        // at input 0.5 it is already about 0.945, so most movement happens early.
        final var denom = expCurve(damping);
        final var numer = expCurve(input * damping);
        return numer / denom;
    }

    /**
     * The returned constant is about 0.531; expCurve multiplies by the square root of 300 again,
     * so the time scale at input 1 becomes 9.2.
     */
    public static float dampingConstant() {
        final var mass = 300.0f;
        final var bounce = 9.2f;
        return bounce / (float) Math.sqrt(mass);
    }

    /**
     * For scaled value s this is 1 minus (1 + s) times e to the minus s, rising from 0 at s = 0
     * toward 1 without overshoot.
     */
    public static float expCurve(final float k) {
        final double scaled = (float) Math.sqrt(300.0) * k;
        return (float) (1.0 - (1.0 + scaled) * Math.exp(0.0 - scaled));
    }

    /**
     * Chips are matched by a String argument containing the host package wrapped in pipe
     * characters.
     */
    public static int hasForkMarker(final Object[] params) {
        for (final Object param : params) {
            if (!(param instanceof String)) continue;
            if (((String) param).contains("|" + HOST_PACKAGE + "|")) return 1;
        }
        return 0;
    }

    /**
     * Colour objects are cached in the icon map under "chip0" plus the dark flag; a failed build
     * returns the nil value and is tried again next time.
     */
    public static Object getChipColors(final int darkMode) {
        final var key = buildKey("chip", 0, darkMode);
        final Map icons = Runtime.icons;
        final var mapKey = asKey(key);
        final Object cached = icons.get(mapKey);
        if (cached instanceof Object) return cached;
        final var ready = allocateInstance(Runtime.cCustom);
        // Both colour fields must be written before the object is cached, so a half-initialised
        // model is never reused.
        if (ready instanceof Object
                && setIntField(ready, "backgroundColorInt", selectByFlag(darkMode, 0xFF00628F, 0xFF8CCDFF)) != 0
                && setIntField(ready, "primaryTextColorInt", selectByFlag(darkMode, 0xFFFFFFFF, 0xFF00344E)) != 0) {
            icons.put(mapKey, ready);
            return ready;
        }
        return nilValue();
    }

    /**
     * Missing icons are not cached, so a failed render is retried on the next update.
     */
    public static void cacheIcon(final String key, final Icon icon) {
        if (isIcon(icon) == 0) return;
        Runtime.icons.put(asKey(key), icon);
    }

    /**
     * Joins the folder summary, download rate, upload rate and ETA with a middle dot, skipping
     * missing pieces, e.g. "Photos, Music +1 · ↓ 1.2 MB/s · ≈ 3 min".
     */
    public static String buildStatusText(final Context context, final List<String> folders) {
        final var summary = summarizeFolders(folders);
        final var download = sizeText(context, 0, "↓ ");
        var text = joinNonEmpty(summary, download);
        final var upload = sizeText(context, 5, "↑ ");
        text = joinNonEmpty(text, upload);
        text = joinNonEmpty(text, formatEta());
        return text;
    }

    /**
     * Base 0 reads the download meter and base 5 the upload meter; a rate is shown only after at
     * least two samples and at 1000 bytes per second or more.
     */
    public static String sizeText(final Context context, final int base, final String arrow) {
        final var meter = Runtime.meter;
        final var rate = meter[base + 2];
        final var samples = meter[base + 3];
        if (samples < 2 || rate < 1000) return emptyString();
        final var size = Formatter.formatShortFileSize(context, rate);
        return arrow + size + "/s";
    }

    /**
     * Under a minute is shown in seconds, under 90 minutes in minutes rounded up, and longer in
     * hours rounded to nearest.
     */
    public static String formatEta() {
        final var value = computeEtaSeconds();
        if (value < 0) return emptyString();
        var total = value;
        TimeUnit unit = MeasureUnit.SECOND;
        if (total >= 60) {
            // For example 6000 seconds gives (6000 + 1800) / 3600 = 2 hours.
            if (total >= 90 * 60) {
                total = Long.divideUnsigned(total + 30 * 60, 60 * 60);
                unit = MeasureUnit.HOUR;
            } else {
                // For example 125 seconds gives (125 + 59) / 60 = 3 minutes.
                total = Long.divideUnsigned(total + 59, 60);
                unit = MeasureUnit.MINUTE;
            }
        }
        final var locale = Locale.getDefault();
        MeasureFormat format = null;
        Throwable failure = null;
        try { format = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) != 0) return emptyString();
        final var measure = new Measure(Long.valueOf(total), unit);
        String label = null;
        try { label = format.format(measure); } catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) != 0) return emptyString();
        return "≈ " + label;
    }

    // Seconds until both directions finish, or -1 when the rates are not settled yet.
    public static long computeEtaSeconds() {
        final var meter = Runtime.meter;
        var etaSeconds = 0L;
        final var downloadBytes = meter[4];
        if (downloadBytes > 0) {
            final var rate = meter[2];
            final var samples = meter[3];
            if (samples < 3 || rate < 1000) return -1L;
            // Rounds up: 1,000,000 bytes at 300,000 bytes per second gives 4 seconds.
            etaSeconds = Long.divideUnsigned(downloadBytes + (rate - 1L), rate);
            etaSeconds = etaSeconds <= 0L ? 0L : etaSeconds;
        }
        final var uploadBytes = meter[9];
        if (uploadBytes > 0) {
            final var rate = meter[7];
            final var samples = meter[8];
            if (samples < 3 || rate < 1000) return -1L;
            final var uploadEta = Long.divideUnsigned(uploadBytes + (rate - 1L), rate);
            // The overall ETA is the slower of the two directions.
            if (uploadEta > etaSeconds) etaSeconds = uploadEta;
        }
        // Zero or more than one day is treated as not meaningful and hides the ETA.
        if (etaSeconds <= 0 || etaSeconds > 86400L) return -1L;
        return etaSeconds;
    }

    /**
     * The nil result that emptyString produces counts as missing, so either side can be dropped
     * without leaving a stray separator.
     */
    public static String joinNonEmpty(final String left, final String right) {
        final var a = isString(left);
        final var b = isString(right);
        if (a != 0) {
            if (b != 0) return left + " · " + right; else return left;
        }
        return right;
    }

    /**
     * Shows at most two names and a count for the rest, e.g. five folders give "A, B +3".
     */
    public static String summarizeFolders(final List<String> folders) {
        final var size = folders.size();
        if (size == 0) return emptyString();
        if (size >= 3) return joinWith(", ", folders.subList(0, 2)) + " +" + intToString(size - 2);
        return joinWith(", ", folders);
    }

    /**
     * Maps each syncing folder id to its cached label, keeping the id when no label is known.
     */
    public static List<Object> collectSyncingLabels() {
        final var out = new ArrayList<Object>();
        final Object[] values = Runtime.syncing.toArray();
        final int count = values.length;
        final Map known = Runtime.labels;
        for (int i = 0; i < count; i++) {
            final Object entry = values[i];
            out.add(known.getOrDefault(entry, entry));
        }
        return out;
    }

    // Bit 2: remote devices still need data; bit 1: local folders still need data.
    public static int computeCompletionFlags() {
        final var folder = Runtime.folderCompletion;
        final var device = Runtime.deviceCompletion;
        // A value counts only in 0 to 99, so the -1 unknown value and 100 both leave their bit
        // clear.
        return (device >= 0 && device < 100 ? 2 : 0) +
            (folder >= 0 && folder < 100 ? 1 : 0);
    }

    public static String[] emptyStringArray() { return new String[0]; }

    public static String[] newStringArray(final int size) { return new String[size]; }

    public static String[] singletonArray(final String first) {
        final var arr = newStringArray(1);
        setArrayElement(arr, 0, first);
        return arr;
    }

    public static void setArrayElement(final String[] source, final int index, final String value) {
        source[index] = value;
    }

    public static int isDarkMode(final Context context) {
        final var config = context.getResources().getConfiguration();
        final var night = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
    }

    /**
     * Loads a drawable from the module's own APK resources by name, because this code runs inside
     * the host and its context cannot see module resources.
     */
    public static Drawable loadModuleDrawable(final Context context, final String name) {
        final XposedInterface api = Runtime.api;
        ApplicationInfo ai = null;
        try { ai = api.getModuleApplicationInfo(); } catch (final Throwable ignored) {}
        if (!(ai instanceof ApplicationInfo)) return nullDrawable();
        final PackageManager pm = context.getPackageManager();
        Resources resources = null;
        Throwable failure = null;
        try { resources = pm.getResourcesForApplication(ai); }
        catch (final Throwable t) { failure = t; }
        if (isThrowable(failure) != 0) return nullDrawable();
        // getIdentifier returns 0 for an unknown name, which yields no drawable.
        final var id = resources.getIdentifier(name, "drawable", ai.packageName);
        if (id == 0) return nullDrawable();
        Drawable icon = null;
        final var theme = (Resources.Theme) nilValue();
        try {
            icon = resources.getDrawable(id, theme);
        } catch (final Throwable ignored) {}
        return icon;
    }

    /**
     * Lookup and access failures are swallowed, so a missing field or class returns null and
     * callers must check the result.
     */
    public static Field getAccessibleField(final Class<?> type, final String name) {
        Field field = null;
        try { field = type.getDeclaredField(name); } catch (final Throwable ignored) {}
        try { field.setAccessible(true); } catch (final Throwable ignored) {}
        return field;
    }

    /**
     * Like getAccessibleField, any failure leaves null for the caller to check.
     */
    public static Method getNoArgMethod(final Class<?> type, final String name) {
        Method method = null;
        try { method = type.getDeclaredMethod(name, new Class<?>[0]); }
        catch (final Throwable ignored) {}
        try { method.setAccessible(true); } catch (final Throwable ignored) {}
        return method;
    }

    public static int sdkVersion() { return Build.VERSION.SDK_INT; }

    /**
     * Keys starting with "d:" are local folders still downloading; every other key counts toward
     * upload.
     */
    public static void updateRateMeters() {
        var downloadNeed = 0L;
        var uploadNeed = 0L;
        final var entries = Runtime.need.entrySet().toArray();
        final var size = entries.length;
        for (var i = 0; i < size; i++) {
            final var entry = (Map.Entry<?, ?>) entries[i];
            final var key = stringOf(entry.getKey());
            final var value = ((Number) entry.getValue()).longValue();
            if (!key.startsWith("d:")) { uploadNeed += value; continue; }
            downloadNeed += value;
        }
        final var now = SystemClock.elapsedRealtime();
        updateMeter(0, downloadNeed, now);
        updateMeter(5, uploadNeed, now);
    }

    // meter[base..base+4]: last remaining bytes, its time, smoothed rate, sample count, current remaining.
    public static void updateMeter(final int base, final long remaining, final long now) {
        final var meter = Runtime.meter;
        // Zero remaining bytes resets the whole meter, so a new transfer starts with fresh
        // samples.
        if (remaining == 0) {
            meter[base + 0] = 0;
            meter[base + 1] = 0;
            meter[base + 2] = 0;
            meter[base + 3] = 0;
            meter[base + 4] = 0;
            return;
        }
        meter[base + 4] = remaining;
        final var savedBytes = meter[base + 0];
        final var savedTime = meter[base + 1];
        // The first reading, or a rise in remaining bytes, only sets a new baseline, since rising
        // values cannot give a rate.
        if (savedTime == 0 || remaining > savedBytes) {
            meter[base + 0] = remaining;
            meter[base + 1] = now;
            return;
        }
        final var elapsed = now - savedTime;
        // Readings under two seconds apart are ignored without moving the baseline, so the next
        // rate covers a longer span.
        if (elapsed < 2000) return;
        // For example 10,000,000 bytes dropping to 8,000,000 over 4000 ms gives 500,000 bytes per
        // second.
        final var instant = Long.divideUnsigned((savedBytes - remaining) * 1000L, elapsed);
        final var average = meter[base + 2];
        final var samples = meter[base + 3];
        // The first sample is taken as is; later ones weight the old average 60% and the new
        // sample 40%, so 300,000 and 500,000 give 380,000.
        final var smoothed = Long.divideUnsigned(average * 6L + instant * 4L, 10L);
        meter[base + 2] = samples != 0 ? smoothed : instant;
        meter[base + 3] = samples + 1;
        meter[base + 0] = remaining;
        meter[base + 1] = now;
    }

    public static String emptyString() {
        return (String) nilValue();
    }

    public static String classNameOf(final Object value) {
        return value.getClass().getName();
    }

    /**
     * Gives "none" when there is no failure, else the exception class name, with its message when
     * one is present.
     */
    public static String describeThrowable(final Throwable failure) {
        if (isThrowable(failure) == 0) return "none";
        final var name = classNameOf(failure);
        final var message = failure.getMessage();
        if (!(message instanceof String)) return name;
        return concatThree(name, ": ", message);
    }

    public static String stringOf(final Object value) { return String.valueOf(value); }

    public static String intToString(final int value) { return String.valueOf(value); }

    public static String longToString(final long value) { return String.valueOf(value); }

    public static String charToString(final int code) {
        final var c = (char) code;
        return String.valueOf(c);
    }

    /**
     * The left side is always a constant or a checked value, so calling equals on it cannot meet a
     * missing receiver.
     */
    public static int stringsEqual(final String left, final String right) {
        return left.equals(right) ? 1 : 0;
    }

    public static int stringEqualsObject(final String left, final Object right) {
        return left.equals(right) ? 1 : 0;
    }

    public static String concatThree(final String a, final String b, final String c) {
        return concatStrings(concatStrings(a, b), c);
    }

    public static String concatFour(final String a, final String b, final String c, final String d) {
        return concatStrings(concatThree(a, b, c), d);
    }

    public static String concatStrings(final String prefix, final String value) {
        return prefix.concat(value);
    }

    public static String joinWith(final String separator, final List<String> values) {
        return String.join(separator, values);
    }

    public static Object nilValue() { return Runtime.nil; }

    public static Object[] nullArray() { return (Object[]) nilValue(); }

    public static Object[] singletonObjectArray(final Object value) {
        final var arr = new Object[1];
        arr[0] = value;
        return arr;
    }

    /**
     * Keys are used as given; the method keeps every map key on one path.
     */
    public static Object asKey(final String value) { return value; }

    /**
     * Primitive types get their zero value; the remaining primitive names fall through to an
     * Integer zero.
     */
    public static Object defaultValueFor(final Class<?> type) {
        if (!type.isPrimitive()) return nilValue();
        final var name = type.getName();
        final var boolType = stringsEqual("boolean", name);
        final var charType = stringsEqual("char", name);
        final var longType = stringsEqual("long", name);
        final var floatType = stringsEqual("float", name);
        final var doubleType = stringsEqual("double", name);
        if (boolType != 0) return Boolean.FALSE;
        if (charType != 0) return Character.valueOf((char) 0);
        if (longType != 0) return Long.valueOf(0L);
        if (floatType != 0) return Float.valueOf("0");
        if (doubleType != 0) return Double.valueOf("0");
        return Integer.valueOf(0);
    }

    /**
     * Writes to logcat and, once the framework interface is available, also to the framework's own
     * log.
     */
    public static void logInfo(final String msg) {
        Log.i("SyncthingLiveUpdate", msg);
        final XposedInterface api = Runtime.api;
        if (api instanceof XposedInterface) {
            api.log(Log.INFO, "SyncthingLiveUpdate", msg);
        }
    }

    public static void logError(final String msg, final Throwable t) {
        Log.e("SyncthingLiveUpdate", msg, t);
        final XposedInterface api = Runtime.api;
        if (api instanceof XposedInterface) {
            api.log(Log.ERROR, "SyncthingLiveUpdate", msg, t);
        }
    }

    private static final String HOST_PACKAGE = "com.github.catfriend1.syncthingfork";
    private static final String SYSTEM_UI = "com.android.systemui";
    private static final String CHANNEL_PERSISTENT = "01_syncthing_persistent";
    private static final String CHANNEL_LIVE = "05_syncthing_live_update";
    /**
     * Mode codes handed to the constructor; intercept, onAnimationUpdate and getInterpolation
     * dispatch on them, and each code must match a branch there or the call throws.
     */
    private static final int NOTIFICATION_UPDATE = 10;
    private static final int FOLDER_COMPLETION = 5;
    private static final int DEVICE_COMPLETION = 1;
    private static final int PROGRESS = 4;
    private static final int ANIM_FRAME = 6;
    private static final int SPRING = 9;
    private static final int CHIP_COLORS = 8;
    private static final int WAVY_PROGRESS = 11;
    private static final int FOLDER_LABELS = 2;
    private static final int STATE_SET = 3;
    private static final int REMOTE_NEED = 7;
    private static final int PROMOTE = 12;

    /**
     * Fixed per instance, so one instance can be reused for several targets of the same kind, such
     * as both startForeground overloads.
     */
    private final int mode;

    public LiveUpdateHook(final int m) { mode = m; }

    /**
     * Each hook mode forwards to its handler; modes meant for the listener or interpolator have no
     * branch here and reach the Error.
     */
    @Override
    public Object intercept(final XposedInterface.Chain chain) {
        if (mode == DEVICE_COMPLETION) return captureDeviceCompletion(chain);
        if (mode == FOLDER_LABELS) return interceptLabelList(chain);
        if (mode == STATE_SET) return interceptStateSet(chain);
        if (mode == PROGRESS) return interceptProgressSet(chain);
        if (mode == FOLDER_COMPLETION) return interceptFolderCompletion(chain);
        if (mode == REMOTE_NEED) return recordUploadNeed(chain);
        if (mode == CHIP_COLORS) return replaceChipColors(chain);
        if (mode == NOTIFICATION_UPDATE) return interceptNotificationUpdate(chain);
        if (mode == WAVY_PROGRESS) return interceptWaveDraw(chain);
        if (mode != PROMOTE) throw new Error("XAX trap");
        return interceptNotify(chain);
    }

    /**
     * Only animator listeners created with the animation frame mode may receive updates.
     */
    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        if (mode != ANIM_FRAME) throw new Error("XAX trap");
        onAnimationFrame(animation);
    }

    /**
     * Only the spring mode may act as an interpolator.
     */
    @Override
    public float getInterpolation(final float input) {
        if (mode != SPRING) throw new Error("XAX trap");
        return springEase(input);
    }
}
