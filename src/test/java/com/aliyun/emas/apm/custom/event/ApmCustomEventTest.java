/*
 * Tests the custom-event component end to end. Events are written to per-session folders under the
 * files directory, and a report reaches the GatewayStandIn when the app goes to the background or
 * a session is closed. awaitPersisted polls until some session folder holds an events file, so
 * each test starts the upload only once something is on disk. nextEvents waits up to 10 seconds
 * for a custom report and returns its events array.
 */
package com.aliyun.emas.apm.custom.event;

import static com.aliyun.emas.apm.ApmTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;

import com.aliyun.emas.apm.Apm;
import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.ApmTest;
import com.aliyun.emas.apm.GatewayStandIn;
import com.aliyun.emas.apm.session.Event;
import com.aliyun.emas.apm.settings.SettingProvider;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApmCustomEventTest {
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

    private void start() {
        Apm.preStart(new ApmOptions.Builder().setAppKey("key").setAppSecret("secret").setApplication(app)
                .addComponent(ApmCustomEventComponent.class).build());
        Apm.start();
    }

    private void awaitPersisted() throws InterruptedException {
        File sessions = new File(app.getFilesDir(), "emas-apm.custom.event/sessions");
        await(() -> sessions.listFiles(dir -> new File(dir, "events").exists()).length > 0);
    }

    private JSONArray nextEvents() throws Exception {
        JSONObject report = gateway.next("custom", 10000);
        assertNotNull("no custom event report", report);
        return report.getJSONObject("payload").getJSONArray("events");
    }

    @Test
    public void eventsReachTheGatewayWithTheirDimensionsAndMetricsWhenTheAppGoesToTheBackground() throws Exception {
        start();
        ApmCustomEvent.addEvent("buy", Map.of("sku", "a1"), Map.of("price", 9.5));
        // An event with a NaN metric is not sent, which is why the report holds one event.
        ApmCustomEvent.addEvent("not a number", null, Map.of("x", Double.NaN));
        awaitPersisted();
        // Taking an activity through setup, pause and stop puts the app in the background, which
        // starts the upload.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        JSONArray events = nextEvents();
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        assertEquals("buy", event.getString("name"));
        assertEquals("custom", event.getString("type"));
        assertEquals("a1", event.getJSONObject("customAttributes").getString("sku"));
        assertEquals(9.5, event.getJSONObject("customMetrics").getDouble("price"), 0);
    }

    @Test
    public void eventsAreDroppedBeforeStartAndWhileTheRuleIsOff() throws Exception {
        // This event is added before start, so it is dropped.
        ApmCustomEvent.addEvent("before start", null, null);
        gateway.settings = new JSONObject("{\"custom\":{\"enable\":false,\"sampleRate\":1}}");
        start();
        SettingProvider settings = ApmContext.getInstance().get(SettingProvider.class);
        // Waits for the rule that turns custom events off, so the next addEvent is judged against
        // it.
        await(() -> settings.getEventRuleSync("custom") != null);
        ApmCustomEvent.addEvent("off", null, null);
        ApmCustomEvent events = ApmContext.getInstance().get(ApmCustomEvent.class);
        // persistEvent writes the marker even while the rule is off, so it is the only event in
        // the session.
        events.persistEvent(new Event("marker") {
        }, 1);
        awaitPersisted();
        // Closing the session starts its upload without the app going to the background.
        events.closeSession();
        JSONArray sent = nextEvents();
        assertEquals(1, sent.length());
        assertEquals("marker", sent.getJSONObject(0).getString("name"));
    }
}
