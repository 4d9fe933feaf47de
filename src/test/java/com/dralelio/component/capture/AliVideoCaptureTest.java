/*
 * Robolectric tests of the video capture factory and its Camera1 and Camera2 implementations.
 * addCamera2 registers a simulated Camera2 device for the factory to find. start initialises a
 * capture at 640x480 and 15 fps and requires start to return 0. The tests then drive exposure,
 * zoom, torch and focus calls, reading the capture's private camera or request by reflection to
 * see what was applied. Setters answer 0 when applied and -1 when the value or feature lies
 * outside what the camera offers, and every capture made is destroyed after each test.
 */
package com.dralelio.component.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.aoq.SurfaceTextureHelper;

@RunWith(RobolectricTestRunner.class)
public class AliVideoCaptureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<AliVideoCapture> made = new ArrayList<>();

    @After
    public void release() {
        for (AliVideoCapture capture : made) {
            capture.destroy();
        }
    }

    /**
     * Camera 0 reports full hardware level, a 4000x3000 active array, a maximum digital zoom of 4
     * and exposure compensation -2..2; the Camera2 test derives its expected crop and limits from
     * these values.
     */
    private static void addCamera2(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-2, 2));
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    private AliVideoCapture create(AliVideoCapture.CameraAPI api) {
        AliVideoCapture capture = AliVideoCaptureFactory.create(app, 0, api);
        made.add(capture);
        return capture;
    }

    @Test
    public void createHandsOnTheCameraApiChoice() {
        addCamera2(app);
        // With a full-level Camera2 device present, ANY picks Camera2, while CAMERA1 forces the
        // older API.
        assertTrue(create(AliVideoCapture.CameraAPI.ANY) instanceof AliVideoCaptureCamera2);
        assertTrue(create(AliVideoCapture.CameraAPI.CAMERA1) instanceof AliVideoCaptureCamera);
        // A model kept on Camera1 still gets Camera2 when the caller asks for it.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G930F");
        assertTrue(create(AliVideoCapture.CameraAPI.ANY) instanceof AliVideoCaptureCamera);
        assertTrue(create(AliVideoCapture.CameraAPI.CAMERA2) instanceof AliVideoCaptureCamera2);
    }

    private void start(AliVideoCapture capture, SurfaceTextureHelper helper) {
        capture.init(0, 0, 640, 480, 15, 0, false, false, app, helper, 0);
        assertEquals(0, capture.start(0));
    }

    @Test
    public void camera1SettingsFollowWhatTheCameraOffers() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        AliVideoCapture capture = create(AliVideoCapture.CameraAPI.CAMERA1);
        // Before start there is no open camera, so even an in-range exposure is refused.
        assertEquals(-1, capture.setExposure(1));
        start(capture, null);
        // The camera offers exposure -6..6, focus areas, and no torch, zoom or continuous focus.
        assertEquals(-1, capture.setExposure(7));
        assertEquals(0, capture.setExposure(3));
        assertEquals(3, capture.getCurrentExposure());
        assertEquals(-1, capture.setTorch(true));
        assertEquals(-1, capture.setZoom(2));
        assertEquals(-1, capture.setAutoFocus(true));
        // The centre point yields one focus area and an autofocus request on the shadow camera.
        assertEquals(0, capture.setFocusPoint(0.5f, 0.5f));
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(1, camera.getParameters().getFocusAreas().size());
    }

    @Test
    public void camera2ZoomCropsTheSensorAndExposureStaysInRange() throws Exception {
        addCamera2(app);
        AliVideoCapture capture = create(AliVideoCapture.CameraAPI.CAMERA2);
        // Camera2 capture needs a surface texture helper; its handler runs on the main looper.
        start(capture, new SurfaceTextureHelper(new Handler(Looper.getMainLooper()), 1));
        // Opening the camera is asynchronous, so this polls every 5 ms for up to 5 s until the
        // preview runs.
        long end = System.currentTimeMillis() + 5000;
        while (!capture.isPreviewRunning()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        assertEquals(0, capture.setZoom(2));
        // 5 exceeds the maximum digital zoom of 4, so it is refused and the zoom-2 crop stays in
        // the request.
        assertEquals(-1, capture.setZoom(5));
        CaptureRequest.Builder request = ReflectionHelpers.getField(capture, "mRequest");
        // Zoom 2 keeps the centred half of each side. Width is 4000 / 2 = 2000 at left (4000 -
        // 2000) / 2 = 1000, and height is 3000 / 2 = 1500 at top 750. That gives 1000,750 to
        // 3000,2250.
        assertEquals(new Rect(1000, 750, 3000, 2250), request.get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(2f, capture.getCurrentZoom(), 0);
        // 3 lies outside the -2..2 compensation range; -2, at its edge, is accepted and written
        // into the request.
        assertEquals(-1, capture.setExposure(3));
        assertEquals(0, capture.setExposure(-2));
        assertEquals(-2, (int) request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }
}
