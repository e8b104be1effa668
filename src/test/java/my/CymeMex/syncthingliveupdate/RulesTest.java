/*
 * Checks LiveUpdateHook's rules on values written straight into Runtime: the ETA and rate text
 * from the meter slots, the completion flags, the edge fade curve, and the resolution cache's load
 * and save. Each test starts the module anew in the host process, so every Runtime field begins
 * from ModuleLoadedEntry's values.
 */
package my.CymeMex.syncthingliveupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import xax.LiveUpdateHook;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Runs before each test, wiping Runtime and loading the module, so the meter is zero and both
     * completions are -1.
     */
    @Before
    public void load() throws Exception {
        ModuleTest.start(ModuleTest.HOST, "target/module-resources.apk");
    }

    /** Sets one direction's meter: base 0 is download, 5 upload. */
    private static void meter(final int base, final long bytes, final long rate, final long samples) {
        Runtime.meter[base + 4] = bytes;
        Runtime.meter[base + 2] = rate;
        Runtime.meter[base + 3] = samples;
    }

    @Test
    public void etaNeedsSettledRatesAndRoundsPerUnit() {
        // Two samples, or a rate under 1000 B/s, give -1. 1,000,000 / 300,000 is 3.33 and comes
        // out as 4, so the seconds round up.
        meter(0, 1_000_000L, 300_000L, 2);
        assertEquals(-1L, LiveUpdateHook.computeEtaSeconds());
        meter(0, 1_000_000L, 999L, 3);
        assertEquals(-1L, LiveUpdateHook.computeEtaSeconds());
        meter(0, 1_000_000L, 300_000L, 3);
        assertEquals(4L, LiveUpdateHook.computeEtaSeconds());
        assertEquals("≈ 4 sec", LiveUpdateHook.formatEta());
        // With both directions set, the longer one wins: 6 MB at 1 MB/s is 6 s, against 4 s down.
        meter(5, 6_000_000L, 1_000_000L, 3);
        assertEquals(6L, LiveUpdateHook.computeEtaSeconds());
        meter(5, 0L, 0L, 0);
        // 125 s shows as 3 min and 6000 s as 2 hr, while 86,401 s, just over a day, gives no text.
        meter(0, 125_000L, 1000L, 3);
        assertEquals("≈ 3 min", LiveUpdateHook.formatEta());
        meter(0, 6_000_000L, 1000L, 3);
        assertEquals("≈ 2 hr", LiveUpdateHook.formatEta());
        meter(0, 86_401_000L, 1000L, 3);
        assertNull(LiveUpdateHook.formatEta());
    }

    @Test
    public void rateTextNeedsTwoSamplesAndOneKilobyte() {
        final var context = RuntimeEnvironment.getApplication();
        // One sample, or 999 B/s, gives null. 1000 B/s after two samples reads as 1.0 kB/s, so a
        // kilobyte here is 1000 bytes.
        meter(0, 1L, 5000L, 1);
        assertNull(LiveUpdateHook.sizeText(context, 0, "↓ "));
        meter(0, 1L, 999L, 2);
        assertNull(LiveUpdateHook.sizeText(context, 0, "↓ "));
        meter(5, 1L, 1000L, 2);
        assertEquals("↑ 1.0 kB/s", LiveUpdateHook.sizeText(context, 5, "↑ "));
    }

    @Test
    public void completionFlagsCountOnlyUnfinishedKnownValues() {
        // Unknown values (-1) give 0. An unfinished folder total gives 1 and an unfinished device
        // total gives 2; 100 counts as finished.
        assertEquals(0, LiveUpdateHook.computeCompletionFlags());
        Runtime.folderCompletion = 0;
        Runtime.deviceCompletion = 100;
        assertEquals(1, LiveUpdateHook.computeCompletionFlags());
        Runtime.folderCompletion = 100;
        Runtime.deviceCompletion = 99;
        assertEquals(2, LiveUpdateHook.computeCompletionFlags());
    }

    @Test
    public void edgeFadeRampsAtBothEnds() {
        // The fade is 0 at 0, half at 0.05, full in the middle, 0.4 at 0.98, and 0 past the end at
        // 1.2.
        assertEquals(0f, LiveUpdateHook.edgeFade(0f), 1e-6f);
        assertEquals(0.5f, LiveUpdateHook.edgeFade(0.05f), 1e-6f);
        assertEquals(1f, LiveUpdateHook.edgeFade(0.5f), 1e-6f);
        assertEquals(0.4f, LiveUpdateHook.edgeFade(0.98f), 1e-4f);
        assertEquals(0f, LiveUpdateHook.edgeFade(1.2f), 1e-6f);
    }

    @Test
    public void resolutionCacheFollowsTheApkAndSavesOnlyChanges() throws Exception {
        final var ai = ModuleTest.appInfo(ModuleTest.HOST);
        final Path file = Paths.get(ai.dataDir, "code_cache/syncthingliveupdate.properties");
        LiveUpdateHook.loadResolutionCache(ai);
        assertEquals(1, Runtime.cacheDirty);
        LiveUpdateHook.cacheResolved("m|A#b()", "A|b");
        LiveUpdateHook.saveResolutionCache();
        assertTrue(Files.exists(file));
        Files.delete(file);
        LiveUpdateHook.saveResolutionCache();
        assertFalse(Files.exists(file));

        LiveUpdateHook.saveResolutionCache();
        // Forcing dirty makes save write again, and loading the file back leaves the cache clean
        // with the entry restored.
        Runtime.cacheDirty = 1;
        LiveUpdateHook.saveResolutionCache();
        LiveUpdateHook.loadResolutionCache(ai);
        assertEquals(0, Runtime.cacheDirty);
        assertEquals("A|b", LiveUpdateHook.getResolved("m|A#b()"));

        // Growing the APK by one byte makes the saved cache stale: the entry is dropped and the
        // cache is dirty again.
        Files.write(Paths.get(ai.sourceDir), new byte[65]);
        LiveUpdateHook.loadResolutionCache(ai);
        assertEquals(1, Runtime.cacheDirty);
        assertNull(LiveUpdateHook.getResolved("m|A#b()"));

        // With a directory where the file should be, the load still leaves one entry in resolved,
        // and the failed save is logged, not thrown.
        Files.delete(file);
        Files.createDirectory(file);
        LiveUpdateHook.loadResolutionCache(ai);
        assertEquals(1, Runtime.resolved.size());
        LiveUpdateHook.saveResolutionCache();
        assertTrue(ShadowLog.getLogsForTag("SyncthingLiveUpdate").stream()
            .anyMatch(l -> l.msg.startsWith("Resolution cache not saved")));
    }
}
