/*
 * Robolectric tests that start the APM SDK with its custom-event component against a local gateway
 * and watch the files it keeps under emas-apm.custom.event. Open sessions live in sessions, each a
 * directory that gains an info file once its first event is stored. Closed sessions wait in
 * reports until the gateway accepts them. Each test starts the SDK through start, persists or adds
 * events, then waits on the file counts, the rejection log or the gateway's next accepted report.
 * Setting the gateway's appSecret away from the SDK's makes uploads fail, which is how the tests
 * keep reports on disk.
 */
package com.aliyun.emas.apm.session;

import static com.aliyun.emas.apm.ApmTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmTest;
import com.aliyun.emas.apm.GatewayStandIn;
import com.aliyun.emas.apm.custom.event.ApmCustomEvent;
import com.aliyun.emas.apm.custom.event.ApmCustomEventComponent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The session pipeline as the custom events run it: sessions of the ".custom.event" store.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionControllerTest {
    /**
     * This is past the seven-day limit the last test checks, so backdating a file by this much
     * makes it stale.
     */
    private static final long EIGHT_DAYS = TimeUnit.DAYS.toMillis(8);

    private Application app;
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gateway = new GatewayStandIn("key", "secret");
        ApmTest.resetApm();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /**
     * The options use the same key and secret as the gateway, so only gateway.appSecret decides
     * whether uploads pass. The method returns the component instance, which tests use for
     * closeSession and persistEvent.
     */
    private ApmCustomEvent start(String userId) {
        Apm.preStart(new ApmOptions.Builder().setAppKey("key").setAppSecret("secret").setApplication(app)
                .setUserId(userId).addComponent(ApmCustomEventComponent.class).build());
        Apm.start();
        return ApmContext.getInstance().get(ApmCustomEvent.class);
    }

    private File store(String folder) {
        return new File(app.getFilesDir(), "emas-apm.custom.event/" + folder);
    }

    private int count(String folder) {
        String[] names = store(folder).list();
        return names == null ? 0 : names.length;
    }

    /**
     * The session holding events, once its first event and the session info are stored.
     */
    private File persisted() throws InterruptedException {
        // Waits for exactly one session directory that holds an info file, so calling this again
        // after a close waits for the next session to be stored.
        await(() -> store("sessions").listFiles(dir -> new File(dir, "info").exists()).length == 1);
        return store("sessions").listFiles(dir -> new File(dir, "info").exists())[0];
    }

    private void awaitRejected() throws InterruptedException {
        await(() -> ShadowLog.getLogsForTag("Apm").stream()
                .anyMatch(log -> log.msg.contains("report data error. eventId=custom")));
        // Clearing the log keeps a later awaitRejected from matching this same rejection.
        ShadowLog.clear();
    }

    /**
     * The next custom event report that the gateway accepted.
     */
    private JSONObject nextReport() throws Exception {
        // Blocks on the gateway for the next accepted custom upload and fails the test if none
        // comes in time.
        JSONObject report = gateway.next("custom", 10000);
        assertNotNull("no custom event report", report);
        return report;
    }

    private static JSONArray events(JSONObject report) throws Exception {
        return report.getJSONObject("payload").getJSONArray("events");
    }

    @Test
    public void storedSessionsAreUploadedWithSpansKeysAndUserAndKeptUntilTheGatewayAccepts() throws Exception {
        // A secret that differs from the SDK's makes the gateway reject every upload of this first
        // launch.
        gateway.appSecret = "other";
        ApmCustomEvent events = start("u1");
        String firstLaunch = ApmContext.getApmSession().getSessionId();
        Apm.setCustomKey("tier", "gold");
        Event checkout = new Event("checkout") {
        };
        checkout.startSpan("pay", "custom", 5);
        checkout.endSpan("pay", "custom", 9);
        events.persistEvent(checkout, 0.5);
        // The key changes after the event is persisted, yet the report must still carry gold, so
        // global attributes are captured when the event is stored, not when it is uploaded.
        Apm.setCustomKey("tier", "silver");
        persisted();
        // Closing moves the session into reports; its upload is rejected, so one report file stays
        // on disk.
        events.closeSession();
        awaitRejected();
        assertEquals(1, count("reports"));
        // This event opens a new session, which stays open and unreported during the first launch.
        events.persistEvent(new Event("open") {
        }, 0.5);
        persisted();

        // Tearing the SDK down and starting it again under another user acts as a second launch
        // that finds both stored files.
        ApmTest.resetApm();
        gateway.appSecret = "secret";
        start("u2");
        Map<String, JSONObject> reports = new HashMap<>();
        // Both the kept report and the still-open session of the first launch are sent, in no
        // fixed order, so reports are keyed by the name of their first event.
        for (int i = 0; i < 2; i++) {
            JSONObject report = nextReport();
            reports.put(events(report).getJSONObject(0).getString("name"), report);
        }
        JSONObject report = reports.get("checkout");
        // The report keeps the first launch's session id, user u1 although the SDK now runs as u2,
        // and the 0.5 sample rate given to persistEvent.
        assertEquals(firstLaunch, report.getString("sessionId"));
        assertEquals("u1", report.getJSONObject("user").getString("id"));
        assertEquals(0.5, report.getDouble("sampleRate"), 0);
        JSONObject event = events(report).getJSONObject(0);
        assertEquals("gold", event.getJSONObject("globalAttributes").getString("tier"));
        JSONObject span = event.getJSONArray("subtraces").getJSONObject(0);
        assertEquals("pay", span.getString("name"));
        assertEquals(9, span.getLong("endTime"));
        assertTrue(reports.containsKey("open"));
        // Reports the gateway accepted are deleted from disk.
        await(() -> count("reports") == 0);
    }

    @Test
    public void closingTheSessionOrChangingTheUserReportsIt() throws Exception {
        ApmCustomEvent events = start("u1");
        ApmCustomEvent.addEvent("first", null, null);
        persisted();
        // Changing the user ends u1's session: the next report holds only first, and second starts
        // a session under u2.
        Apm.setUserId("u2");
        ApmCustomEvent.addEvent("second", null, null);
        JSONObject report = nextReport();
        assertEquals("u1", report.getJSONObject("user").getString("id"));
        assertEquals(1, events(report).length());
        assertEquals("first", events(report).getJSONObject(0).getString("name"));

        persisted();
        events.closeSession();
        report = nextReport();
        assertEquals("u2", report.getJSONObject("user").getString("id"));
        assertEquals("second", events(report).getJSONObject(0).getString("name"));
    }

    @Test
    public void aSessionIsReportedOnceItHoldsTheReportThreshold() throws Exception {
        start("u1");
        // Eight events reach the report threshold, so the session is reported without a close.
        for (int i = 0; i < 8; i++) {
            ApmCustomEvent.addEvent("e" + i, null, null);
        }
        assertEquals(8, events(nextReport()).length());
        // Afterwards no report is left, and the sessions folder holds a single entry again.
        await(() -> count("reports") == 0 && count("sessions") == 1);
    }

    @Test
    public void sessionsAndReportsOlderThanSevenDaysAreDropped() throws Exception {
        gateway.appSecret = "other";
        ApmCustomEvent events = start("u1");
        ApmCustomEvent.addEvent("stale report", null, null);
        persisted();
        events.closeSession();
        awaitRejected();
        // Backdating the rejected report by eight days makes it stale.
        store("reports").listFiles()[0].setLastModified(System.currentTimeMillis() - EIGHT_DAYS);
        ApmCustomEvent.addEvent("stale session", null, null);
        // The second session is backdated the same way while it is still open.
        persisted().setLastModified(System.currentTimeMillis() - EIGHT_DAYS);

        gateway.appSecret = "secret";
        events.closeSession();
        // an upload is kept by the gateway before the report is deleted
        await(() -> count("reports") == 0 && store("sessions").listFiles(dir -> new File(dir, "info").exists()).length == 0);
        // No custom upload reached the gateway, so both stale files were dropped rather than sent.
        assertFalse(gateway.uploads.stream().anyMatch(upload -> upload.body().optString("eventId").equals("custom")));
    }
}
