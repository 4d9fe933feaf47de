/*
 * Starts the monitoring SDK against a local gateway and checks what it carries and sends. Covers
 * options, custom keys, users and log level; signed uploads and their failure; report triggers on
 * a fake clock; settings refreshed from cache and gateway; stored launch timestamps; lifecycle
 * callbacks; the user agent; and session id order. setUp builds a gateway that accepts the key and
 * secret the options use, and clears the SDK's static state so every test begins as a new process
 * would. Tests make the gateway reject uploads by changing its expected secret. They move time
 * with idle(), and wait for background work with await(), which also drains the main looper.
 */
package com.aliyun.emas.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.aliyun.emas.apm.keyvalue.CustomKeyValue;
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;
import com.aliyun.emas.apm.lifecycle.LifecycleObserver;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.logger.LoggerLevel;
import com.aliyun.emas.apm.platforminfo.UserAgentPublisher;
import com.aliyun.emas.apm.report.ReportData;
import com.aliyun.emas.apm.report.ReportTrigger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.report.TriggerType;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.settings.SettingsCache;
import com.aliyun.emas.apm.settings.SettingsController;
import com.aliyun.emas.apm.util.ProductSessionId;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import tasks.ApiResult;

@RunWith(RobolectricTestRunner.class)
public class ApmTest {
    /**
     * Registered as a component in two tests; its id shows up in the launch payload's components
     * array.
     */
    public static class TestProduct extends BaseComponent {
        @Override
        public String getProductId() {
            return "testProduct";
        }
    }

