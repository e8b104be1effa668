/*
 * The start, not a test: plays the part of the framework, system_server, the host app and SystemUI
 * around the module on the stand-ins in stubs/java, under Robolectric, and prints what the
 * module's code gives back at each step. Started by the README's command:
 *   mvn -q -B test -Dtest=LiveUpdateExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package xposed.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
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
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import my.CymeMex.syncthingliveupdate.Runtime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveUpdateExample {
    private static final String HOST = "com.github.catfriend1.syncthingfork";
    private final ClassLoader loader = getClass().getClassLoader();
    private Framework framework;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        final ApplicationInfo moduleInfo = new ApplicationInfo(RuntimeEnvironment.getApplication().getApplicationInfo());
        moduleInfo.sourceDir = new File("target/module-resources.apk").getAbsolutePath();
        final Path data = Files.createTempDirectory("host-data");
        Files.createDirectories(data.resolve("code_cache"));
        final ApplicationInfo hostInfo = appInfo(HOST, data);
        hostInfo.sourceDir = Files.write(data.resolve("base.apk"), new byte[4096]).toString();

        step("1. The framework starts the module from META-INF/xposed/java_init.list");
        framework = new Framework(moduleInfo, loader);
        print("module class: " + framework.module().getClass().getName());
        framework.loadModule(HOST);
        print("Runtime: api is the module " + (Runtime.api == framework.module()) + ", processName "
            + Runtime.processName + ", meter slots " + Runtime.meter.length + ", completions "
            + Runtime.folderCompletion + "/" + Runtime.deviceCompletion);
        framework.startSystemServer(loader);
        final var app = RuntimeEnvironment.getApplication();
        final var helper = new PreferencesHelper(app, app.getPackageManager(), null, null, null, null, null,
            null, null, false, Clock.systemUTC());
        helper.setCanBePromoted("org.example.player", 10123, true, true);
        final var canBePromoted = PreferencesHelper.class.getMethod("canBePromoted", String.class, int.class);
        for (final var pkg : List.of(HOST, "org.example.player", "org.example.notes")) {
            print("canBePromoted(" + pkg + ") = " + framework.call(canBePromoted, helper, pkg, 10123));
        }
        print("onPackageReady(" + HOST + ")");
        framework.packageReady(HOST, loader, hostInfo);
        // SystemUI is its own process: the module is loaded there under its name.
        framework.loadModule("com.android.systemui");
        for (final var pkg : List.of("com.android.systemui", "org.example.notes")) {
            print("onPackageReady(" + pkg + ") in process " + Runtime.processName);
            framework.packageReady(pkg, loader, appInfo(pkg, data));
        }
        print("hooked: updatePersistentNotification "
            + framework.isHooked(method(NotificationHandler.class, "updatePersistentNotification"))
            + ", startForeground " + framework.isHooked(method(Service.class, "startForeground", int.class, Notification.class))
            + ", setProgressModel " + framework.isHooked(method(NotificationProgressBar.class, "setProgressModel"))
            + ", chip " + framework.isHooked(OngoingActivityChipModel.Active.class.getConstructors()[0]));

        step("2. The host app syncs with its service ACTIVE");
        final var local = new LocalCompletion();
        final var remote = new RemoteCompletion();
        final var handler = new NotificationHandler();
        final var service = Robolectric.setupService(SyncthingService.class);
        service.setCurrentState(SyncthingService.State.ACTIVE);
        call(local, "updateFromConfig", List.of(new Folder("ph0t0-s", "Photos"), new Folder("mus1c-x", "Music")));
        long download = 48_000_000L;
        long upload = 12_000_000L;
        for (var round = 0; round < 5; round++, download -= 6_000_000L, upload -= 2_000_000L) {
            call(local, "setFolderStatus", "ph0t0-s", Boolean.FALSE, new FolderStatus("syncing", 100_000_000L, download));
            call(local, "setFolderStatus", "mus1c-x", Boolean.FALSE, new FolderStatus("idle", 20_000_000L, 0L));
            call(remote, "setCompletionInfo", "DEVICE-A", "mus1c-x", new RemoteCompletionInfo(20_000_000L, upload));
            final var folders = call(local, "getTotalFolderCompletion");
            final var devices = call(remote, "getTotalDeviceCompletion");
            call(handler, "updatePersistentNotification", service, Boolean.FALSE, 1, folders);
            print("update " + round + ": folders " + folders + "%, devices " + devices + "%, snapshot "
                + List.of(Runtime.snapshot) + ", ↓ rate " + Runtime.meter[2] + " B/s, ↑ rate " + Runtime.meter[7] + " B/s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        describe(service, startForeground(service, persistent(service)));

        step("3. The same with the service not ACTIVE");
        service.setCurrentState(SyncthingService.State.DISABLED);
        call(handler, "updatePersistentNotification", service, Boolean.FALSE, 1, call(local, "getTotalFolderCompletion"));
        final var persistent = persistent(service);
        final var unchanged = startForeground(service, persistent);
        print("notification passed through unchanged: " + (unchanged == persistent) + ", channel "
            + unchanged.getChannelId() + ", short critical text " + unchanged.getShortCriticalText());

        step("4. SystemUI shows the host's progress bar and chip");
        final var activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Context hostContext = new ContextWrapper(activity) {
            @Override public String getPackageName() { return HOST; }
        };
        final var template = LayoutInflater.from(hostContext).cloneInContext(hostContext)
            .inflate(com.android.internal.R.layout.notification_template_material_progress, null);
        activity.setContentView(template);
        final var bar = (NotificationProgressBar) find(template);
        final var setModel = method(NotificationProgressBar.class, "setProgressModel");
        framework.call(setModel, bar, model(200));
        shadowOf(Looper.getMainLooper()).idle();
        print("first model shown at " + bar.getProgress());
        framework.call(setModel, bar, model(700));
        final var frames = new StringBuilder();
        for (var frame = 0; frame < 60 && Runtime.running.containsKey(bar); frame++) {
            // One animation frame at a time, so the values in between show.
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (frame % 4 == 0 || !Runtime.running.containsKey(bar)) frames.append(bar.getProgress()).append(' ');
        }
        print("animated progress toward 700: " + frames + "(still running: " + Runtime.running.containsKey(bar) + ")");
        final var drawable = progressDrawable(bar.getProgressDrawable());
        final var bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        framework.call(method(NotificationProgressDrawable.class, "draw", Canvas.class), drawable, new Canvas(bitmap));
        var columns = 0;
        var top = bitmap.getHeight();
        var bottom = -1;
        for (var x = 0; x < bitmap.getWidth(); x++) {
            var set = false;
            for (var y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) >>> 24 == 0) continue;
                set = true;
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
            if (set) columns++;
        }
        print("wave drawn on a " + bitmap.getWidth() + "x" + bitmap.getHeight() + " bitmap: " + columns
            + " columns with pixels, rows " + top + ".." + bottom + ", failed draws " + Runtime.wFailures);
        final var chip = OngoingActivityChipModel.Active.class.getConstructors()[0];
        final var system = new ColorsModel.Custom(0xFF3C4043, 0xFFFFFFFF);
        for (final var key : List.of("0|" + HOST + "|1|null|10123", "0|org.example.player|7|null|10200")) {
            final var active = (OngoingActivityChipModel.Active) framework.call(chip, null, key, system, "52%");
            final var colors = (ColorsModel.Custom) active.colors;
            print("chip " + key + ": background " + Integer.toHexString(colors.backgroundColorInt)
                + ", text " + Integer.toHexString(colors.primaryTextColorInt) + (colors == system ? " (kept)" : " (replaced)"));
        }

        step("5. The resolution cache in the host's code_cache");
        final var cache = data.resolve("code_cache/syncthingliveupdate.properties");
        final var entries = new Properties();
        try (var in = Files.newInputStream(cache)) {
            entries.load(in);
        }
        print(cache.getFileName() + ", " + entries.size() + " entries:");
        new TreeMap<>(entries).forEach((key, value) -> print("  " + key + " = " + value));
        final var written = Files.getLastModifiedTime(cache);
        for (final Field field : Runtime.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) field.set(null, field.getType().isPrimitive() ? (Object) 0 : null);
        }
        framework = new Framework(moduleInfo, loader);
        framework.loadModule(HOST);
        framework.packageReady(HOST, loader, hostInfo);
        print("fresh Runtime: " + Runtime.resolved.size() + " entries read, hooks installed " + Runtime.hostInstalled
            + ", DexKit tried " + Runtime.dexkitAttempted + ", cache rewritten "
            + !written.equals(Files.getLastModifiedTime(cache)));
    }

    private void describe(final Context context, final Notification n) {
        final var style = (Notification.ProgressStyle) Notification.Builder.recoverBuilder(context, n).getStyle();
        print("channel " + n.getChannelId() + ", title " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        print("text " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        print("short critical text " + n.getShortCriticalText() + ", progress " + style.getProgress() + "/"
            + style.getProgressMax() + ", colorized " + n.isColorized() + ", promotable " + n.hasPromotableCharacteristics());
        print("icons: tracker " + size(style.getProgressTrackerIcon()) + ", start " + size(style.getProgressStartIcon())
            + ", end " + size(style.getProgressEndIcon()) + ", small " + n.getSmallIcon().getType());
        final var pub = n.publicVersion;
        print("public version: channel " + pub.getChannelId() + ", text " + pub.extras.getCharSequence(Notification.EXTRA_TEXT)
            + ", short critical text " + pub.getShortCriticalText());
    }

    private Notification startForeground(final SyncthingService service, final Notification n) throws Exception {
        framework.call(method(Service.class, "startForeground", int.class, Notification.class), service, 1, n);
        return shadowOf(service).getLastForegroundNotification();
    }

    /** The host builds its persistent notification anew for each update. */
    private static Notification persistent(final Context service) {
        return new Notification.Builder(service, "01_syncthing_persistent")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Syncthing is running").setContentText("Syncing").setOngoing(true).build();
    }

    private Object call(final Object self, final String name, final Object... args) {
        for (final Method m : self.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) return framework.call(m, self, args);
        }
        throw new IllegalArgumentException(name);
    }

    private static Method method(final Class<?> type, final String name, final Class<?>... params) throws Exception {
        if (params.length > 0) return type.getDeclaredMethod(name, params);
        for (final Method m : type.getDeclaredMethods()) if (m.getName().equals(name)) return m;
        throw new NoSuchMethodException(name);
    }

    private static Bundle model(final int progress) {
        final var segment = new Notification.ProgressStyle.Segment(1000).setColor(0xFF00628F);
        return new NotificationProgressModel(List.of(segment), List.of(), progress, true, 0xFF00628F).toBundle();
    }

    private static View find(final View view) {
        if (view instanceof NotificationProgressBar || !(view instanceof ViewGroup)) return view;
        final var group = (ViewGroup) view;
        for (var i = 0; i < group.getChildCount(); i++) {
            final var found = find(group.getChildAt(i));
            if (found instanceof NotificationProgressBar) return found;
        }
        return null;
    }

    private static Drawable progressDrawable(final Drawable d) {
        if (!(d instanceof LayerDrawable)) return d;
        final var layers = (LayerDrawable) d;
        for (var i = 0; i < layers.getNumberOfLayers(); i++) {
            final var found = progressDrawable(layers.getDrawable(i));
            if (found instanceof NotificationProgressDrawable) return found;
        }
        return d;
    }

    private static String size(final Icon icon) {
        return icon == null ? "null" : icon.getBitmap().getWidth() + "x" + icon.getBitmap().getHeight();
    }

    private static ApplicationInfo appInfo(final String pkg, final Path data) {
        final var ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.dataDir = data.toString();
        return ai;
    }

    private static void step(final String title) {
        System.out.println("\n== " + title);
    }

    private static void print(final String line) {
        System.out.println("   " + line);
    }
}
