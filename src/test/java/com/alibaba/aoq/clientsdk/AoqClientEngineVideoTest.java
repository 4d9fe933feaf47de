package com.alibaba.aoq.clientsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;

import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqTrackType;
import com.alibaba.aoq.clientsdk.AoqClientEngine.AoqVideoPixelFormat;
import com.dralelio.component.capture.AliVideoCaptureCamera;
import com.dralelio.component.capture.AliVideoCaptureCamera2;
import com.dralelio.component.capture.AliVideoCaptureFactory;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AoqClientEngineVideoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets await read it while capture callbacks append to it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private AoqClientEngine engine;
    private ShadowAoqClientEngineImpl.Engine stand;

    @Before
    public void create() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The id doubles as the facing value: in the older API, 0 is back and 1 is front,
            // matching LENS_FACING below.
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(characteristics);
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            shadow.set(CameraCharacteristics.LENS_FACING, id == 0 ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, info.orientation);
            shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
            shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
            shadowOf(cameras).addCamera(String.valueOf(id), characteristics);
        }
        engine = AoqClientEngine.createEngine(app, new AoqClientEngine.AoqCreateConfig(), new AoqClientListener() {
            @Override
            public void onVideoDeviceStateChanged(AoqClientEngine.AoqVideoDeviceState state) {
                heard.add(state.state.name().replace("AoqVideoDeviceCapture", "") + (state.reason == 0 ? "" : " " + state.reason));
            }
        });
        stand = ShadowAoqClientEngineImpl.engine();
    }

    @After
    public void destroy() {
        AoqClientEngine.destroy();
        // The camera API choice is static in the factory, so it is set back to 0 after each test;
        // the camera1 test sets it to 1.
        AliVideoCaptureFactory.setAndroidCameraAPI(0);
    }

    /** Lets the camera's and the main thread's callbacks run until the condition holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // await gives up after five seconds with a "timed out" failure; the short sleep between
        // idles lets other threads make progress.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static AoqClientEngine.AoqVideoCanvas canvas(android.view.View view) {
        AoqClientEngine.AoqVideoCanvas canvas = new AoqClientEngine.AoqVideoCanvas();
        canvas.view = view;
        return canvas;
    }

    @Test
    public void cameraStartsSwitchesAndStopsWithDeviceStatesAndOrientation() throws Exception {
        AoqClientEngine.AoqVideoCaptureConfig config = new AoqClientEngine.AoqVideoCaptureConfig();
        assertEquals(0, engine.startVideoCapture(config));
        await(() -> heard.contains("Started"));
        // With the default API choice the camera2 path is taken, and the default config opens
        // camera 1, the front one.
        assertTrue(stand.camera instanceof AliVideoCaptureCamera2);
        assertEquals(1, stand.camera.getCameraId());
        assertEquals(0, stand.orientation);

        // The display turns: the engine and the camera's frames follow.
        shadowOf(app.getSystemService(android.view.WindowManager.class).getDefaultDisplay()).setRotation(1);
        // Rotation 1 is a quarter turn; after the configuration broadcast the engine's orientation
        // is 90.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, stand.orientation);

        assertEquals(0, engine.switchCamera(AoqClientEngine.AoqCameraDirection.AoqCameraDirectionBack));
        // A switch adds no start or stop states, as the final list shows, so the test waits for
        // the preview to run again.
        await(() -> stand.camera.isPreviewRunning());
        assertEquals(0, stand.camera.getCameraId());
        assertEquals(0, engine.stopVideoCapture());
        await(() -> heard.contains("Stopped"));
        assertEquals(List.of("Starting", "Started", "Stopping", "Stopped"), heard);
    }

    @Test
    public void aCameraTakenAwayFailsAndReopensWhenAvailableAgain() throws Exception {
        engine.startVideoCapture(new AoqClientEngine.AoqVideoCaptureConfig());
        await(() -> heard.contains("Started"));
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // After a disconnect the listener gets Fail with reason 223. Removing camera 1 and adding
        // it back makes it available again, and capture reports Started with no new Starting.
        shadowOf(cameras).triggerDisconnect();
        await(() -> heard.contains("Fail 223"));
        CameraCharacteristics front = cameras.getCameraCharacteristics("1");
        shadowOf(cameras).removeCamera("1");
        shadowOf(cameras).addCamera("1", front);
        // A size of 4 means the second Started has arrived after the camera reopened.
        await(() -> heard.size() == 4);
        assertEquals(List.of("Starting", "Started", "Fail 223", "Started"), heard);
    }

    /** The camera's sensor draws a frame into the texture it was given. */
    private void cameraDraws() {
        // Calls SurfaceTexture's static native-event hook through reflection, which raises its
        // frame-available callback without a real camera.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(stand.textureHelper.getSurfaceTexture())));
    }

    private List<String> observeCapturedFrames() {
        List<String> observed = new CopyOnWriteArrayList<>();
        engine.setVideoFrameObserver(new AoqClientListener.AoqVideoFrameListener() {
            @Override
            public boolean onCapturedVideoFrame(AoqTrackType track, AoqClientEngine.AoqVideoFrameData frame) {
                observed.add(track.name() + " " + frame.format.name() + " " + frame.width + "x" + frame.height + " " + frame.textureId);
                return false;
            }
        });
        engine.enableVideoFrameObserver(true, AoqClientEngine.AoqVideoSource.AoqVideoSourceCaptured, new AoqClientEngine.AoqVideoObserverConfig());
        return observed;
    }

    /** A local TextureView whose surface is there, and the engine's view of it. */
    private ShadowAoqClientEngineImpl.RenderView localView() {
        TextureView view = new TextureView(app);
        engine.setLocalView(AoqTrackType.AoqTrackTypeVideo, canvas(view));
        // Reports the surface as available at 360x640 through the listener the engine installed on
        // the view.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        return stand.localViews.get(AoqTrackType.AoqTrackTypeVideo.getValue());
    }

    @Test
    public void cameraFramesReachTheObserverAndTheLocalView() throws Exception {
        List<String> observed = observeCapturedFrames();
        ShadowAoqClientEngineImpl.RenderView local = localView();
        engine.startVideoCapture(new AoqClientEngine.AoqVideoCaptureConfig());
        await(() -> heard.contains("Started"));
        cameraDraws();
        // One drawn frame reaches the local view, and the observer gets it as an OES texture at
        // 1280x720 with the helper's texture id.
        await(() -> local.frames == 1);
        // The front camera is mounted at 270 degrees.
        assertEquals(270, local.rotation);
        assertEquals(List.of("AoqTrackTypeVideo AoqVideoPixelFormatTextureOES 1280x720 " + stand.textureHelper.getOesTextureId()), observed);
    }

    @Test
    public void camera1PreviewBuffersComeUprightAndGoBackToTheCamera() throws Exception {
        // With this choice the factory builds the older-API capture, as the instanceof check below
        // confirms.
        AliVideoCaptureFactory.setAndroidCameraAPI(1);
        List<String> observed = observeCapturedFrames();
        ShadowAoqClientEngineImpl.RenderView local = localView();
        shadowOf(app.getSystemService(android.view.WindowManager.class).getDefaultDisplay()).setRotation(1);
        engine.startVideoCapture(new AoqClientEngine.AoqVideoCaptureConfig());
        assertTrue(stand.camera instanceof AliVideoCaptureCamera);
        Camera camera = ReflectionHelpers.getField(stand.camera, "mCamera");
        // The capture hands preview callback buffers to the camera, and the first one is fed back
        // as a frame.
        byte[] buffer = shadowOf(camera).getAddedCallbackBuffers().get(0);
        shadowOf(camera).invokePreviewCallback(buffer);
        // The preview size nearest to 1280x720 that the camera offers, turned for a display at 90.
        assertEquals(List.of("AoqTrackTypeVideo AoqVideoPixelFormatI420 640x480 0"), observed);
        // The frame arrives already upright, so the view gets rotation 0.
        assertEquals(0, local.rotation);
        // Four buffers are still held after the callback, which shows the used buffer went back to
        // the camera.
        assertEquals(4, shadowOf(camera).getAddedCallbackBuffers().size());
    }

    @Test
    public void localAndRemoteViewsAreSetResizedAndCleared() {
        TextureView local = new TextureView(app);
        SurfaceView remote = new SurfaceView(app);
        assertEquals(0, engine.setLocalView(AoqTrackType.AoqTrackTypeVideo, canvas(local)));
        assertEquals(0, engine.setRemoteView(AoqTrackType.AoqTrackTypeVideo, canvas(remote)));
        SurfaceTexture texture = new SurfaceTexture(0);
        // A size change after the surface appears replaces the first size, so the local view ends
        // at 320x180.
        local.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
        local.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture, 320, 180);
        // The remote SurfaceView's size comes from its holder's surfaceChanged call.
        shadowOf(remote).getFakeSurfaceHolder().emitSurfaceChanged(0, 1280, 720);
        ShadowAoqClientEngineImpl.RenderView localView = stand.localViews.get(AoqTrackType.AoqTrackTypeVideo.getValue());
        ShadowAoqClientEngineImpl.RenderView remoteView = stand.remoteViews.get(AoqTrackType.AoqTrackTypeVideo.getValue());
        assertEquals("320x180 1280x720", localView.width + "x" + localView.height + " " + remoteView.width + "x" + remoteView.height);

        // A null canvas and a canvas without a view both clear their view and return 0, and the
        // cleared local view's surface is dropped.
        assertEquals(0, engine.setLocalView(AoqTrackType.AoqTrackTypeVideo, null));
        assertEquals(0, engine.setRemoteView(AoqTrackType.AoqTrackTypeVideo, new AoqClientEngine.AoqVideoCanvas()));
        assertTrue(stand.localViews.isEmpty() && stand.remoteViews.isEmpty());
        assertNull(localView.surface);
    }

    @Test
    public void aViewRendersOneTrackAndOnlySurfaceOrTextureViewsAreTaken() {
        TextureView view = new TextureView(app);
        assertEquals(0, engine.setLocalView(AoqTrackType.AoqTrackTypeVideo, canvas(view)));
        // Setting the same view for another track moves it, so only the screen track keeps it.
        assertEquals(0, engine.setLocalView(AoqTrackType.AoqTrackTypeScreen, canvas(view)));
        assertEquals(List.of(AoqTrackType.AoqTrackTypeScreen.getValue()), List.copyOf(stand.localViews.keySet()));
        // A remote screen view is refused as unsupported and a plain View as an invalid parameter,
        // and neither is stored.
        assertEquals(AoqClientEngine.AoqErrorCode.AoqECUnSupport.getValue(), engine.setRemoteView(AoqTrackType.AoqTrackTypeScreen, canvas(view)));
        assertEquals(AoqClientEngine.AoqErrorCode.AoqECParamInvalid.getValue(), engine.setRemoteView(AoqTrackType.AoqTrackTypeVideo, canvas(new android.view.View(app))));
        assertEquals(1, stand.localViews.size() + stand.remoteViews.size());
    }

    @Test
    public void externalFramesArePushedToTheObserverAndTheEncoder() {
        List<String> observed = observeCapturedFrames();
        AoqClientEngine.AoqVideoCaptureConfig config = new AoqClientEngine.AoqVideoCaptureConfig();
        // External capture takes pushed frames instead of opening a camera, yet it still reports
        // the four device states.
        config.isExternal = true;
        assertEquals(0, engine.startVideoCapture(config));
        AoqClientEngine.AoqVideoFrame frame = new AoqClientEngine.AoqVideoFrame();
        frame.format = AoqVideoPixelFormat.AoqVideoPixelFormatNV12;
        frame.width = 64;
        frame.height = 36;
        // An NV12 buffer is width times height luma plus half that again for chroma: 64*36*3/2 =
        // 3456 bytes.
        frame.data = new byte[64 * 36 * 3 / 2];
        assertEquals(0, engine.pushExternalVideoCapturedFrame(AoqTrackType.AoqTrackTypeVideo, frame));

        AoqClientEngine.AoqVideoCodecConfig codec = new AoqClientEngine.AoqVideoCodecConfig();
        codec.codecType = AoqClientEngine.AoqEncoderType.AoqEncoderTypeVideoJpeg;
        codec.isExternal = true;
        assertEquals(0, engine.setVideoEncoderConfig(codec));
        AoqClientEngine.AoqVideoEncodedFrame jpeg = new AoqClientEngine.AoqVideoEncodedFrame();
        jpeg.width = 64;
        jpeg.height = 36;
        jpeg.data = new byte[] {(byte) 0xFF, (byte) 0xD8, 0};
        assertEquals(0, engine.pushExternalVideoEncodedFrame(AoqTrackType.AoqTrackTypeVideo, jpeg));
        engine.stopVideoCapture();
        // The NV12 frame reaches the observer as I420 at the same size, with texture id 0.
        assertEquals(List.of("AoqTrackTypeVideo AoqVideoPixelFormatI420 64x36 0"), observed);
        assertEquals(1, stand.encodedFrames);
        assertEquals(List.of("Starting", "Started", "Stopping", "Stopped"), heard);
    }
}
