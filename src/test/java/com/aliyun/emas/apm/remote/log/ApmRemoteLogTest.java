/*
 * Tests cover remote logging through ApmRemoteLog: entries written to the native log engine,
 * filtered by level, rolled by file size, uploaded on demand or for a pulled task, and the cached
 * service configs that drive the pull. setUp returns the engine, logger state and scheduler
 * throttle to a fresh-process state by reflection, so each test's start really initialises.
 * start() builds options with a new RSA public key and a 1 MB file size and waits until the
 * logger's init state reaches 2. Written files are read back through TLogNative, and uploads are
 * seen through the gateway's logFiles queue and uploads list.
 */
package com.aliyun.emas.apm.remote.log;

import static com.aliyun.emas.apm.ApmTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmTest;
import com.aliyun.emas.apm.GatewayStandIn;
import com.aliyun.emas.apm.remote.log.internal.jni.TLogNative;
import com.aliyun.emas.apm.report.Reporter;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ApmRemoteLogTest {
    private Application app;
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gateway = new GatewayStandIn("key", "secret");
        ApmTest.resetApm();
        // as in a new process: no engine, nothing initialised, no query yet
        TLogNative.appenderClose();
        Field state = ApmLogger.class.getDeclaredField("initState");
        state.setAccessible(true);
        state.set(ApmLogger.getInstance(), 0);
        Field last = ReportScheduler.class.getDeclaredField("lastTriggerTime");
        last.setAccessible(true);
        ((AtomicLong) last.get(ReportScheduler.getInstance())).set(0);
        // Tests change the level, so each starts from INFO.
        ApmLogger.getInstance().setLogLevel("INFO");
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A freshly generated 1024-bit key, Base64-encoded without line breaks, as the public key
        // the options need.
        String publicKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        Apm.preStart(new ApmOptions.Builder().setAppKey("key").setAppSecret("secret").setApplication(app)
                .setAppRsaSecret(publicKey)
                .addComponent(ApmRemoteLogComponent.class)
                .addProductOptions(new RemoteLogOptions.Builder().setRemoteLogFileMaxSize(1).build())
                .build());
        Apm.start();
        // The tests only write and read log files once init state 2 has been reached.
        await(() -> ApmLogger.getInstance().getInitState() == 2);
    }

    public static String todaysLog() throws Exception {
        StringBuilder text = new StringBuilder();
        // Concatenates the files of the most recent day in the order the engine lists them.
        for (String file : TLogNative.listRecentDaysFiles(1)) {
            text.append(Files.readString(Path.of(file)));
        }
        return text.toString();
    }

    private GatewayStandIn.LogFile nextLogFile() throws InterruptedException {
        await(() -> !gateway.logFiles.isEmpty());
        return gateway.logFiles.poll();
    }

    private long requests(String path) {
        return gateway.uploads.stream().filter(upload -> upload.path().equals(path)).count();
    }

    @Test
    public void entriesAtOrAboveTheLevelAreWrittenAndThoseBeforeTheEngineOpensAreKept() throws Exception {
        // Logged before start, yet it must appear in the file ahead of later entries.
        ApmRemoteLog.i("Pay", "init", "early");
        start();
        // DEBUG is below the INFO level set in setUp, so this entry is dropped.
        ApmRemoteLog.d("Pay", "load", "hidden");
        ApmRemoteLog.w("Pay", "load", "shown");
        ApmRemoteLog.updateLogLevel(ApmRemoteLogLevel.ERROR);
        ApmRemoteLog.i("Pay", "load", "quiet");
        ApmRemoteLog.e("Pay", "load", new IllegalStateException("boom"));
        // A null level does not lower the filter: the WARN entry after it is still dropped.
        ApmRemoteLog.updateLogLevel(null);
        ApmRemoteLog.w("Pay", "load", "still quiet");
        ApmRemoteLog.updateLogLevel(ApmRemoteLogLevel.VERBOSE);
        ApmRemoteLog.v("Pay", "load", "chatty");
        String log = todaysLog();
        assertTrue(log, log.indexOf("[init] early") < log.indexOf("[load] shown"));
        assertTrue(log, log.contains("IllegalStateException: boom") && log.contains("chatty"));
        assertFalse(log, log.contains("hidden") || log.contains("quiet"));

        // a file is rolled at the options' size, 1 MB
        char[] line = new char[1024];
        Arrays.fill(line, 'x');
        // 1100 lines of 1024 characters is 1126400 bytes, more than the 1048576 bytes of 1 MB, so
        // exactly one roll and two files are expected.
        for (int i = 0; i < 1100; i++) {
            ApmRemoteLog.i("Pay", "fill", new String(line));
        }
        assertEquals(2, TLogNative.listRecentDaysFiles(1).length);
    }

    @Test
    public void positiveUploadSendsTheRecentFilesWithTheComment() throws Exception {
        start();
        ApmRemoteLog.i("Pay", "checkout", "card declined");
        ApmRemoteLog.positiveUploadLog("app froze");
        GatewayStandIn.LogFile file = nextLogFile();
        assertEquals("app froze", file.comment());
        // An upload made on demand has no task id.
        assertNull(file.taskId());
        assertTrue(file.content(), file.content().contains("[checkout] card declined"));
    }

    @Test
    public void aPulledTaskUploadsTheFilesOfItsRangeAndQueriesAreThrottled() throws Exception {
        long now = System.currentTimeMillis();
        gateway.settings = new JSONObject("{\"tlog\":{\"enable\":true,\"pullMode\":1,\"pullInterval\":60000}}");
        // The task covers from one minute before to one minute after now, so the entry written
        // before start falls in its range.
        gateway.configs.put("tlog/task", new JSONObject().put("maxAge", 200).put("content",
                new JSONObject().put("taskId", "t1").put("startTime", now - 60000).put("endTime", now + 60000)));
        ApmRemoteLog.i("Pay", "checkout", "before the pull");
        start();
        GatewayStandIn.LogFile file = nextLogFile();
        assertEquals("t1", file.taskId());
        assertTrue(file.content(), file.content().contains("before the pull"));
        // Start made exactly one task query.
        assertEquals(1, requests("tlog/task"));

        // The 300 ms waits outlast the task's maxAge of 200, yet the refresh and looper runs make
        // no second query within the 60-second pull interval.
        Thread.sleep(300);
        RemoteLogManager.getInstance().refresh();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        assertEquals(1, requests("tlog/task"));
    }

    @Test
    public void aDisabledRuleQueriesNothing() throws Exception {
        gateway.settings = new JSONObject("{\"tlog\":{\"enable\":false,\"pullMode\":1,\"pullInterval\":60000}}");
        gateway.configs.put("tlog/task", new JSONObject().put("content", new JSONObject().put("taskId", "t2")));
        start();
        // Waits until settings have been fetched once, so the disabled rule is in force before
        // refreshing.
        await(() -> requests("device/setting/sample") == 1);
        RemoteLogManager.getInstance().refresh();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        assertEquals(0, requests("tlog/task"));
    }

    @Test
    public void serviceConfigsAreCachedConvertedAndExpired() throws Exception {
        start();
        ConfigBuilder builder = new ServiceConfigStore("tlog", "2.6.0").setContext(app).setKey("key")
                .setReporter(ApmContext.getInstance().get(Reporter.class));
        // The builder calls return the store itself, so the cast gives the same object.
        ServiceConfigStore store = (ServiceConfigStore) builder;
        gateway.configs.put("tlog/limit", new JSONObject("{\"content\":{\"size\":\"42\"},\"maxAge\":0}"));
        gateway.configs.put("tlog/pair", new JSONObject("{\"content\":{\"a\":1,\"b\":2}}"));
        // The string "42" is converted to each requested type, and the three reads make a single
        // request.
        assertEquals(42, store.getConfig("limit", Integer.class, 0, false));
        assertEquals(42L, store.getConfig("limit", Long.class, 0L, false));
        assertEquals("42", store.getConfig("limit", String.class, "", false));
        assertEquals(1, requests("tlog/limit"));
        // Content with more than one key gives the default, as does a config the gateway does not
        // have.
        assertEquals("none", store.getConfig("pair", String.class, "none", false));
        assertEquals("none", store.getConfig("absent", String.class, "none", false));

        gateway.configs.put("tlog/task", new JSONObject("{\"content\":{\"taskId\":\"t9\",\"startTime\":5},\"maxAge\":300}"));
        ApplyTokenTask task = (ApplyTokenTask) store.getConfig("task", ApplyTokenTask.class, null, false);
        assertEquals("t9", task.taskId);
        assertEquals(5L, (long) task.startTime);
        gateway.configs.put("tlog/task", new JSONObject("{\"content\":{\"taskId\":\"t10\"},\"maxAge\":300}"));
        // Sleeps past the 300 maxAge so the cached task has expired.
        Thread.sleep(400);
        // With true the expired cached task is returned; with false it is fetched again, giving
        // t10.
        assertEquals("t9", ((ApplyTokenTask) store.getConfig("task", ApplyTokenTask.class, null, true)).taskId);
        assertEquals("t10", ((ApplyTokenTask) store.getConfig("task", ApplyTokenTask.class, null, false)).taskId);
    }
}