    private Application app;
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Signatures verify only while the gateway's appSecret matches the secret given to
        // options, so tests switch it to force rejections.
        gateway = new GatewayStandIn("key", "secret");
        resetApm();
    }

    /**
     * Undoes Apm.start, so that the next start is a fresh one, as in a new process.
     */
    public static void resetApm() throws Exception {
        // Clears the singleton, the user fields and the lifecycle subject by hand. Without this,
        // start() would return the previous test's context, because a second start keeps the
        // existing instance.
        ApmContext.instance = null;
        UserInfo.userId = null;
        UserInfo.userNick = null;
        AppLifecycleSubject subject = AppLifecycleSubject.getInstance();
        ((List<?>) field("observers").get(subject)).clear();
        // Cleared so that the next start attaches to the lifecycle again.
        field("lifecycleAttached").set(subject, false);
        field("background").set(subject, true);
        field("activeActivityCount").set(subject, 0);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /**
     * Looks only in AppLifecycleSubject, and works for any field name used in resetApm.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field = AppLifecycleSubject.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private ApmOptions.Builder options(String secret) {
        return new ApmOptions.Builder().setAppKey("key").setAppSecret(secret).setApplication(app);
    }

    private static ApmContext start(ApmOptions.Builder builder) {
        // preStart must see the options before start runs.
        Apm.preStart(builder.build());
        Apm.start();
        return ApmContext.getInstance();
    }

    /**
     * Lets the main looper and the other threads run until the condition holds, for up to ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 10);
    }

    public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Rounds of 10 ms each, so 10 seconds gives at most 1000 rounds. The main looper is
        // drained each round, so work posted to it can finish.
        for (int i = 0; i < seconds * 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition that turns true on the last round still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void idle(long seconds) {
        // Moves the main looper's clock forward, running every delayed task that falls due within
        // that span.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private GatewayStandIn.Upload next(String path) throws InterruptedException {
        // Waits up to 10 seconds for each upload. Uploads to other paths are dropped by recursing
        // until one to the wanted path arrives.
        GatewayStandIn.Upload upload = gateway.uploads.poll(10, TimeUnit.SECONDS);
        assertNotNull("no upload to " + path, upload);
        return upload.path().equals(path) ? upload : next(path);
    }

    private static ReportData data(String eventId) {
        // The SDK name "test" is what the upload body's sdk object is checked against.
        return new ReportData(eventId, 1L, null, new JSONObject(), new Sdk("1.0", "test"), null, 1f,
                null, null, null, null, false, null);
    }

    @Test
    public void startsWithOptionsAndCarriesKeysUsersAndLogLevel() throws Exception {
        ApmContext context = start(options("secret").setChannel("store").setUserId("u1").setUserNick("n1")
                .addComponent(TestProduct.class));
        // The options object is itself registered as a component, so both lookups return the same
        // instance.
        assertSame(context.getOptions(), context.get(ApmOptions.class));
        assertEquals(TestProduct.class, context.getOptions().getComponents().get(0));
        assertEquals("u1", context.get(com.aliyun.emas.apm.user.UserProvider.class).getUserId());
        // A second start, even with a different secret, returns the context that already exists.
        assertSame(context, start(options("other")));

        List<String> heard = new ArrayList<>();
        CustomKeyValues.getInstance().subscribe(CustomKeyValue.class,
                event -> heard.add(event.getPayload().getKey() + "=" + event.getPayload().getValue()));
        Apm.setCustomKey("plan", "free");
        Apm.setCustomKey("plan", "paid");
        assertEquals(List.of("plan=free", "plan=paid"), heard);
        long plans = CustomKeyValues.getInstance().getCachedCustomKeyValues().stream()
                .filter(kv -> kv.getKey().equals("plan") && kv.getValue().equals("paid")).count();
        assertEquals(1, plans);

        Apm.setUserId("u2");
        Apm.setUserNick("n2");
        assertEquals("u2", UserInfo.userId);
        assertEquals("n2", UserInfo.userNick);

        Logger logger = context.get(Logger.class).getLogger("level");
        Apm.setLoggerLevel(LoggerLevel.ERROR);
        ShadowLog.clear();
        // Under ERROR the warning is dropped, so exactly one entry, the error, is logged under
        // "Apm-" plus the logger name.
        logger.w("quiet");
        logger.e("loud");
        // Put back before the asserts; the entries already logged are unaffected.
        Apm.setLoggerLevel(LoggerLevel.INFO);
        assertEquals(1, ShadowLog.getLogsForTag("Apm-level").size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Apm-level").get(0).type);
    }

    @Test
    public void reportsUploadSignedBodiesAndMarkTheOutcome() throws Exception {
        ApmContext context = start(options("secret").setUserId("u1").setChannel("store"));
        Apm.setUserNick("nick");
        Reporter reporter = context.get(Reporter.class);
        ReportData data = data("custom");
        ApiResult<ReportData> task = reporter.report(data);
        // report() finishes in the background; the task hands back the same ReportData with its
        // success flag set.
        await(task::isComplete);
        assertSame(data, task.getResult());
        assertTrue(data.getSuccess());

        // The body merges the report with the session, app, device, network and user info that the
        // context holds.
        JSONObject body = next("log/upload").body();
        assertEquals("custom", body.getString("eventId"));
        assertEquals(ApmContext.getApmSession().getSessionId(), body.getString("sessionId"));
        assertEquals("test", body.getJSONObject("sdk").getString("name"));
        assertEquals(app.getPackageName(), body.getJSONObject("app").getString("name"));
        assertEquals("store", body.getJSONObject("app").getString("channel"));
        JSONObject device = body.getJSONObject("device");
        assertEquals(Build.BRAND, device.getString("brand"));
        assertEquals(Build.MANUFACTURER, device.getString("manufacturer"));
        assertEquals(Build.DEVICE, device.getString("modelClass"));
        assertTrue(body.getJSONObject("network").has("access"));
        assertEquals("u1", body.getJSONObject("user").getString("id"));
        assertEquals("nick", body.getJSONObject("user").getString("nick"));
        assertFalse(body.getString("utdid").isEmpty());

        // The gateway now expects a different secret, so this upload's signature fails, and the
        // gateway's error text ends up in the data.
        gateway.appSecret = "other";
        ReportData rejected = reporter.reportSync(data("custom"));
        assertFalse(rejected.getSuccess());
        assertTrue(rejected.getErrorMsg(), rejected.getErrorMsg().contains("bad signature"));

        // An empty secret cannot sign; the report still completes, as a failure.
        resetApm();
        ReportData unsigned = data("custom");
        ApiResult<ReportData> failed = start(options("")).get(Reporter.class).report(unsigned);
        // Only three seconds are allowed: an unsigned report must fail promptly, not wait out the
        // timeout.
        await(failed::isComplete, 3);
        assertFalse(unsigned.getSuccess());
    }

    private static void assertFires(BlockingQueue<TriggerType> fired, TriggerType type) throws InterruptedException {
        // Skips triggers of other types until the wanted one comes. Nothing within 5 seconds ends
        // the loop with null, and the assert then fails.
        TriggerType next;
        do {
            next = fired.poll(5, TimeUnit.SECONDS);
        } while (next != null && next != type);
        assertEquals(type, next);
    }

    @Test
    public void triggersFireEveryMinuteInTheForegroundAndOnSwitches() throws Exception {
        Reporter reporter = start(options("secret")).get(Reporter.class);
        BlockingQueue<TriggerType> fired = new LinkedBlockingQueue<>();
        ReportTrigger trigger = new ReportTrigger() {
            @Override
            public String name() {
                return "test";
            }

            @Override
            public void onReportTrigger(TriggerType type) {
                fired.add(type);
            }
        };
        // Registered with 30000, yet the asserts below see no PERIODIC by 59 seconds and one by
        // 120 seconds.
        reporter.addReportTrigger(trigger, 30000);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Setting up the only activity moves the app to the foreground.
        assertFires(fired, TriggerType.SWITCHING_FG);
        idle(59);
        assertNull(fired.poll(300, TimeUnit.MILLISECONDS));
        idle(61);
        assertFires(fired, TriggerType.PERIODIC);

        activity.pause().stop();
        assertFires(fired, TriggerType.SWITCHING_BG);
        // In the background no PERIODIC fires, even after two minutes.
        idle(120);
        assertNull(fired.poll(300, TimeUnit.MILLISECONDS));
        activity.start();
        assertFires(fired, TriggerType.SWITCHING_FG);

        reporter.removeReportTrigger(trigger);
        activity.stop();
        fired.clear();
        // Once removed, the trigger hears nothing, not even the switch to the background.
        idle(120);
        assertNull(fired.poll(300, TimeUnit.MILLISECONDS));
    }

    private static void awaitLog(String text) throws InterruptedException {
        // Matches text anywhere in messages under the plain "Apm" tag.
        await(() -> ShadowLog.getLogsForTag("Apm").stream().anyMatch(log -> log.msg.contains(text)));
    }

    @Test
    public void settingsComeFromTheCacheThenTheGatewayAndRefreshPerTheSettingRule() throws Exception {
        SettingsCache cache = new SettingsCache(app, new ApmLogger("test"));
        // The cache offers a 60 s refresh with crash disabled; the gateway offers 120 s with crash
        // enabled at a sample rate of 0.5.
        cache.save(new JSONObject("{\"setting\":{\"enable\":true,\"interval\":60000},\"crash\":{\"enable\":false}}"));
        gateway.settings = new JSONObject(
                "{\"setting\":{\"enable\":true,\"interval\":120000},\"crash\":{\"enable\":true,\"sampleRate\":0.5}}");
        // The first fetch is made to fail; DEBUG is set so the periodicity lines are logged.
        gateway.appSecret = "other";
        Apm.setLoggerLevel(LoggerLevel.DEBUG);
        SettingsController settings = (SettingsController) start(options("secret")).get(SettingProvider.class);
        Robolectric.buildActivity(Activity.class).setup();
        await(settings.getSettingsTask()::isComplete);
        assertFalse(settings.getEventRuleSync("crash").isEnable());
        // the failed fetch keeps the cached rules, their refresh period and the cache file
        awaitLog("periodicity=60000, trigger=setting");
        assertFalse(settings.getEventRuleSync("crash").isEnable());
        gateway.appSecret = "secret";
        idle(60);
        // Once the secret matches, the refresh due at 60 s uploads to the sample path and
        // succeeds.
        assertEquals("device/setting/sample", next("device/setting/sample").body().getString("eventId"));
        awaitLog("periodicity=120000, trigger=setting");
        Apm.setLoggerLevel(LoggerLevel.INFO);
        assertEquals(0.5, settings.getEventRuleSync("crash").getSampleRate(), 0);
        assertEquals(120000, ((SamplingEventRule) settings.getEventRuleSync("setting")).getInterval());
        // A successful fetch rewrites the cache file with exactly the gateway's settings.
        assertEquals(gateway.settings.toString(), cache.load().toString());
        idle(60);
        // The new 120 s period applies: nothing at 60 s, and the next fetch at 120 s.
        assertNull(gateway.uploads.poll(300, TimeUnit.MILLISECONDS));
        idle(60);
        next("device/setting/sample");
    }

    @Test
    public void launchTimestampsAreStoredOnFailureAndResentWithTheNextPageView() throws Exception {
        gateway.appSecret = "other";
        start(options("secret").addComponent(TestProduct.class));
        File stored = app.getFileStreamPath("emas-apm.adt");
        // The rejected launch upload leaves its data in this file; the test waits for more than
        // four bytes.
        await(() -> stored.length() > 4);

        gateway.appSecret = "secret";
        // Foreground then background sends one upload carrying the stored timestamp together with
        // the components and configs.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        JSONObject payload = next("log/upload").body().getJSONObject("payload");
        assertEquals("testProduct", payload.getJSONArray("components").getString(0));
        assertEquals(1, payload.getJSONArray("timestamps").length());
        assertTrue(payload.getJSONObject("configs").getBoolean("crash"));
        assertTrue(payload.getJSONObject("configs").getBoolean("startup"));
        assertEquals("apm", payload.getJSONArray("sdkModules").getJSONObject(0).getString("name"));
        // After a successful resend the stored file is removed.
        await(() -> !stored.exists());
    }

    @Test
    public void activityCallbacksReachObserversWithForegroundAndBackground() throws Exception {
        start(options("secret"));
        List<String> heard = new ArrayList<>();
        AppLifecycleSubject.getInstance().addObserver(new LifecycleObserver() {
            @Override
            public void onForeground(Activity activity) {
                heard.add("foreground");
            }

            @Override
            public void onBackground(Activity activity) {
                heard.add("background");
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                heard.add("created");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                heard.add("resumed");
            }
        });
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertSame(first.get(), AppLifecycleSubject.getInstance().getCurrentActivity());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        // The second activity is still started, so stopping the first leaves the app in the
        // foreground.
        assertFalse(AppLifecycleSubject.getInstance().isBackground());
        second.pause().stop();
        assertTrue(AppLifecycleSubject.getInstance().isBackground());
        // Created and resumed arrive for each activity, but foreground comes only with the first
        // activity and background only when the last one stops.
        assertEquals(List.of("created", "foreground", "resumed", "created", "resumed", "background"), heard);
    }

    @Test
    public void userAgentNamesTheRegisteredLibraries() throws Exception {
        UserAgentPublisher publisher = start(options("secret")).get(UserAgentPublisher.class);
        // Each registered library appears as name/version, separated by spaces, in the order that
        // index 1 of getLibraryVersions also follows.
        assertEquals("apm/1.9.0 ApmNetworkMonitor/1.1.0 ApmPerformance/2.7.0 ApmCrashAnalysisLag/1.1.0 ApmMemMonitor/1.6.0 tlog/2.6.0", publisher.getUserAgent());
        assertEquals("ApmNetworkMonitor", publisher.getLibraryVersions().getJSONObject(1).getString("name"));
    }

    @Test
    public void sessionIdsSortInCreationOrder() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            ids.add(new ProductSessionId().getSessionId());
        }
        List<String> sorted = new ArrayList<>(ids);
        // Natural string order must equal creation order for 50 ids made in a row.
        sorted.sort(null);
        assertEquals(ids, sorted);
    }
}
