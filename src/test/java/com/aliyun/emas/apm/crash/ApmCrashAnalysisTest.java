/*
 * Runs the crash-analysis component end to end under Robolectric against a GatewayStandIn, which
 * is handed settings as JSON and returns each report it receives by kind. The tests cover recorded
 * exceptions with their log lines, the crash rule turned off, main-thread lags and native crashes.
 * Every test goes through start, which puts the settings on the gateway before Apm.preStart and
 * Apm.start, so they are in place when the component asks for its rules. The lag tests drive the
 * monitor by hand: dispatch calls the looper's printer around a message, and tick moves the clock
 * and waits on the monitor's worker.
 */
package com.aliyun.emas.apm.crash;

import static com.aliyun.emas.apm.ApmTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Printer;

import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmTest;
import com.aliyun.emas.apm.GatewayStandIn;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent;
import com.aliyun.emas.apm.crash.internal.lag.LagInfo;
import com.aliyun.emas.apm.crash.lag.LagComponentImpl;
import com.aliyun.emas.apm.crash.lag.MonitorHandler;
import com.aliyun.emas.apm.crash.ndk.ShadowJniNativeApi;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ApmCrashAnalysisTest {
    private Application app;
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as on a device, where the package's native library folder is always set
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nativeLibraryDir = new File(app.getDataDir(), "lib/x86_64").getPath();
        gateway = new GatewayStandIn("key", "secret");
        ApmTest.resetApm();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /**
     * The settings are put on the gateway before Apm starts, because the component's rules come
     * from them; the returned context is the one the tests query for components.
     */
    private ApmContext start(String settings) throws Exception {
        gateway.settings = new JSONObject(settings);
        Apm.preStart(new ApmOptions.Builder().setAppKey("key").setAppSecret("secret").setApplication(app)
                .addComponent(ApmCrashAnalysisComponent.class).build());
        Apm.start();
        return ApmContext.getInstance();
    }

    /**
     * Each level is fetched with a get method, so a missing key throws a JSONException and fails
     * the test.
     */
    private static JSONObject execution(JSONObject payload) throws Exception {
        return payload.getJSONArray("events").getJSONObject(0).getJSONObject("app").getJSONObject("execution");
    }

    @Test
    public void loggedLinesThenARecordedExceptionAreUploadedAsACrashReport() throws Exception {
        start("{}");
        Apm.setCustomKey("plan", "paid");
        Apm.setUserId("u1");
        ApmCrashAnalysis.getInstance().log("opened cart");
        ApmCrashAnalysis.getInstance().log("tapped pay");
        ApmCrashAnalysis.getInstance().recordException(new ExceptionModel.Builder()
                .setName("StateError").setReason("bad state").setCustom(true).setSourceLanguage(SourceLanguage.Dart)
                .setStackTrace(List.of(new StackFrame.Builder().setSymbol("Cart.pay").setFile("cart.dart").setLine(42)
                        .setAddress(0x1f).setLibrary("package:shop").build()))
                .build());

        // Waits up to 10 seconds for a crash report; the null check gives a readable failure
        // instead of a NullPointerException below.
        JSONObject report = gateway.next("crash", 10000);
        assertNotNull("no crash report", report);
        JSONObject payload = report.getJSONObject("payload");
        // The payload identifier is the session id as UTF-8 bytes in Base64, so decoding it must
        // give back the current session id.
        assertEquals(ApmContext.getApmSession().getSessionId(),
                new String(Base64.getDecoder().decode(payload.getString("identifier")), StandardCharsets.UTF_8));
        String log = payload.getJSONObject("log").getString("content");
        // The log content keeps the order of the log calls.
        assertTrue(log, log.indexOf("opened cart") < log.indexOf("tapped pay"));
        JSONObject event = payload.getJSONArray("events").getJSONObject(0);
        assertEquals("exception", event.getString("type"));
        assertTrue(event.getJSONObject("device").has("ramUsed"));
        JSONObject application = event.getJSONObject("app");
        assertEquals("plan", application.getJSONArray("customAttributes").getJSONObject(0).getString("key"));
        assertEquals("u1", application.getJSONObject("user").getString("id"));
        JSONObject exception = application.getJSONObject("execution").getJSONObject("exception");
        assertEquals("StateError", exception.getString("type"));
        assertEquals("bad state", exception.getString("reason"));
        assertEquals("Dart", exception.getString("language"));
        assertTrue(exception.getBoolean("custom"));
        JSONObject frame = exception.getJSONArray("frames").getJSONObject(0);
        assertEquals("Cart.pay", frame.getString("symbol"));
        assertEquals(42, frame.getInt("offset"));
        assertEquals(0x1f, frame.getInt("pc"));
    }

    @Test
    public void callsWithoutTheComponentOrWithTheCrashRuleOffReportNothing() throws Exception {
        // This call comes before start, with no component running, so it may send nothing.
        ApmCrashAnalysis.getInstance().recordException(new ExceptionModel.Builder().build());
        SettingProvider settings = start("{\"crash\":{\"enable\":false}}").get(SettingProvider.class);
        // Waits until the disabled crash rule has been fetched, so the next call is judged against
        // that rule.
        await(() -> settings.getEventRuleSync("crash") != null);
        ApmCrashAnalysis.getInstance().recordException(new ExceptionModel.Builder().setName("Off").build());
        // Half a second with no crash report counts as nothing sent.
        assertNull(gateway.next("crash", 500));
    }

    // --- lags ---

    private static void awaitWorker() {
        // Posts a latch countdown to the lag monitor's handler and waits for it, so any work the
        // worker had queued ahead of it has run; after 10 seconds the test fails.
        CountDownLatch latch = new CountDownLatch(1);
        MonitorHandler.companion.getHandler().post(latch::countDown);
        try {
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Takes 300 ms of the clock, in which the lag monitor's worker takes one main-thread sample.
     */
    private static void tick() {
        SystemClock.sleep(300);
        awaitWorker();
    }

    private static void checkout() {
        // Two ticks are 600 ms and two samples; checkout and render are separate methods so that
        // their names show as different frames in the sampled stacks.
        tick(); tick();
    }

    private static void render() {
        tick(); tick();
    }

    /**
     * Runs a message on the main thread between the printer calls that Looper.loop makes around
     * each message (Robolectric's looper makes none).
     */
    private static void dispatch(Runnable message) throws Exception {
        // Reads the main looper's private printer by reflection. awaitLagMonitor waits until the
        // monitor has a printer, so dispatch must run after it.
        Field logging = Looper.class.getDeclaredField("mLogging");
        logging.setAccessible(true);
        Printer printer = (Printer) logging.get(Looper.getMainLooper());
        // These prefixes match the lines that Looper.loop prints, which the monitor reads as the
        // start and end of a message.
        printer.println(">>>>> Dispatching to test");
        message.run();
        printer.println("<<<<< Finished to test");
    }

    private static LagComponentImpl awaitLagMonitor(ApmContext context) throws InterruptedException {
        LagComponentImpl lag = (LagComponentImpl) context.get(CrashAnalysisLagComponent.class);
        // Waits until the monitor has a printer, then runs the main looper's pending tasks before
        // any message is dispatched by hand.
        await(() -> lag.monitor.printer != null);
        ShadowLooper.idleMainLooper();
        return lag;
    }

    @Test
    public void aMessageLongerThanTheThresholdIsReportedAsALagWithGroupedStacks() throws Exception {
        awaitLagMonitor(start("{\"lag\":{\"enable\":true,\"sampleRate\":1,\"threshold\":1000}}"));
        // This message takes 600 ms, under the 1000 ms threshold, so it raises no lag.
        dispatch(ApmCrashAnalysisTest::checkout);
        // This message takes four ticks, or 1200 ms. It is reported with cost 1200 and four
        // samples: two in checkout and two in render.
        dispatch(() -> {
            checkout();
            render();
        });

        JSONObject lag = execution(gateway.next("lag", 10000).getJSONObject("payload")).getJSONObject("lagPayload");
        assertEquals(1200, lag.getLong("cost"));
        assertEquals(1000, lag.getLong("threshold"));
        JSONObject stack = lag.getJSONArray("stacks").getJSONObject(0);
        // count is the number of samples under the root stack, and subStacks splits them by the
        // deeper frame, with checkout first at 2.
        assertEquals(4, stack.getInt("count"));
        JSONArray branches = stack.getJSONArray("subStacks");
        assertEquals(2, branches.length());
        assertEquals(2, branches.getJSONObject(0).getInt("count"));
        assertTrue(branches.getJSONObject(0).toString().contains("ApmCrashAnalysisTest.checkout"));
        assertTrue(branches.getJSONObject(1).toString().contains("ApmCrashAnalysisTest.render"));
        // Only the second message crossed the threshold, so no further lag may arrive.
        assertNull(gateway.next("lag", 300));
    }

    @Test
    public void aSessionOutsideTheLagSampleRateHandsOnNoLag() throws Exception {
        // A sample rate of 1e-9 puts the session outside the sample, while the 600 ms checkout
        // would cross the 500 ms threshold.
        LagComponentImpl lag = awaitLagMonitor(start("{\"lag\":{\"enable\":true,\"sampleRate\":1e-9,\"threshold\":500}}"));
        List<LagInfo> caught = new ArrayList<>();
        // The lag handler is replaced by a list, so any lag handed on shows up here without going
        // through the gateway.
        lag.setLagHandler(caught::add);
        ShadowLooper.idleMainLooper();
        dispatch(ApmCrashAnalysisTest::checkout);
        // Lets the worker finish handling the message before the list is checked.
        awaitWorker();
        assertTrue(caught.isEmpty());
    }

    // --- native crashes ---

    private static void crashInNativeCode() {
        try {
            // The crash goes through ShadowJniNativeApi.crash, which must return true; a checked
            // exception is rethrown as an AssertionError.
            assertTrue(ShadowJniNativeApi.crash());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aNativeCrashWritesMemoryInfoAndTheJavaStackAndIsReported() throws Exception {
        start("{}");
        File folder = new File(app.getFilesDir(), "emas-apm.crash/native");
        // The third argument the native layer was armed with is the folder that crash files are
        // written to.
        assertEquals(folder.getPath(), ShadowJniNativeApi.armedWith()[2]);
        // The crash runs on a named thread, so the Java stack written for it can be matched by
        // thread name and by frame.
        Thread crashing = new Thread(ApmCrashAnalysisTest::crashInNativeCode, "renderer-thread-1");
        crashing.start();
        crashing.join();

        // memory_info holds JSON with a totalPss field.
        assertTrue(new JSONObject(Files.readString(new File(folder, "memory_info").toPath())).has("totalPss"));
        JSONObject javaStack = new JSONObject(Files.readString(new File(folder, ".javastack").toPath()));
        assertEquals("renderer-thread-1", javaStack.getString("name"));   // the kernel keeps 15 characters
        assertTrue(javaStack.getJSONArray("frames").toString().contains("ApmCrashAnalysisTest.crashInNativeCode"));

        // The native crash is uploaded as a crash report with crashed set, and both written files
        // are listed in its ndkPayload.
        JSONObject payload = gateway.next("crash", 10000).getJSONObject("payload");
        assertTrue(payload.getBoolean("crashed"));
        assertEquals("native", payload.getJSONArray("events").getJSONObject(0).getString("type"));
        JSONArray files = execution(payload).getJSONObject("ndkPayload").getJSONArray("files");
        assertTrue(files.toString(), files.toString().contains("\"filename\":\".javastack\""));
        assertTrue(files.toString(), files.toString().contains("\"filename\":\"memory_info\""));
    }
}
