/*
 * Robolectric tests that drive the module through the Framework class in xposed.framework. start
 * wipes Runtime's statics and loads the module under a process name, ready then reports a package
 * to it, and call or framework.call invoke methods so that any hook installed on them runs. Each
 * test checks one outcome from outside: which hooks a process gets, the promotion answer in
 * system_server, the host hooks and the snapshot they build, the rewritten foreground
 * notification, and SystemUI's animated bar, wave and chip colour. Runtime is static, so every
 * test restarts the module before it reads Runtime.
 */
package my.CymeMex.syncthingliveupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.android.internal.widget.NotificationProgressBar;
import com.android.internal.widget.NotificationProgressDrawable;
import com.android.internal.widget.NotificationProgressModel;
import com.android.server.notification.PreferencesHelper;
import com.android.systemui.statusbar.chips.ui.model.ColorsModel;
import com.android.systemui.statusbar.chips.ui.model.OngoingActivityChipModel;
import com.nutomic.syncthingandroid.model.Folder;
import com.nutomic.syncthingandroid.model.FolderStatus;
import com.nutomic.syncthingandroid.model.LocalCompletion;
import com.nutomic.syncthingandroid.model.RemoteCompletion;
import com.nutomic.syncthingandroid.model.RemoteCompletionInfo;
import com.nutomic.syncthingandroid.service.NotificationHandler;
import com.nutomic.syncthingandroid.service.SyncthingService;

import java.io.File;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import xposed.framework.Framework;

