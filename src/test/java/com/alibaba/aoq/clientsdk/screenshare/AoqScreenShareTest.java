/*
 * Drives screen capture end to end through the engine and checks the state changes its listener
 * reports. Each test starts from a fresh engine made in create() and torn down in destroy(). The
 * helpers play the parts Robolectric does not play itself: the assistant activity that asks for
 * consent, and the system starting the foreground service that the engine requested. Tests cover
 * consent granted, then frames, then stop; consent refused or a failing notification; and external
 * capture, which skips both.
 */
package com.alibaba.aoq.clientsdk.screenshare;

import static com.alibaba.aoq.clientsdk.AoqClientEngineVideoTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientListener;
import com.alibaba.aoq.clientsdk.ShadowAoqClientEngineImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AoqScreenShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the listener and read by await on the test thread, so it uses a list that is safe
     * to read while another thread appends.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final AoqClientEngine.AoqScreenCaptureConfig config = new AoqClientEngine.AoqScreenCaptureConfig();
    private AoqClientEngine engine;

    @Before
    public void create() {
        // Granted before the engine exists, so that the service's notification can be posted
        // without a permission check failing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        engine = AoqClientEngine.createEngine(app, new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {
            @Override
            public void onScreenCaptureStateChanged(AoqClientEngine.AoqScreenCaptureState state) {
                // Strips the common prefix from the state name and appends the reason only when it
                // is nonzero. A started state with reason 0 becomes "Started", and a failure with
                // reason 310 becomes "Fail 310", which is the form the asserts match.
                heard.add(state.state.name().replace("AoqScreenCapture", "") + (state.reason == 0 ? "" : " " + state.reason));
            }
        });
    }

    @After
    public void destroy() {
        // Static teardown, so the next test's createEngine starts from nothing.
        AoqClientEngine.destroy();
    }

    /** The system starts the service that the manager asked for. */
    private AoqScreenShareForegroundService serviceStarts() throws InterruptedException {
        Intent[] intent = new Intent[1];
        // The array is a holder the lambda can assign to, since a lambda cannot assign a local
        // variable. The loop polls until the engine has asked for a service.
        await(() -> (intent[0] = shadowOf(app).getNextStartedService()) != null);
        // Runs onCreate and then onStartCommand, with flags 0 and start id 1, on a real service
        // built from the intent the engine sent.
        return Robolectric.buildService(AoqScreenShareForegroundService.class, intent[0]).create().startCommand(0, 1).get();
    }

    /** The assistant activity asks for consent and the user answers. */
    private void userAnswers(int resultCode, Intent data) {
        Intent launch = shadowOf(app).getNextStartedActivity();
        // setup() takes the assistant through create, start and resume, which is where it launches
        // the consent request for a result.
        Activity assistant = Robolectric.buildActivity(AoqScreenCaptureAssistantActivity.class, launch).setup().get();
        Intent consent = shadowOf(assistant).getNextStartedActivityForResult().intent;
        // Delivers the user's answer back to the assistant as if the consent screen had finished.
        shadowOf(assistant).receiveResult(consent, resultCode, data);
    }

    @Test
    public void consentGrantedStartsTheServiceAndFramesUntilStopped() throws Exception {
        assertEquals(0, engine.startScreenCapture(config));
        userAnswers(Activity.RESULT_OK, new Intent());
        AoqScreenShareForegroundService service = serviceStarts();
        await(() -> heard.contains("Started"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The service must be in the foreground with the media projection type before frames are
        // drawn.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());

        ShadowMediaProjection.drawScreen();
        ShadowAoqClientEngineImpl.Engine stand = ShadowAoqClientEngineImpl.engine();
        // Frames are keyed by the screen track's numeric value, so this waits for the first screen
        // frame to reach the shadow engine.
        await(() -> stand.videoFrames.get(AoqClientEngine.AoqTrackType.AoqTrackTypeScreen.getValue()) != null);
        assertEquals(0, engine.stopScreenCapture());
        await(() -> heard.contains("Stopped"));
        // The exact list proves that no extra or repeated states were reported on the way.
        assertEquals(List.of("Starting", "Started", "Stopping", "Stopped"), heard);
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void refusedConsentOrAFailingServiceGivesFailWithItsReason() throws Exception {
        engine.startScreenCapture(config);
        userAnswers(Activity.RESULT_CANCELED, null);
        await(() -> heard.contains("Fail 310"));

        // With a projection intent already in the config, no consent activity is shown, and the
        // service is started directly.
        config.mediaProjectionIntent = new Intent();
        config.notificationFactory = context -> {
            throw new IllegalStateException("no notification channel");
        };
        engine.startScreenCapture(config);
        serviceStarts();
        await(() -> heard.contains("Fail 311"));
        // Each attempt reports Starting before its own failure reason: 310 for refused consent,
        // and 311 for the service failing to build its notification.
        assertEquals(List.of("Starting", "Fail 310", "Starting", "Fail 311"), heard);
    }

    @Test
    public void externalCaptureStartsAtOnceAndReportsDiagnostics() throws Exception {
        // External capture needs neither consent nor a service, so Started follows Starting at
        // once.
        config.isExternal = true;
        assertEquals(0, engine.startScreenCapture(config));
        await(() -> heard.contains("Started"));
        assertEquals(List.of("Starting", "Started"), heard);
        ShadowAoqClientEngineImpl.Engine stand = ShadowAoqClientEngineImpl.engine();
        assertTrue(stand.screenInput);
        // The shadow engine records diagnostics as text, and this one is the started state from
        // raw external input.
        assertTrue(stand.diagnostics.contains("state.STARTED external_raw 0"));
    }
}
