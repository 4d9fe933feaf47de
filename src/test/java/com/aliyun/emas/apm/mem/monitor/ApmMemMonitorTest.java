/*
 * Tests drive the memory component through Apm.start with a mem_leak rule that the gateway serves,
 * then check what a triggered heap dump leaves on disk, what leak report reaches the gateway, and
 * how the rule, sampling and process name can stop the dump. Each test begins with reset(), which
 * resets Apm, deletes the cached settings file and swaps in a new JavaMemMonitor singleton by
 * reflection. start() then blocks until the monitor has a reporter or has logged that it is
 * disabled, so the calls that follow see the applied rule. Files are found through FileStore under
 * the current session id, and log messages through ShadowLog.
 */
package com.aliyun.emas.apm.mem.monitor;

import static com.aliyun.emas.apm.ApmTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmLogger;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmTest;
import com.aliyun.emas.apm.GatewayStandIn;
import com.aliyun.emas.apm.logger.LoggerLevel;
import com.aliyun.emas.apm.mem.monitor.javaleak.send.JavaLeakService;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.settings.SettingsCache;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ApmMemMonitorTest {
    /**
     * The large object that the analysis is to find, held by this static field.
     */
    static byte[] retained;

    private Application app;
    private GatewayStandIn gateway;
    /**
     * Only used to find the session directories and the Java leak report directory that the
     * monitor writes into, and to plant files there.
     */
    private FileStore store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gateway = new GatewayStandIn("key", "secret");
        store = new FileStore(app);
        reset();
    }

    /**
     * A fresh Apm and memory monitor, as in a new process, without cached settings.
     */
    private void reset() throws Exception {
        ApmTest.resetApm();
        // Without this file gone, a rule cached by an earlier test could be applied instead of the
        // one the gateway serves in this test.
        new File(app.getFilesDir(), "emas-apm-settings.json").delete();
        // The holder's static instance is replaced with a new monitor built through its private
        // constructor, so getReporter() is null again until the next start applies a rule.
        Field instance = JavaMemMonitor.InstanceHolder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Constructor<JavaMemMonitor> constructor = JavaMemMonitor.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    @After
    public void tearDown() {
        // Drops the large array so it is no longer reachable from the static field in later tests.
        retained = null;
        // start() raises the level to DEBUG for log matching, so it is set back here.
        Apm.setLoggerLevel(LoggerLevel.INFO);
        gateway.stop();
    }

    private static boolean logged(String text) {
        // A substring match over every captured message; because start() clears the log, only
        // messages since the last start can match.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    /**
     * Starts Apm with the memory component and the given mem_leak rule, and waits until the rule
     * has been handed to the monitor.
     */
    private void start(String rule) throws Exception {
        // The rule text is spliced in unparsed, so the argument must itself be a JSON object.
        gateway.settings = new JSONObject("{\"mem_leak\":" + rule + "}");
        // Clearing before the level is raised means the messages logged() matches all come from
        // this start.
        ShadowLog.clear();
        Apm.setLoggerLevel(LoggerLevel.DEBUG);
        Apm.preStart(new ApmOptions.Builder().setAppKey("key").setAppSecret("secret").setApplication(app)
                .setUserId("u1").addComponent(ApmMemMonitorComponent.class).build());
        Apm.start();
        // Either a reporter or the disabled message ends the wait, so the same helper serves tests
        // with the rule on and off.
        await(() -> JavaMemMonitor.getInstance().getReporter() != null || logged("mem monitor is disabled"), 10);
    }

    private File sessionDir() {
        // The directory is keyed by the current Apm session id, so this only makes sense after
        // start().
        return store.getSessionDir(ApmContext.getApmSession().getSessionId());
    }

    private static void idle(long millis) {
        // Runs main-looper tasks posted with a delay up to the given time, e.g. idle(5000) runs
        // everything due within 5 seconds of simulated time.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void customKeysAndATriggeredAnalysisGiveAHeapDumpWithItsSideFiles() throws Exception {
        // the usage ceiling keeps the analysis from running, so the files stay
        start("{\"enable\":true,\"sampleRate\":1,\"maxMemUsage\":0.000001}");
        ApmMemMonitor.getInstance().setCustomKey("plan", "paid");
        ApmMemMonitor.getInstance().setCustomKey("level", 3);
        // The trigger is only the reason; the dump itself runs once the looper is idled below, and
        // the reason is checked in the log afterwards.
        ApmMemMonitor.getInstance().triggerMemAnalysis();
        idle(5000);
        await(() -> logged("give up analysis heap"), 15);
        assertTrue(logged("reason=manual trigger mem analysis"));

        File[] files = sessionDir().listFiles();
        // Every file of one dump shares a base name, so the first listed file gives the prefix,
        // e.g. "x.custom-keys" yields "x".
        String prefix = FilesKt.getNameWithoutExtension(files[0]);
        Set<String> names = new TreeSet<>();
        for (File file : files) {
            names.add(file.getName());
        }
        // Nine side files plus the dump are expected and nothing else; an extra or missing file in
        // the session directory fails the comparison.
        assertEquals(new TreeSet<>(Arrays.asList(prefix + ".app", prefix + ".custom-keys", prefix + ".device",
                prefix + ".hprof", prefix + ".internal-keys", prefix + ".mem", prefix + ".network", prefix + ".sdk",
                prefix + ".user")), names);
        assertTrue(new File(sessionDir(), prefix + ".hprof").length() > 0);
        JSONArray keys = new JSONArray(FilesKt.readText(new File(sessionDir(), prefix + ".custom-keys"), Charsets.UTF_8));
        assertTrue(keys.toString(), keys.toString().contains("{\"key\":\"plan\",\"value\":\"paid\"}"));
        // The int custom key is stored as the string "3".
        assertTrue(keys.toString(), keys.toString().contains("{\"key\":\"level\",\"value\":\"3\"}"));
        JSONObject user = new JSONObject(FilesKt.readText(new File(sessionDir(), prefix + ".user"), Charsets.UTF_8));
        assertEquals("u1", user.getString("id"));
        // With the analysis given up, no leak report is written.
        assertEquals(0, store.getJavaLeakReportDir().list().length);
        // Deletes the dump here so the large file does not stay behind in the application's files
        // directory.
        new File(sessionDir(), prefix + ".hprof").delete();
    }

    @Test
    public void theAnalysisFindsALargeObjectWithItsReferencePathAndItsReportIsUploaded() throws Exception {
        // 24 << 20 is 25165824 bytes, above the 16 << 20 = 16777216 large-object size set in the
        // rule, so this array must be reported.
        retained = new byte[24 << 20];
        // Unlike the first test's tiny ceiling, maxMemUsage 1 lets the analysis go on past the
        // dump.
        start("{\"enable\":true,\"sampleRate\":1,\"maxMemUsage\":1,\"largeObjectSize\":" + (16 << 20) + "}");
        ApmMemMonitor.getInstance().setCustomKey("plan", "paid");
        ApmMemMonitor.getInstance().triggerMemAnalysis();
        idle(5000);
        // The longest wait in these tests, since the report can only be sent after the dump has
        // been analysed.
        JSONObject body = gateway.next("mem_leak", 240000);
        assertNotNull("no leak report", body);
        assertEquals(ApmContext.getApmSession().getSessionId(), body.getString("sessionId"));
        JSONObject payload = body.getJSONObject("payload");
        assertEquals("java", payload.getString("type"));
        assertTrue(payload.getJSONArray("custom-keys").toString().contains("{\"key\":\"plan\",\"value\":\"paid\"}"));
        JSONArray leaks = payload.getJSONArray("leaks");
        JSONObject leak = null;
        // Other leaks may be reported too, so the loop keeps only the one whose reference path
        // ends at this class's static field.
        for (int i = 0; i < leaks.length(); i++) {
            JSONArray path = leaks.getJSONObject(i).getJSONArray("referencePath");
            JSONObject last = path.getJSONObject(path.length() - 1);
            if (last.getString("declaredClass").equals(ApmMemMonitorTest.class.getName())) {
                assertEquals("retained", last.getString("reference"));
                assertEquals("STATIC_FIELD", last.getString("referenceType"));
                leak = leaks.getJSONObject(i);
            }
        }
        assertNotNull(leaks.toString(), leak);
        assertEquals("byte[]", leak.getString("leakClass"));
        // The reason carries the exact byte count, 25165824.
        assertEquals("Large object used " + (24 << 20) + " bytes", leak.getString("leakReason"));
        // After a successful upload both the report file and the session directory are removed.
        await(() -> store.getJavaLeakReportDir().list().length == 0 && store.getSessionIds().isEmpty(), 10);
    }

    private static void write(File file, String text) {
        // Creates the parent directory first so files can be planted where the monitor has not yet
        // written anything.
        file.getParentFile().mkdirs();
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }

    @Test
    public void leakReportsOfEarlierSessionsAreUploadedAndDeletedOnSuccessAndMalformedOnesDropped() throws Exception {
        File reports = store.getJavaLeakReportDir();
        // A dump in a session that is not the current one, which the start-up pass is expected to
        // remove with its directory.
        File earlierDump = store.getSessionFile("earlier", "1.hprof");
        write(earlierDump, "dump");
        String report = "{\"payload\":{\"type\":\"java\",\"leaks\":[]},\"eventTime\":1,\"sampleRate\":1,"
                + "\"sdk\":{\"name\":\"ApmMemMonitor\",\"version\":\"1.6.0\"},"
                + "\"app\":{\"name\":\"a\",\"version\":\"1\",\"build\":1}}";
        write(new File(reports, "earlier.mem_leak"), report);
        // A report without the required fields, which is deleted rather than sent.
        write(new File(reports, "broken.mem_leak"), "{\"payload\":{}}");
        start("{\"enable\":true,\"sampleRate\":1}");
        File current = new File(reports, ApmContext.getApmSession().getSessionId() + ".mem_leak");
        // A report for the current session, which the upload pass leaves alone, as the last
        // assertion checks.
        write(current, report);
        // With a secret that does not match, the gateway rejects the earlier report, so its file
        // has to stay for a retry.
        gateway.appSecret = "other";
        idle(6000);
        await(() -> logged("report data error. eventId=mem_leak, sessionId=earlier"), 10);
        assertFalse(new File(reports, "broken.mem_leak").exists());
        assertFalse(earlierDump.getParentFile().exists());
        assertTrue(new File(reports, "earlier.mem_leak").exists());

        gateway.appSecret = "secret";
        // Runs the upload pass again with the correct secret; only the earlier session's report is
        // sent, with its eventTime of 1 kept.
        JavaLeakService.Companion.enqueue(app, ApmContext.getApmSession().getSessionId(), true);
        JSONObject body = gateway.next("mem_leak", 10000);
        assertNotNull("no leak report", body);
        assertEquals("earlier", body.getString("sessionId"));
        assertEquals(1, body.getLong("eventTime"));
        await(() -> !new File(reports, "earlier.mem_leak").exists(), 10);
        assertTrue(current.exists());
    }

    @Test
    public void aDisabledRuleASampleMissOrAnotherProcessStopsTheDump() throws Exception {
        // Disabled rule: no reporter is set, so the trigger does nothing.
        start("{\"enable\":false,\"sampleRate\":1}");
        ApmMemMonitor.getInstance().triggerMemAnalysis();
        idle(6000);
        assertNull(JavaMemMonitor.getInstance().getReporter());

        reset();
        // sampleRate 0 means the session is never sampled, which the log line confirms.
        start("{\"enable\":true,\"sampleRate\":0}");
        ApmMemMonitor.getInstance().triggerMemAnalysis();
        idle(5000);
        await(() -> logged("not hit sample, give up dump mem"), 10);

        reset();
        String rule = "{\"mem_leak\":{\"enable\":true,\"sampleRate\":1}}";
        // The rule is saved to the settings cache before start so it is known to this start
        // without relying on the gateway.
        new SettingsCache(app, new ApmLogger("test")).save(new JSONObject(rule));
        // A process name with a ":other" suffix makes this run a secondary process, where no dump
        // may be written.
        ShadowApplication.setProcessName(app.getPackageName() + ":other");
        Apm.preStart(new ApmOptions.Builder().setAppKey("key").setAppSecret("secret").setApplication(app)
                .addComponent(ApmMemMonitorComponent.class).build());
        Apm.start();
        SettingProvider settings = ApmContext.getInstance().get(SettingProvider.class);
        await(() -> settings.getEventRuleSync("mem_leak") != null, 10);
        idle(1000);
        ApmMemMonitor.getInstance().triggerMemAnalysis();
        idle(6000);
        assertNull(JavaMemMonitor.getInstance().getReporter());
        // No session directory means no dump was taken.
        assertTrue(store.getSessionIds().isEmpty());
    }

    @Test
    public void eachProblemCheckMatchesOnItsOwnThresholdAndNoneWithoutOne() throws Exception {
        // The rule is off so the monitor itself takes no dump while the checks are called directly
        // below.
        start("{\"enable\":false}");
        MemLeakRuleTransform transform = new MemLeakRuleTransform();
        // A rule with no thresholds, whose default maxMemUsage is 0.8.
        AnalysisConfig none = (AnalysisConfig) transform.transformRule(new JSONObject("{\"enable\":true}"));
        AnalysisConfig low = (AnalysisConfig) transform.transformRule(new JSONObject(
                "{\"heapRatio\":1e-6,\"heapGrowth\":0.005,\"foregroundRatio\":1e-6,\"startupRatio\":1e-6}"));
        assertEquals(0.8f, none.getMaxMemUsage(), 0);
        MemProblemCheck[] checks = {new HeapRatioCheck(), new HeapGrowthCheck(), new ForegroundCheck(), new StartupCheck()};
        // Collecting first keeps the baseline sample low, so the allocation between the two
        // updates shows as growth.
        System.gc();
        MemoryUsageMonitor.getInstance().update();
        // One percent of the maximum heap is allocated between two samples, enough for the growth
        // threshold of 0.005.
        retained = new byte[(int) (Runtime.getRuntime().maxMemory() / 100)];
        MemoryUsageMonitor.getInstance().update();
        for (MemProblemCheck check : checks) {
            assertFalse(check.reason(), check.matches(none));
        }
        assertTrue(new HeapRatioCheck().matches(low));
        assertTrue(new HeapGrowthCheck().matches(low));
        assertTrue(new StartupCheck().matches(low));
        // No activity has been resumed yet, so the foreground check cannot match.
        assertFalse(new ForegroundCheck().matches(low));

        Robolectric.buildActivity(Activity.class).setup();
        MemoryUsageMonitor.getInstance().update();
        // Two updates in a row leave no growth between the last two samples, which is why the
        // growth check no longer matches.
        MemoryUsageMonitor.getInstance().update();
        assertTrue(new ForegroundCheck().matches(low));
        assertFalse(new HeapGrowthCheck().matches(low));
        // Sixty seconds of simulated time pass, after which the startup check stops matching.
        idle(60000);
        assertFalse(new StartupCheck().matches(low));
    }
}
