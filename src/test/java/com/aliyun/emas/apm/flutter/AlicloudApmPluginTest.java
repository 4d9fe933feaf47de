/*
 * Drives the Flutter plugin through the same Pigeon message channels the Dart side uses, on the
 * messenger of an example Flutter app launched before each test. send posts its arguments as a
 * list on a channel named after the API and method, then returns the reply list: one result on
 * success, or three elements on a handler error. start fills an options message with keys, a
 * channel, a user and a fresh RSA public key, then calls the platform start method. Each test then
 * works through one API (crash logging, custom events, launch stages, remote logging or logger
 * level) and checks the outcome at the GatewayStandIn or in local state.
 */
package com.aliyun.emas.apm.flutter;

import static com.aliyun.emas.apm.ApmTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import app.StartExample;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmTest;
import com.aliyun.emas.apm.CustomKeyValues;
import com.aliyun.emas.apm.GatewayStandIn;
import com.aliyun.emas.apm.UserInfo;
import com.aliyun.emas.apm.crash.ApmCrashAnalysisComponent;
import com.aliyun.emas.apm.keyvalue.CustomKeyValue;
import com.aliyun.emas.apm.performance.PerformanceTest;
import com.aliyun.emas.apm.remote.log.ApmLogger;
import com.aliyun.emas.apm.remote.log.ApmRemoteLogTest;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AlicloudApmPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayStandIn gateway;
    private BinaryMessenger dart;

    @Before
    public void launch() throws Exception {
        // as on a device, where the package's native library folder is always set
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nativeLibraryDir = new File(app.getDataDir(), "lib/x86_64").getPath();
        gateway = new GatewayStandIn("key", "secret");
        ApmTest.resetApm();
        PerformanceTest.freshLaunch();
        // Every send in this class goes through the messenger of the launched app's Dart executor.
        dart = StartExample.launch(app).getDartExecutor().getDartMessenger();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Sends a message to one method of an API, as the Dart side does, and gives the reply. */
    private List<?> send(String api, String method, MessageCodec<Object> codec, Object... args) {
        // The callback stores the reply in a one-slot array that is read straight after send
        // returns, so the reply must arrive within the send call; otherwise the result is null.
        Object[] reply = new Object[1];
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon.alicloud_apm." + api + "." + method, codec)
                .send(new ArrayList<>(Arrays.asList(args)), value -> reply[0] = value);
        return (List<?>) reply[0];
    }

    private List<?> start(String... components) throws Exception {
        GeneratedApmPlatformApi.ApmOptionsMessage options = new GeneratedApmPlatformApi.ApmOptionsMessage();
        options.setAppKey("key");
        options.setAppSecret("secret");
        options.setChannel("beta");
        options.setUserId("u1");
        options.setUserNick("n1");
        // A new 1024-bit RSA key pair is made on each call. Only its public key goes in as the app
        // RSA secret, X.509-encoded by getEncoded and then in Base64 without line breaks.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        options.setAppRsaSecret(Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        options.setComponents(Arrays.asList(components));
        // Returns the reply to start, which is a list holding null on success.
        return send("ApmPlatformApi", "start", GeneratedApmPlatformApi.ApmPlatformApi.getCodec(), options);
    }

    private static GeneratedApmPlatformApi.CustomKeyValueMessage keyValue(String key, String value) {
        GeneratedApmPlatformApi.CustomKeyValueMessage message = new GeneratedApmPlatformApi.CustomKeyValueMessage();
        message.setKey(key);
        message.setValue(value);
        return message;
    }

    @Test
    public void startTakesTheOptionsAndComponentsThenCustomPropertiesUserIdAndNick() throws Exception {
        // Of the six names, only the four known components are kept; "Crash", which differs in
        // case, and null are not taken.
        assertEquals(Arrays.asList((Object) null), start("crashAnalysis", "performance", "remoteLog", "customEvent", "Crash", null));
        assertEquals("key", ApmContext.getInstance().getOptions().getAppKey());
        assertEquals("beta", ApmContext.getInstance().getOptions().getChannel());
        assertEquals(4, ApmContext.getInstance().getOptions().getComponents().size());
        assertTrue(ApmContext.getInstance().getOptions().getComponents().contains(ApmCrashAnalysisComponent.class));
        assertEquals("u1", UserInfo.userId);
        assertEquals("n1", UserInfo.userNick);

        MessageCodec<Object> codec = GeneratedApmPlatformApi.ApmPlatformApi.getCodec();
        // A null value keeps its key out: "empty" must not appear among the cached keys, while
        // plan and region do.
        send("ApmPlatformApi", "setCustomProperties", codec, List.of(keyValue("plan", "paid"), keyValue("empty", null)));
        send("ApmPlatformApi", "setCustomProperty", codec, keyValue("region", "eu"));
        StringBuilder keys = new StringBuilder();
        for (CustomKeyValue keyValue : CustomKeyValues.getInstance().getCachedCustomKeyValues()) {
            keys.append(keyValue.getKey()).append('=').append(keyValue.getValue()).append(' ');
        }
        // Each entry is written as key=value followed by a space, so "plan=paid " only matches the
        // whole value.
        assertTrue(keys.toString(), keys.indexOf("plan=paid ") >= 0 && keys.indexOf("region=eu ") >= 0);
        assertEquals(keys.toString(), -1, keys.indexOf("empty"));
        // These calls replace the user id and nick that start set.
        send("ApmPlatformApi", "setUserId", codec, "u2");
        send("ApmPlatformApi", "setUserNick", codec, "n2");
        assertEquals("u2", UserInfo.userId);
        assertEquals("n2", UserInfo.userNick);
    }

    @Test
    public void loggerLevelIsSetAndAHandlerErrorComesBackAsAThreeElementReply() {
        MessageCodec<Object> codec = GeneratedApmConfigurationPlatformApi.ApmConfigurationPlatformApi.getCodec();
        // This logger's output lands in ShadowLog, which is cleared so that only the calls below
        // are counted.
        com.aliyun.emas.apm.ApmLogger logger = new com.aliyun.emas.apm.ApmLogger("plugin");
        ShadowLog.clear();
        // A one-element list holding null means the call succeeded.
        assertEquals(Arrays.asList((Object) null),
                send("ApmConfigurationPlatformApi", "setLoggerLevel", codec, GeneratedApmConfigurationPlatformApi.ApmLoggerLevel.DEBUG.index));
        // Logged, because the level is DEBUG.
        logger.d("shown");
        send("ApmConfigurationPlatformApi", "setLoggerLevel", codec, GeneratedApmConfigurationPlatformApi.ApmLoggerLevel.ERROR.index);
        // Dropped, because the level is ERROR and this is a warning.
        logger.w("quiet");
        // With the level set back to INFO, only the debug line has been logged.
        send("ApmConfigurationPlatformApi", "setLoggerLevel", codec, GeneratedApmConfigurationPlatformApi.ApmLoggerLevel.INFO.index);
        assertEquals(1, ShadowLog.getLogsForTag("plugin").size());
        assertEquals("shown", ShadowLog.getLogsForTag("plugin").get(0).msg);

        // A null level makes the handler throw a NullPointerException. It comes back as a
        // three-element list whose first element mentions the exception and whose second is its
        // class name.
        List<?> error = send("ApmConfigurationPlatformApi", "setLoggerLevel", codec, (Object) null);
        assertEquals(3, error.size());
        assertTrue(String.valueOf(error.get(0)), String.valueOf(error.get(0)).contains("NullPointerException"));
        assertEquals("NullPointerException", error.get(1));
    }

    @Test
    public void crashLogAndDartExceptionsAreReported() throws Exception {
        start("crashAnalysis");
        MessageCodec<Object> codec = GeneratedCrashAnalysisPlatformApi.CrashAnalysisPlatformApi.getCodec();
        send("CrashAnalysisPlatformApi", "log", codec, "opened cart");
        GeneratedCrashAnalysisPlatformApi.StackFrameMessage frame = new GeneratedCrashAnalysisPlatformApi.StackFrameMessage();
        frame.setSymbol("Cart.pay");
        frame.setFile("cart.dart");
        frame.setLine(42L);
        GeneratedCrashAnalysisPlatformApi.ExceptionModelMessage exception = new GeneratedCrashAnalysisPlatformApi.ExceptionModelMessage();
        exception.setName("StateError");
        exception.setStackTrace(List.of(frame));
        // Without a language it is not a Dart exception, and is dropped.
        send("CrashAnalysisPlatformApi", "recordException", codec, exception);
        exception.setLanguage(GeneratedCrashAnalysisPlatformApi.FlutterSourceLanguage.DART);
        // With the language set to Dart, the same exception is reported.
        send("CrashAnalysisPlatformApi", "recordException", codec, exception);

        JSONObject report = gateway.next("crash", 10000);
        assertNotNull("no crash report", report);
        JSONObject payload = report.getJSONObject("payload");
        // The earlier log line is carried in the crash report's log.
        assertTrue(payload.getJSONObject("log").getString("content").contains("opened cart"));
        JSONObject recorded = payload.getJSONArray("events").getJSONObject(0).getJSONObject("app")
                .getJSONObject("execution").getJSONObject("exception");
        assertEquals("StateError", recorded.getString("type"));
        assertEquals("Cart.pay", recorded.getJSONArray("frames").getJSONObject(0).getString("symbol"));
        // Only the Dart exception was reported; the one without a language sent nothing.
        assertNull(gateway.next("crash", 500));
    }

    @Test
    public void trackedEventsReachTheGatewayWithMetricsAndDimensions() throws Exception {
        start("customEvent");
        GeneratedCustomEventPlatformApi.CustomEventMetricMessage metric = new GeneratedCustomEventPlatformApi.CustomEventMetricMessage();
        metric.setKey("price");
        metric.setValue(9.5);
        GeneratedCustomEventPlatformApi.CustomEventDimensionMessage dimension = new GeneratedCustomEventPlatformApi.CustomEventDimensionMessage();
        dimension.setKey("sku");
        dimension.setValue("a1");
        // trackEvent takes the name, then metrics, then dimensions; metrics become customMetrics
        // and dimensions become customAttributes.
        send("CustomEventPlatformApi", "trackEvent", GeneratedCustomEventPlatformApi.CustomEventPlatformApi.getCodec(),
                "buy", List.of(metric), List.of(dimension));
        File sessions = new File(app.getFilesDir(), "emas-apm.custom.event/sessions");
        // Waits until the event is on disk before sending the app to the background, which starts
        // the upload.
        await(() -> sessions.listFiles(dir -> new File(dir, "events").exists()).length > 0);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();

        JSONObject event = gateway.next("custom", 10000).getJSONObject("payload").getJSONArray("events").getJSONObject(0);
        assertEquals("buy", event.getString("name"));
        assertEquals("a1", event.getJSONObject("customAttributes").getString("sku"));
        assertEquals(9.5, event.getJSONObject("customMetrics").getDouble("price"), 0);
    }

    @Test
    public void launchStagesFromFlutterAreReportedWithTheColdLaunch() throws Exception {
        start("performance");
        MessageCodec<Object> codec = GeneratedPerformanceLaunchPlatformApi.PerformanceLaunchPlatformApi.getCodec();
        // After this call the end time passed to endColdLaunch is used, so the reported endTime is
        // 1000.
        send("PerformanceLaunchPlatformApi", "setCustomColdLaunchEndTime", codec, true);
        // A stage is either given as a name with two times or opened with startStage and closed
        // with endStage; all three stages appear among the subtraces.
        send("PerformanceLaunchPlatformApi", "addBuiltInStage", codec, "engineInit", 10, 20);
        send("PerformanceLaunchPlatformApi", "startStage", codec, "dartMain", 30);
        send("PerformanceLaunchPlatformApi", "endStage", codec, "dartMain", 40L);
        send("PerformanceLaunchPlatformApi", "addStage", codec, "firstRoute", 50, 60);
        send("PerformanceLaunchPlatformApi", "setBuiltInAttribute", codec, "framework", "flutter");
        // An activity is set up before the cold launch is ended.
        Robolectric.buildActivity(Activity.class).setup();
        send("PerformanceLaunchPlatformApi", "endColdLaunch", codec, 1000);

        JSONObject launch = gateway.next("startup", 10000).getJSONObject("payload").getJSONArray("events").getJSONObject(0);
        assertEquals(1000, launch.getLong("endTime"));
        assertEquals("flutter", launch.getJSONObject("attributes").getString("framework"));
        String spans = launch.getJSONArray("subtraces").toString();
        assertTrue(spans, spans.contains("engineInit") && spans.contains("dartMain") && spans.contains("firstRoute"));
    }

    @Test
    public void remoteLogWritesUploadsAndTakesTheLevel() throws Exception {
        start("remoteLog");
        // Waits until the remote logger's init state is 2 before any line is written.
        await(() -> ApmLogger.getInstance().getInitState() == 2);
        MessageCodec<Object> codec = GeneratedRemoteLogPlatformApi.RemoteLogPlatformApi.getCodec();
        // Logged at info before the level is raised, so it is kept.
        send("RemoteLogPlatformApi", "i", codec, "Pay", "checkout", "card declined");
        // Once the level is ERROR, the warning below is dropped and the error is written.
        send("RemoteLogPlatformApi", "updateLogLevel", codec, GeneratedRemoteLogPlatformApi.RemoteLogLevel.ERROR.index);
        send("RemoteLogPlatformApi", "w", codec, "Pay", "checkout", "quiet");
        send("RemoteLogPlatformApi", "e", codec, "Pay", "checkout", "failed");
        String log = ApmRemoteLogTest.todaysLog();
        assertTrue(log, log.contains("card declined") && log.contains("failed"));
        assertFalse(log, log.contains("quiet"));

        // An upload started by the app with a comment; the gateway receives a log file that
        // carries that comment.
        send("RemoteLogPlatformApi", "positiveUploadLog", codec, "app froze");
        await(() -> !gateway.logFiles.isEmpty());
        assertEquals("app froze", gateway.logFiles.poll().comment());
        // The logger is shared through getInstance, so its level is put back to INFO for the tests
        // that follow.
        ApmLogger.getInstance().setLogLevel("INFO");
    }
}
