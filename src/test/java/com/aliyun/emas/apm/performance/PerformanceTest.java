/*
 * Tests drive launch and page performance through Apm with the performance component: settings
 * come from the gateway, activities are driven by Robolectric, and reported events are read back
 * from the gateway. Launch events are checked for their builtin lifecycle spans, custom spans and
 * end time; page events for spans, persistence before reporting, periodic reporting and frame
 * counts. setUp resets Apm and replaces LaunchTracker's pending launch, so every test sees a fresh
 * cold launch. start() blocks until settings are applied and, for an enabled page rule, until the
 * page trigger has been logged. tearDown detaches the shared ActivityDispatcher core so later
 * tests get no callbacks from it.
 */
package com.aliyun.emas.apm.performance;

import static com.aliyun.emas.apm.ApmTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.FrameMetrics;

import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmTest;
import com.aliyun.emas.apm.GatewayStandIn;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.logger.LoggerLevel;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.settings.SettingsController;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.FrameMetricsBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Launch and page performance through Apm's start with the performance component, fed by
 * Robolectric activities, reported to the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStandIn("key", "secret");
        ApmTest.resetApm();
        // Must follow resetApm so the new launch is not touched by the old Apm state.
        freshLaunch();
    }

    /** A new process has a launch still to come. */
    public static void freshLaunch() throws Exception {
        Field launch = LaunchTracker.class.getDeclaredField("launch");
        // The field's own declared type supplies the no-arg constructor, so this works without
        // naming that type.
        Constructor<?> fresh = launch.getType().getDeclaredConstructor();
        launch.setAccessible(true);
        fresh.setAccessible(true);
        launch.set(LaunchTracker.getInstance(), fresh.newInstance());
    }

    @After
    public void tearDown() {
        // The dispatcher is shared across tests; clearing its core stops activity callbacks from
        // reaching this test's components.
        ActivityDispatcher.shared().setCore(null);
        gateway.stop();
    }

    /**
     * Starts with the settings the gateway serves, once they are applied and, when the page rule
     * is on, the page trigger is added.
     */
    private void start(String settings, PerformanceOptions options) throws Exception {
        gateway.settings = new JSONObject(settings);
        ApmOptions.Builder builder = new ApmOptions.Builder().setAppKey("key").setAppSecret("secret")
                .setApplication(RuntimeEnvironment.getApplication()).addComponent(ApmPerformanceComponent.class);
        // A null options argument means no product options are added.
        Apm.preStart((options == null ? builder : builder.addProductOptions(options)).build());
        // DEBUG is needed for the "trigger=page" message that is waited on below; the level is
        // restored before returning.
        Apm.setLoggerLevel(LoggerLevel.DEBUG);
        Apm.start();
        SettingsController controller = (SettingsController) ApmContext.getInstance().get(SettingProvider.class);
        await(controller.getSettingsTask()::isComplete);
        // A plain text match, so the page wait only happens when the rule is written exactly as
        // `"page":{"enable":true`, with no spaces and enable first.
        if (settings.contains("\"page\":{\"enable\":true")) {
            await(() -> ShadowLog.getLogsForTag("Apm").stream().anyMatch(log -> log.msg.contains("trigger=page")));
        }
        Apm.setLoggerLevel(LoggerLevel.INFO);
    }

    /**
     * The events of the next report of the event id.
     */
    private JSONArray events(String eventId) throws Exception {
        JSONObject report = gateway.next(eventId, 10000);
        assertNotNull("no " + eventId + " report", report);
        return report.getJSONObject("payload").getJSONArray("events");
    }

    /**
     * Keyed by name, so when two spans share a name the later one in the array wins.
     */
    private static Map<String, JSONObject> spans(JSONObject event) throws Exception {
        Map<String, JSONObject> spans = new HashMap<>();
        JSONArray array = event.getJSONArray("subtraces");
        for (int i = 0; i < array.length(); i++) {
            spans.put(array.getJSONObject(i).getString("name"), array.getJSONObject(i));
        }
        return spans;
    }

    private static void awaitPersisted(String store) throws InterruptedException {
        File sessions = new File(RuntimeEnvironment.getApplication().getFilesDir(), "emas-apm.perf." + store + "/sessions");
        // Waits until some session directory of the store holds an "events" file, i.e. the page
        // has been written to disk before the activity is stopped.
        await(() -> sessions.listFiles(dir -> new File(dir, "events").exists()).length > 0);
    }

    @Test
    public void aColdLaunchWithCustomSpansIsReportedAtReportLaunchEnd() throws Exception {
        start("{\"startup\":{\"enable\":true,\"sampleRate\":1}}", new PerformanceOptions().setCustomLaunchEnd(true));
        LaunchAnalysis.startSpan("initSdk");
        Robolectric.buildActivity(Activity.class).setup();
        LaunchAnalysis.endSpan("initSdk");
        // With a custom launch end, nothing is reported before reportLaunchEnd.
        assertNull(gateway.next("startup", 500));
        long before = System.currentTimeMillis();
        LaunchAnalysis.reportLaunchEnd();

        JSONObject launch = events("startup").getJSONObject(0);
        assertEquals("coldLaunch", launch.getString("name"));
        assertEquals(ApmContext.getInstance().get(StartupTime.class).getEpochMillis(), launch.getLong("startTime"));
        assertTrue(launch.getLong("endTime") >= before);
        Map<String, JSONObject> spans = spans(launch);
        assertEquals("custom", spans.get("initSdk").getString("type"));
        for (String stage : new String[]{"onCreate", "onStart", "onResume"}) {
            assertEquals("builtin", spans.get(stage).getString("type"));
            assertTrue(spans.get(stage).getLong("endTime") >= spans.get(stage).getLong("startTime"));
        }
        // The lifecycle spans are in order: onResume starts no earlier than onCreate ends.
        assertTrue(spans.get("onResume").getLong("startTime") >= spans.get("onCreate").getLong("endTime"));
    }

    @Test
    public void aCrossPlatformLaunchTakesItsStagesAttributesAndEndAndIgnoresBadNames() throws Exception {
        start("{}", null);
        CrossPlatformLaunchAnalysis.setCustomColdLaunchEndTime(true);
        CrossPlatformLaunchAnalysis.addBuiltInStage("engineInit", 10, 20);
        CrossPlatformLaunchAnalysis.startStage("dartMain", 30);
        CrossPlatformLaunchAnalysis.endStage("dartMain", 40);
        CrossPlatformLaunchAnalysis.addStage("firstRoute", 50, 60);
        // The empty name and the 65-character name are both rejected, so the launch has three
        // given stages plus onCreate, onStart and onResume, six spans.
        CrossPlatformLaunchAnalysis.addStage("", 1, 2);
        CrossPlatformLaunchAnalysis.addBuiltInStage("x".repeat(65), 1, 2);
        CrossPlatformLaunchAnalysis.setBuiltInAttribute("framework", "flutter");
        Robolectric.buildActivity(Activity.class).setup();
        CrossPlatformLaunchAnalysis.endColdLaunch(1000);
        // The first end wins: endTime stays 1000 and no second launch report follows.
        CrossPlatformLaunchAnalysis.endColdLaunch(2000);

        JSONObject launch = events("startup").getJSONObject(0);
        assertEquals(1000, launch.getLong("endTime"));
        assertEquals("flutter", launch.getJSONObject("attributes").getString("framework"));
        Map<String, JSONObject> spans = spans(launch);
        assertEquals(6, spans.size());
        assertEquals("builtin", spans.get("engineInit").getString("type"));
        assertEquals(20, spans.get("engineInit").getLong("endTime"));
        assertEquals(40, spans.get("dartMain").getLong("endTime"));
        assertEquals("custom", spans.get("firstRoute").getString("type"));
        assertNull(gateway.next("startup", 500));
    }

    @Test
    public void withoutACustomEndTheLaunchEndsOnceWhenTheFirstActivityHasResumed() throws Exception {
        start("{}", null);
        Robolectric.buildActivity(Activity.class).setup();
        // Without a custom end, the launch already ended at the first onResume, so this call adds
        // nothing and no second report appears.
        LaunchAnalysis.reportLaunchEnd();

        JSONObject launch = events("startup").getJSONObject(0);
        assertEquals(spans(launch).get("onResume").getLong("endTime"), launch.getLong("endTime"));
        assertNull(gateway.next("startup", 500));
    }

    @Test
    public void pagesAreReportedOnTheBackgroundAndOnThePageRulesPeriod() throws Exception {
        start("{\"page\":{\"enable\":true,\"sampleRate\":1,\"interval\":60000}}", null);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        PageAnalysis.startSpan(controller.get(), "loadFeed");
        PageAnalysis.endSpan(controller.get(), "loadFeed");
        // A 65-character span name is dropped, leaving loadFeed plus onCreate, onStart and
        // onResume, four spans.
        PageAnalysis.startSpan(controller.get(), "y".repeat(65));
        controller.pause();
        awaitPersisted("page");
        // Stopping sends the app to the background, which triggers the first page report.
        controller.stop();

        JSONObject page = events("page").getJSONObject(0);
        assertEquals(Activity.class.getName(), page.getString("name"));
        Map<String, JSONObject> spans = spans(page);
        assertEquals(4, spans.size());
        assertEquals("custom", spans.get("loadFeed").getString("type"));
        assertEquals(page.getLong("startTime"), spans.get("onCreate").getLong("startTime"));
        assertTrue(page.getLong("endTime") >= spans.get("loadFeed").getLong("endTime"));

        // A second visit to the same activity starts at onStart, so the new page has no onCreate
        // span.
        controller.start().resume().pause();
        awaitPersisted("page");
        // The activity is only paused, so this report comes from the rule's 60-second interval.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        JSONObject again = events("page").getJSONObject(0);
        assertEquals(again.getLong("startTime"), spans(again).get("onStart").getLong("startTime"));
        assertFalse(spans(again).containsKey("onCreate"));
    }

    @Test
    public void rulesThatAreOffDropTheLaunchAndThePages() throws Exception {
        start("{\"startup\":{\"enable\":false,\"sampleRate\":1},\"page\":{\"enable\":false,\"sampleRate\":1}}", null);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause();
        // Closing the session by hand is what would normally lead to a report; with both rules off
        // nothing is sent.
        ActivityDispatcher.shared().getCore().getPageSession().closeSession();
        controller.stop();
        assertNull(gateway.next("startup", 500));
        assertNull(gateway.next("page", 500));
    }

    /**
     * Robolectric's builder makes a frame's total duration from its stages: the draw stage is all of it.
     */
    private static void frames(Activity activity, long... millis) throws Exception {
        for (long duration : millis) {
            // Each duration becomes one frame whose draw stage is its whole time.
            shadowOf(activity.getWindow()).reportOnFrameMetricsAvailable(new FrameMetricsBuilder()
                    .setMetric(FrameMetrics.DRAW_DURATION, TimeUnit.MILLISECONDS.toNanos(duration)).build());
        }
    }

    @Test
    public void aPageCountsJankySevereAndFrozenFramesSinceItResumed() throws Exception {
        start("{\"page\":{\"enable\":true,\"sampleRate\":1,\"interval\":60000}}", null);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // Frames before resume are not counted; otherwise the 800 here would raise frozen to
        // three.
        frames(controller.get(), 40, 800);
        controller.start().resume();
        frames(controller.get(), 12, 17, 34, 40, 701, 800);
        controller.pause();
        awaitPersisted("page");
        controller.stop();

        JSONObject metrics = events("page").getJSONObject(0).getJSONObject("metrics");
        // After resume, five of the six frames count as janky (all but 12), four as severe (34 and
        // up) and two as frozen (701 and 800).
        assertEquals(5, metrics.getInt("janky"));
        assertEquals(4, metrics.getInt("severeJanky"));
        assertEquals(2, metrics.getInt("frozen"));
    }
}
