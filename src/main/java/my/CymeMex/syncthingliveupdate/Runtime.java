/*
 * Keeps process-wide mutable state as static fields with no declared methods or initializers, so
 * code elsewhere in the package sets and reads every value. Static fields give each loaded copy of
 * the class one shared set of values. Volatile makes each single write visible to other threads,
 * but it does not make several writes take effect together.
 */
package my.CymeMex.syncthingliveupdate;

import android.graphics.Paint;
import android.graphics.Path;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;

// Mutable runtime state shared by the rest of the module; fields are volatile because they
// are written and read from different hook threads.
public final class Runtime {
    /**
     * None of the fields has an initializer, so references start as null and ints as 0 until other
     * code assigns them. Readers must handle those defaults.
     */
    public static volatile XposedInterface api;
    public static volatile String processName;
    public static volatile Properties resolved;
    public static volatile String cacheFile;
    public static volatile int hostInstalled;

    /**
     * The raw Class, Set and Map types carry no element type, so readers cast what they take out
     * and the compiler checks nothing.
     */
    public static volatile Class cColors, cCustom;
    public static volatile Method setProgressModel;
    public static volatile Method stateMethod;
    public static volatile Field stateField;
    public static volatile Method stateNameMethod;

    public static volatile Set syncing;
    public static volatile Map running;
    public static volatile Map icons;
    public static volatile Map labels;
    public static volatile int lastCompletion;
    public static volatile int lastPromoted;

    public static volatile DexKitBridge dkOpen;
    public static volatile String dkPath;
    public static volatile int dexkitAttempted;
    public static volatile int dexkitLoaded;

    public static volatile Map need;
    public static volatile Map animFrames;

    // Wavy progress drawing state.
    public static volatile Object nil;
    public static volatile Class wSegment;
    public static volatile Field wParts;
    public static volatile Field wFaded, wEndDot;
    public static volatile Method wStart, wEnd, wColor;
    public static volatile Path wPath;
    public static volatile Paint wPaint;
    public static volatile Map fieldCache;
    public static volatile int wFailures;
    public static volatile int wDisabled;

    // Per-device progress.
    public static volatile long[] meter;
    /**
     * Volatile covers only the array references. Swapping in a new meter or snapshot array is seen
     * by other threads, but writes into the slots of an existing array get no such guarantee.
     */
    public static volatile Object[] snapshot;
    public static volatile int folderCompletion, deviceCompletion;

    public static volatile int requestFailLogged;
    public static volatile int promotionPatched;

    public static volatile Set reported;
    public static volatile int applyingFrame;
    public static volatile int systemUiStyled;

    public static volatile int cacheDirty;
}
