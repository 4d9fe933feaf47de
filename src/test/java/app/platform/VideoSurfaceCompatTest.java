/*
 * Tests the launch step that forces Flutter's renderer onto GL textures, and the method channel
 * through which the Dart side asks for it. The renderer flag is static, so each case starts with
 * it cleared. On the channel, fallback turns the flag on and replies whether that changed it, and
 * remember stores the choice in shared preferences. Launch turns the flag on for a stored choice,
 * matching hardware or an expected install source, and a matching manufacturer also counts as a
 * compatible device.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;

import app.StartExample;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class VideoSurfaceCompatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();

    @Before
    public void unforced() {
        // The flag is a static field that outlives each launch and test, so it is cleared before
        // every test.
        FlutterRenderer.debugForceSurfaceProducerGlTextures = false;
    }

    /**
     * Each reply is recorded as the method name followed by its result, in call order, so one list
     * comparison checks them all.
     */
    private void call(MethodChannel channel, String method) {
        channel.invokeMethod(method, null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add(method + " " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                replies.add(method + " error");
            }

            @Override
            public void notImplemented() {
                replies.add(method + " not implemented");
            }
        });
    }

    @Test
    public void channelFallsBackRemembersAndRejectsOtherMethods() {
        MethodChannel channel = new MethodChannel(
                StartExample.launch(app).getDartExecutor().getDartMessenger(), VideoSurfaceCompat.videoSurfaceChannel);
        call(channel, "fallback");
        assertTrue(FlutterRenderer.debugForceSurfaceProducerGlTextures);
        // The second fallback replies false because the flag is already on.
        call(channel, "fallback");
        call(channel, "remember");
        call(channel, "other");
        assertEquals(List.of("fallback true", "fallback false", "remember null", "other not implemented"), replies);
        // remember leaves the stored key true, the value a later launch reads.
        assertTrue(app.getSharedPreferences(VideoSurfaceCompat.prefsName, 0).getBoolean(VideoSurfaceCompat.surfaceTextureKey, false));
    }

    @Test
    public void launchForcesGlTexturesForAStoredChoiceOrAMatchingDeviceOrInstaller() {
        StartExample.launch(app);
        assertFalse(FlutterRenderer.debugForceSurfaceProducerGlTextures);

        app.getSharedPreferences(VideoSurfaceCompat.prefsName, 0).edit().putBoolean(VideoSurfaceCompat.surfaceTextureKey, true).commit();
        StartExample.launch(app);
        assertTrue(FlutterRenderer.debugForceSurfaceProducerGlTextures);
        // The preference is cleared, and below the flag is reset, so no later case can pass only
        // on an earlier case's state.
        app.getSharedPreferences(VideoSurfaceCompat.prefsName, 0).edit().clear().commit();

        FlutterRenderer.debugForceSurfaceProducerGlTextures = false;
        ShadowBuild.setHardware("hi3660-Kirin");
        StartExample.launch(app);
        assertTrue(FlutterRenderer.debugForceSurfaceProducerGlTextures);
        ShadowBuild.reset();

        FlutterRenderer.debugForceSurfaceProducerGlTextures = false;
        ShadowBuild.setManufacturer("huawei");
        // For the manufacturer only the device check is asserted; no launch follows.
        assertTrue(VideoSurfaceCompat.INSTANCE.isCompatDevice(app));
        ShadowBuild.reset();

        // The install-source case runs at this SDK level; the assertion stops the test early if
        // the runner's level differs.
        assertEquals(Build.VERSION_CODES.VANILLA_ICE_CREAM, Build.VERSION.SDK_INT);
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, VideoSurfaceCompat.appStorePackage);
        StartExample.launch(app);
        assertTrue(FlutterRenderer.debugForceSurfaceProducerGlTextures);
    }
}