/**
 * Native graphics make drawing into a Bitmap give real pixels for the wave scan in
 * systemUiAnimatesWavesAndColoursTheHost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleTest {
    /**
     * The same package name that SystemServerStartingEntry lets promote without a grant.
     */
    static final String HOST = "com.github.catfriend1.syncthingfork";
    static final String SYSTEM_UI = "com.android.systemui";
    /**
     * Passed as every package's class loader, so the hooks land on the very classes the tests then
     * call.
     */
    private final ClassLoader loader = getClass().getClassLoader();
    private Framework framework;

    /** Clears Runtime as a new process would, then starts the module in the named process. */
    static Framework start(final String process, final String moduleApk) throws Exception {
        // Static fields outlive a test in the same class loader, so each one goes back to 0 or
        // null. For example, promotionPatched returns to 0, which lets the system_server patch run
        // again.
        for (final Field field : Runtime.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) field.set(null, field.getType().isPrimitive() ? (Object) 0 : null);
        }
        // Copies the Robolectric app's info and only repoints sourceDir; staleModuleIsReported
        // passes a path with no file behind it.
        final var moduleInfo = new ApplicationInfo(RuntimeEnvironment.getApplication().getApplicationInfo());
        moduleInfo.sourceDir = new File(moduleApk).getAbsolutePath();
        final var framework = new Framework(moduleInfo, ModuleTest.class.getClassLoader());
        // The process name given here is what Runtime.processName holds afterwards, as
        // moduleLoadInitialisesRuntime checks.
        framework.loadModule(process);
        return framework;
    }

    /**
     * Builds a package's info over a fresh temp data directory whose code_cache folder receives
     * the resolution cache. sourceDir is a 64-byte file, and RulesTest rewrites it with 65 bytes
     * to make a saved cache stale.
     */
    static ApplicationInfo appInfo(final String pkg) throws Exception {
        final Path data = Files.createTempDirectory("data");
        Files.createDirectories(data.resolve("code_cache"));
        final var ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.dataDir = data.toString();
        ai.sourceDir = Files.write(data.resolve("base.apk"), new byte[64]).toString();
        return ai;
    }

    /**
     * Starts a new Framework on every call, so isHooked afterwards does not see hooks from an
     * earlier ready in the same test.
     */
    private void ready(final String process, final String pkg) throws Exception {
        framework = start(process, "target/module-resources.apk");
        framework.packageReady(pkg, loader, appInfo(pkg));
    }

    /**
     * Matches by name alone and returns the first declared method found, so it suits only names
     * without overloads; an absent name throws IllegalArgumentException carrying the name.
     */
    private static Method method(final Class<?> type, final String name) {
        for (final Method m : type.getDeclaredMethods()) if (m.getName().equals(name)) return m;
        throw new IllegalArgumentException(name);
    }

    /**
     * Looks the method up on the runtime class of self and invokes it via the framework, so hooks
     * installed on it run.
     */
    private Object call(final Object self, final String name, final Object... args) {
        return framework.call(method(self.getClass(), name), self, args);
    }

    /**
     * True when any message under the SyncthingLiveUpdate tag contains the text anywhere in it.
     */
    private static boolean logged(final String text) {
        return ShadowLog.getLogsForTag("SyncthingLiveUpdate").stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Resolved once when the class loads and reused against each fresh framework a test starts.
     */
    private static final Executable NOTIFY = method(NotificationHandler.class, "updatePersistentNotification");
    private static final Executable PROGRESS = method(NotificationProgressBar.class, "setProgressModel");

    @Test
    public void moduleLoadInitialisesRuntime() throws Exception {
        // Only the module-loaded step runs here, so these values come from ModuleLoadedEntry: the
        // framework's module as api, ten meter slots and the four completion values at -1.
        framework = start(HOST, "target/module-resources.apk");
        assertSame(framework.module(), Runtime.api);
        assertEquals(HOST, Runtime.processName);
        assertEquals(10, Runtime.meter.length);
        assertEquals(List.of(-1, -1, -1, -1), List.of(Runtime.folderCompletion, Runtime.deviceCompletion,
            Runtime.lastCompletion, Runtime.lastPromoted));
        assertTrue(Runtime.syncing.isEmpty() && Runtime.need.isEmpty() && Runtime.running.isEmpty());
    }

    @Test
    public void packagesAreDispatchedByProcess() throws Exception {
        // The host's ":remote" process receives the host package but gets no notification hook, so
        // the choice follows the process name, not the package.
        ready(HOST + ":remote", HOST);
        assertFalse(framework.isHooked(NOTIFY));
        // An unrelated package in its own process gets neither hook.
        ready("org.example.notes", "org.example.notes");
        assertFalse(framework.isHooked(NOTIFY) || framework.isHooked(PROGRESS));
        // The host's main process gets the notification hook only, and SystemUI gets the progress
        // bar hook only.
        ready(HOST, HOST);
        assertTrue(framework.isHooked(NOTIFY));
        assertFalse(framework.isHooked(PROGRESS));
        ready(SYSTEM_UI, SYSTEM_UI);
        assertTrue(framework.isHooked(PROGRESS));
        assertFalse(framework.isHooked(NOTIFY));
    }

    @Test
    public void systemServerLetsTheHostPromote() throws Exception {
        // The module must be loaded under "system_server" before startSystemServer runs the
        // system_server entry.
        framework = start("system_server", "target/module-resources.apk");
        framework.startSystemServer(loader);
        final var app = RuntimeEnvironment.getApplication();
        final var helper = new PreferencesHelper(app, app.getPackageManager(), null, null, null, null, null,
            null, null, false, Clock.systemUTC());
        // Only the player is granted promotion here. The host gets true without a grant through
        // the interceptor, the player gets true through the real method it proceeds to, and the
        // notes app stays false.
        helper.setCanBePromoted("org.example.player", 10123, true, true);
        final var canBePromoted = PreferencesHelper.class.getMethod("canBePromoted", String.class, int.class);
        assertEquals(true, framework.call(canBePromoted, helper, HOST, 10123));
        assertEquals(true, framework.call(canBePromoted, helper, "org.example.player", 10123));
        assertEquals(false, framework.call(canBePromoted, helper, "org.example.notes", 10123));
    }

    @Test
    public void hostHooksFallBackToNamesWithoutDexKit() throws Exception {
        ready(HOST, HOST);
        assertTrue(logged("DexKit library unavailable"));
        for (final var name : List.of("updateFromConfig", "setFolderStatus", "getTotalFolderCompletion")) {
            assertTrue(name, framework.isHooked(method(LocalCompletion.class, name)));
        }
        assertTrue(framework.isHooked(method(RemoteCompletion.class, "setCompletionInfo")));
        assertTrue(framework.isHooked(method(RemoteCompletion.class, "getTotalDeviceCompletion")));
        assertTrue(framework.isHooked(Service.class.getMethod("startForeground", int.class, Notification.class)));
    }

    /** Runs the host's sync rounds through the hooks: Photos syncing, Music idle, one device. */
    private SyncthingService sync(final int rounds, final long deviceNeed) {
        final var local = new LocalCompletion();
        final var remote = new RemoteCompletion();
        final var service = Robolectric.setupService(SyncthingService.class);
        service.setCurrentState(SyncthingService.State.ACTIVE);
        // Folder ids with their labels; the label Photos is what later appears in the snapshot and
        // the notification text.
        call(local, "updateFromConfig", List.of(new Folder("ph0t0-s", "Photos"), new Folder("mus1c-x", "Music")));
        for (var round = 0; round < rounds; round++) {
            call(local, "setFolderStatus", "ph0t0-s", Boolean.FALSE, new FolderStatus("syncing", 100_000_000L, 48_000_000L - round * 6_000_000L));
            call(local, "setFolderStatus", "mus1c-x", Boolean.FALSE, new FolderStatus("idle", 20_000_000L, 0L));
            // The device reports on Music only; with deviceNeed 0 it is fully synced, which gives
            // the 100 device completion.
            call(remote, "setCompletionInfo", "DEVICE-A", "mus1c-x", new RemoteCompletionInfo(20_000_000L, deviceNeed - round * 2_000_000L));
            call(remote, "getTotalDeviceCompletion");
            // The host's own folder total is passed to the notification call as its last argument.
            call(new NotificationHandler(), "updatePersistentNotification", service, Boolean.FALSE, 1, call(local, "getTotalFolderCompletion"));
            // Moves Robolectric's clock three seconds and runs what the main looper has due, so
            // each round's byte counts sit three seconds apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        return service;
    }

    @Test
    public void syncStateBecomesTheSnapshot() throws Exception {
        ready(HOST, HOST);
        sync(1, 0L);
        // After one round, 72 of 120 MB done gives the 60, and only Photos is listed because Music
        // is idle.
        assertEquals(List.of(1, 60, 1, List.of("Photos")), List.of(Runtime.snapshot));
        assertEquals(60, Runtime.folderCompletion);
        assertEquals(100, Runtime.deviceCompletion);
    }

    /**
     * Shaped like the host's persistent notification on its own channel;
     * activeServiceShowsTheLiveUpdate expects it replaced while the service is ACTIVE.
     */
    private static Notification persistent(final Context service) {
        return new Notification.Builder(service, "01_syncthing_persistent").setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Syncthing").setContentText("Syncing").setOngoing(true).build();
    }

    /**
     * Goes through the hooked startForeground; the shadow records what reached the real method,
     * which is the notification as the hook left it.
     */
    private Notification startForeground(final SyncthingService service) throws Exception {
        final var n = persistent(service);
        framework.call(Service.class.getMethod("startForeground", int.class, Notification.class), service, 1, n);
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void activeServiceShowsTheLiveUpdate() throws Exception {
        ready(HOST, HOST);
        // Five rounds with the device needing 12 MB at first and 4 MB in the last round.
        final var service = sync(5, 12_000_000L);
        final var n = startForeground(service);
        final var style = (Notification.ProgressStyle) Notification.Builder.recoverBuilder(service, n).getStyle();
        assertEquals("05_syncthing_live_update", n.getChannelId());
        // 80 from 96 of 120 MB done; the same share appears as progress 800.
        assertEquals("80%", n.getShortCriticalText());
        assertEquals(800, style.getProgress());
        assertTrue(n.hasPromotableCharacteristics());
        assertNotNull(style.getProgressStartIcon());
        assertNotNull(style.getProgressEndIcon());
        // Expected text from the numbers: 6 MB per 3 s is 2.0 MB/s down and 2 MB per 3 s is about
        // 667 kB/s up. The 24 MB left at 2 MB/s takes 12 s, longer than the 6 s for 4 MB up.
        assertEquals("Photos · ↓ 2.0 MB/s · ↑ 667 kB/s · ≈ 12 sec", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once the service is not ACTIVE, the same call must leave the host's notification as
        // built: its own channel and no short critical text.
        service.setCurrentState(SyncthingService.State.DISABLED);
        call(new NotificationHandler(), "updatePersistentNotification", service, Boolean.FALSE, 1, 80);
        final var unchanged = startForeground(service);
        assertEquals("01_syncthing_persistent", unchanged.getChannelId());
        assertEquals(null, unchanged.getShortCriticalText());
    }

    @Test
    public void staleModuleIsReported() throws Exception {
        // Both runs give the same host package; only the module started from a path with no APK
        // file must log the stale-module warning.
        framework = start(HOST, "target/module-resources.apk");
        framework.packageReady(HOST, loader, appInfo(HOST));
        assertFalse(logged("newer than the running system_server"));
        framework = start(HOST, "target/no-such-module.apk");
        framework.packageReady(HOST, loader, appInfo(HOST));
        assertTrue(logged("newer than the running system_server"));
    }

    /**
     * Depth-first search for the first NotificationProgressBar; a nested group that contains one
     * is searched twice, once to test and once to return.
     */
    private static NotificationProgressBar find(final ViewGroup group) {
        for (var i = 0; i < group.getChildCount(); i++) {
            final var child = group.getChildAt(i);
            if (child instanceof NotificationProgressBar) return (NotificationProgressBar) child;
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
        }
        return null;
    }

    @Test
    public void systemUiAnimatesWavesAndColoursTheHost() throws Exception {
        ready(SYSTEM_UI, SYSTEM_UI);
        final var activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Reports the host package, so the inflated template and its bar count as the host's.
        final Context hostContext = new ContextWrapper(activity) {
            @Override public String getPackageName() { return HOST; }
        };
        // cloneInContext makes the inflater use hostContext instead of the activity.
        final var template = (ViewGroup) LayoutInflater.from(hostContext).cloneInContext(hostContext)
            .inflate(com.android.internal.R.layout.notification_template_material_progress, null);
        activity.setContentView(template);
        final var bar = find(template);
        // A single segment of 1000 in colour 0xFF00628F, the same colour given to the model and
        // later expected on the host chip.
        final var segment = new Notification.ProgressStyle.Segment(1000).setColor(0xFF00628F);
        // The first model at 200 is left to settle with idle before the jump to 700.
        framework.call(PROGRESS, bar, new NotificationProgressModel(List.of(segment), List.of(), 200, true, 0xFF00628F).toBundle());
        shadowOf(Looper.getMainLooper()).idle();
        framework.call(PROGRESS, bar, new NotificationProgressModel(List.of(segment), List.of(), 700, true, 0xFF00628F).toBundle());
        // Two single looper tasks after the jump must show a value strictly between 200 and 700,
        // so the progress moves in steps, not at once.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(bar.getProgress() > 200 && bar.getProgress() < 700);
        // Two seconds later the bar must sit at 700 and be gone from Runtime.running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(700, bar.getProgress());
        assertFalse(Runtime.running.containsKey(bar));

        // Descends through nested LayerDrawables. On entering a nested layer, i becomes -1 so the
        // next pass starts at layer 0, and the loop ends once drawable is no longer a
        // LayerDrawable.
        var drawable = bar.getProgressDrawable();
        for (var i = 0; drawable instanceof LayerDrawable; i++) {
            final var layer = ((LayerDrawable) drawable).getDrawable(i);
            if (layer instanceof NotificationProgressDrawable || layer instanceof LayerDrawable) { drawable = layer; i = -1; }
        }
        final var bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws through the framework so the draw hook paints into the bitmap.
        framework.call(NotificationProgressDrawable.class.getMethod("draw", Canvas.class), drawable, new Canvas(bitmap));
        var top = bitmap.getHeight();
        var bottom = -1;
        // Scans the left 70% of columns, matching progress 700 of 1000, and keeps the highest and
        // lowest rows holding any pixel whose alpha is above zero.
        for (var x = 0; x < bitmap.getWidth() * 7 / 10; x++) {
            for (var y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) >>> 24 == 0) continue;
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        // No draw may have failed, and the painted band must be taller than 8 rows.
        assertEquals(0, Runtime.wFailures);
        assertTrue("rows " + top + ".." + bottom, bottom - top + 1 > 8);

        // Chip keys are fields split by "|" with the package second. The host's chip must take
        // 0xFF00628F as its background, while the other chip keeps the very ColorsModel passed in.
        final var chip = OngoingActivityChipModel.Active.class.getConstructors()[0];
        final var system = new ColorsModel.Custom(0xFF3C4043, 0xFFFFFFFF);
        final var host = (OngoingActivityChipModel.Active) framework.call(chip, null, "0|" + HOST + "|1|null|10123", system, "52%");
        final var other = (OngoingActivityChipModel.Active) framework.call(chip, null, "0|org.example.player|7|null|10200", system, "52%");
        assertEquals(0xFF00628F, ((ColorsModel.Custom) host.colors).backgroundColorInt);
        assertSame(system, other.colors);
    }

    @Test
    public void systemUiPolishStaysOffOnOtherSdks() throws Exception {
        // SDK_INT is 35 only while the package is readied and goes back to 36 in finally, even if
        // ready throws. The progress hook must then be missing and the log must say so.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        try {
            ready(SYSTEM_UI, SYSTEM_UI);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 36);
        }
        assertFalse(framework.isHooked(PROGRESS));
        assertTrue(logged("SystemUI polish left off"));
    }
}
