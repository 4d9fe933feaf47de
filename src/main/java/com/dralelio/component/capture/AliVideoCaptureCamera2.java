/*
 * Drives one Camera2 device and hands each captured frame either to a texture listener as an OES
 * texture, or to a byte listener as three I420 planes. start sets mStarted and asks for the
 * camera. onOpened keeps the device and calls startSession, which picks an output size, builds the
 * target surface and creates the session. onConfigured then builds mRequest, sends it as the
 * repeating request and reports started. Every setter edits that one builder and resends it.
 * Public entry points and all device and session callbacks lock this object, which guards the
 * shared device, session, surface and request fields.
 */
package com.dralelio.component.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLES11Ext;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.aoq.SurfaceTextureHelper;
import org.webrtc.aoq.utils.AlivcLog;

/**
 * Camera2 back end. With a texture helper the camera draws into its SurfaceTexture and each frame
 * goes to the VideoSourceTextureListener; without one, YUV_420_888 images go to the
 * VideoSourceListener as I420 planes. The camera opens and its session starts on the callback
 * thread; a setting changes the repeating request, which is sent again at once.
 */
public class AliVideoCaptureCamera2 extends AliVideoCapture {

    static private final String TAG = "AliVideoCaptureCamera2";

    private final CameraManager mCameraManager;
    private String mCameraId;
    private CameraCharacteristics mCharacteristics;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mSession;
    /**
     * Holds every current capture setting. It is null until a session is configured and again
     * after closeCamera, so each setter returns -1 in that window.
     */
    private CaptureRequest.Builder mRequest;
    /**
     * In byte mode this belongs to mImageReader. In texture mode it is created here and must be
     * released separately.
     */
    private Surface mSurface;
    private ImageReader mImageReader;
    private SurfaceTextureHelper mTextureHelper;
    /**
     * Starts as the size asked for in init, then startSession overwrites it with the nearest size
     * the camera can output.
     */
    private int mWidth;
    private int mHeight;
    private int mFps;
    /**
     * Display rotation in degrees, read by frameRotation for each texture frame.
     */
    private int mOrientation;
    /** The app wants frames: set by start, cleared by stop, kept while the camera is interrupted. */
    private boolean mStarted;
    private float mZoom = 1f;
    private int mExposure;
    private VideoSourceListener mListener;
    private VideoSourceTextureListener mTextureListener;
    private VideoSourceEventListener mEventListener;

    public AliVideoCaptureCamera2(Context context) {
        super(context);
        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public int init(int cameraId, int mediaContentType, int capResoWidth, int capResoHeight, int capFps, int orientation, boolean is3daMode, boolean enable3QuarterSide, Context context, SurfaceTextureHelper textureHelper, int independentCaptureMode) {
        // Camera2 names cameras by string id, so the int id is kept as text and parsed back by
        // getCameraId.
        mCameraId = String.valueOf(cameraId);
        mWidth = capResoWidth;
        mHeight = capResoHeight;
        mFps = capFps;
        mOrientation = orientation;
        mTextureHelper = textureHelper;
        return super.init(cameraId, mediaContentType, capResoWidth, capResoHeight, capFps, orientation, is3daMode, enable3QuarterSide, context, textureHelper, independentCaptureMode);
    }

    @Override
    public int getCameraId() {
        return Integer.parseInt(mCameraId);
    }

    @Override
    public void setVideoSourceListener(VideoSourceListener l) {
        mListener = l;
    }

    @Override
    public void setVideoSourceTextureListener(VideoSourceTextureListener l) {
        mTextureListener = l;
    }

    @Override
    public void setVideoSourceEventListener(VideoSourceEventListener videoSourceEventListener) {
        mEventListener = videoSourceEventListener;
    }

    @Override
    public synchronized int start(int rotation) {
        super.start(rotation);
        // onOpened closes any device that arrives while this flag is false, so it is set before
        // the open request goes out.
        mStarted = true;
        return openCamera();
    }

    /** Stopped is reported once the camera has closed, or at once when none is open. */
    @Override
    public synchronized int stop() {
        super.stop();
        // Cleared before closing, so the onClosed that follows sees a stop rather than an error
        // close and reports stopped.
        mStarted = false;
        // closeCamera returns false when no device was open; then no onClosed will arrive, so
        // stopped is reported here instead.
        if (!closeCamera() && mEventListener != null) {
            mEventListener.onVideoSourceStoped();
        }
        return 0;
    }

    @Override
    public void destroy() {
        // Stops first only when capture is still wanted, so a device that is open gets closed
        // before the base teardown.
        if (mStarted) {
            stop();
        }
        super.destroy();
    }

    /**
     * Returns the fallback when no characteristics have been loaded or the key is absent. For
     * example, isSupportFlash answers false before the first start.
     */
    private <T> T characteristic(CameraCharacteristics.Key<T> key, T fallback) {
        T value = mCharacteristics == null ? null : mCharacteristics.get(key);
        return value == null ? fallback : value;
    }

    private int openCamera() {
        try {
            // Characteristics are read before opening, so startSession and the capability queries
            // describe the camera being opened.
            mCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            // Success here only means the request was accepted; the outcome arrives later on
            // mDeviceCallback through mHandler.
            mCameraManager.openCamera(mCameraId, mDeviceCallback, mHandler);
            return 0;
        } catch (SecurityException e) {
            // A missing camera permission surfaces as SecurityException and is reported as a
            // permission failure, not a generic one.
            return error(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_PERMISSION, e.toString());
        } catch (CameraAccessException | RuntimeException e) {
            return error(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED, e.toString());
        }
    }

    /** Returns whether a camera was open; its onClosed follows. */
    private boolean closeCamera() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        // Closing the reader also frees its surface. A surface made from the helper's texture has
        // no such owner, so it is released directly.
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        } else if (mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        if (mTextureHelper != null) {
            // Detaches the frame callback so frames still queued after the close do not reach
            // onFrameAvailable.
            mTextureHelper.getSurfaceTexture().setOnFrameAvailableListener(null);
        }
        mRequest = null;
        if (mCameraDevice == null) {
            return false;
        }
        mCameraDevice.close();
        mCameraDevice = null;
        return true;
    }

    /**
     * Logs, tears down the camera and reports the error, returning -1 so callers can pass it
     * straight back. mStarted is left set, so onClosed stays silent and a resume or
     * camera-available event can reopen.
     */
    private int error(VideoCaptureDeviceErrorType type, String message) {
        AlivcLog.e(TAG, "camera " + mCameraId + " " + type + ": " + message);
        closeCamera();
        if (mEventListener != null) {
            mEventListener.onVideoSourceError(type.getEventCode(), message);
        }
        return -1;
    }

    private final CameraDevice.StateCallback mDeviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (AliVideoCaptureCamera2.this) {
                // A device opened after stop, or a second one from overlapping open requests such
                // as a resume and an availability event, is closed unused.
                if (!mStarted || mCameraDevice != null) {
                    camera.close();
                    return;
                }
                mCameraDevice = camera;
                try {
                    startSession();
                } catch (CameraAccessException | RuntimeException e) {
                    error(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED, e.toString());
                }
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {
            synchronized (AliVideoCaptureCamera2.this) {
                // Reports stopped only for the close that follows stop. Closes from error or
                // switchCamera happen while capture is still wanted and stay silent.
                if (!mStarted && mEventListener != null) {
                    mEventListener.onVideoSourceStoped();
                }
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            synchronized (AliVideoCaptureCamera2.this) {
                // Losing the current device is an interruption error; a disconnect of an older
                // device just closes it.
                if (camera == mCameraDevice) {
                    error(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_INTERRUPT, "camera disconnected");
                } else {
                    camera.close();
                }
            }
        }

        @Override
        public void onError(CameraDevice camera, int code) {
            synchronized (AliVideoCaptureCamera2.this) {
                if (camera != mCameraDevice) {
                    camera.close();
                    return;
                }
                // ERROR_CAMERA_DISABLED maps to a permission failure, camera-in-use and
                // too-many-cameras map to an interruption, and every other code is a generic open
                // failure.
                error(code == ERROR_CAMERA_DISABLED ? VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_PERMISSION
                        : code == ERROR_CAMERA_IN_USE || code == ERROR_MAX_CAMERAS_IN_USE
                        ? VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_INTERRUPT : VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED,
                        "camera error " + code);
            }
        }
    };

    private void startSession() throws CameraAccessException {
        // With no configuration map the size list is empty, so the requested size is kept
        // unchanged.
        StreamConfigurationMap map = characteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, null);
        Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        Size best = null;
        for (Size size : sizes == null ? new Size[0] : sizes) {
            // Chooses the size with the smallest sum of width and height differences, and the
            // first one wins a tie. Asked for 1280x720, 1920x1080 scores 640+360=1000 and 1280x960
            // scores 0+240=240, so 1280x960 is chosen.
            if (best == null || Math.abs(size.getWidth() - mWidth) + Math.abs(size.getHeight() - mHeight)
                    < Math.abs(best.getWidth() - mWidth) + Math.abs(best.getHeight() - mHeight)) {
                best = size;
            }
        }
        if (best != null) {
            mWidth = best.getWidth();
            mHeight = best.getHeight();
        }
        if (mTextureHelper != null) {
            SurfaceTexture surfaceTexture = mTextureHelper.getSurfaceTexture();
            // Makes the texture's buffers the chosen output size, so mWidth and mHeight match what
            // the listener receives.
            surfaceTexture.setDefaultBufferSize(mWidth, mHeight);
            // Frame callbacks run on the helper's handler, so updateTexImage runs there and not on
            // mHandler.
            surfaceTexture.setOnFrameAvailableListener(this::onFrameAvailable, mTextureHelper.getHandler());
            mSurface = new Surface(surfaceTexture);
        } else {
            // Two buffers in flight. onImageAvailable takes only the newest image and closes it,
            // so the reader never runs out of slots.
            mImageReader = ImageReader.newInstance(mWidth, mHeight, ImageFormat.YUV_420_888, 2);
            mImageReader.setOnImageAvailableListener(this::onImageAvailable, mHandler);
            mSurface = mImageReader.getSurface();
        }
        mCameraDevice.createCaptureSession(Collections.singletonList(mSurface), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                synchronized (AliVideoCaptureCamera2.this) {
                    // A session that finishes configuring after a stop or an error has cleared the
                    // device or surface is closed unused.
                    if (mCameraDevice == null || mSurface == null) {
                        session.close();
                        return;
                    }
                    mSession = session;
                    try {
                        // The recording template gives steady frame-rate-oriented defaults, which
                        // the lines below then adjust.
                        mRequest = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        mRequest.addTarget(mSurface);
                        Range<Integer>[] ranges = characteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, null);
                        if (ranges != null && ranges.length > 0) {
                            // Devices report either fps or fps * 1000; FramerateRange wants the latter.
                            int scale = ranges[0].getUpper() < 1000 ? 1000 : 1;
                            List<FramerateRange> framerates = new ArrayList<>();
                            for (Range<Integer> range : ranges) {
                                framerates.add(new FramerateRange(range.getLower() * scale, range.getUpper() * scale));
                            }
                            // The scale is decided from the first range alone. A reported range of
                            // 15..30 becomes 15000..30000 for the chooser, and the chosen range is
                            // divided back to 15..30 for the request.
                            FramerateRange framerate = getClosestFrameRateRange(framerates, mFps);
                            mRequest.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(framerate.min / scale, framerate.max / scale));
                        }
                        // Continuous video focus is requested only when the camera lists it;
                        // otherwise the template's focus mode stays.
                        if (hasAfMode(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                            mRequest.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        }
                        // No capture callback is passed, so no per-frame results come back.
                        session.setRepeatingRequest(mRequest.build(), null, mHandler);
                    } catch (CameraAccessException | RuntimeException e) {
                        error(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED, e.toString());
                        return;
                    }
                    AlivcLog.i(TAG, "camera " + mCameraId + " capturing " + mWidth + "x" + mHeight);
                    if (mEventListener != null) {
                        mEventListener.onVideoSourceStarted();
                    }
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                synchronized (AliVideoCaptureCamera2.this) {
                    error(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED, "session configuration failed");
                }
            }
        }, mHandler);
    }

    /** Degrees to turn the frame upright: the sensor's mounting against the display's rotation. */
    private int frameRotation() {
        // Front cameras mirror, so the display rotation is added for them and subtracted for back
        // cameras. A back sensor at 90 with display 90 gives (90+270)%360=0; a front sensor at 270
        // with display 90 gives 360%360=0.
        boolean front = characteristic(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK) == CameraMetadata.LENS_FACING_FRONT;
        return (characteristic(CameraCharacteristics.SENSOR_ORIENTATION, 0) + (front ? mOrientation : 360 - mOrientation)) % 360;
    }

    private void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The listener is read once, so a concurrent change of listener cannot alter it between
        // the null check and the call.
        VideoSourceTextureListener listener = mTextureListener;
        // The texture is latched before the listener check, so frames keep draining even with no
        // listener attached.
        if (updateTexImage() != 0 || listener == null) {
            return;
        }
        float[] matrix = new float[16];
        getTransformMatrix(matrix);
        listener.onVideoFrame(mTextureHelper.getOesTextureId(), surfaceTexture.getTimestamp(), mWidth, mHeight, frameRotation(), 0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, matrix);
    }

    private void onImageAvailable(ImageReader reader) {
        // Older queued images are dropped, and try-with-resources closes the image on every path,
        // including the early return.
        try (Image image = reader.acquireLatestImage()) {
            VideoSourceListener listener = mListener;
            if (image == null || listener == null) {
                return;
            }
            Image.Plane[] planes = image.getPlanes();
            int width = image.getWidth();
            int height = image.getHeight();
            // The luma copy keeps any row padding, so its size is rowStride*height. For width 640,
            // stride 704 and height 480 that is 337920 bytes, and the stride is passed on. The
            // copy is bounded by what the buffer holds, because the last row may lack its padding.
            byte[] y = new byte[planes[0].getRowStride() * height];
            planes[0].getBuffer().get(y, 0, Math.min(y.length, planes[0].getBuffer().remaining()));
            // 4:2:0 chroma is half size each way, and integer division drops an odd column or row:
            // width 641 gives 320.
            listener.onYUV420Frame(y, chroma(planes[1], width / 2, height / 2), chroma(planes[2], width / 2, height / 2),
                    image.getTimestamp(), width, height, planes[0].getRowStride(), 0);
        } catch (RuntimeException e) {
            AlivcLog.e(TAG, "image " + e);
        }
    }

    /** One chroma plane packed to width x height, whatever its row and pixel strides. */
    private static byte[] chroma(Image.Plane plane, int width, int height) {
        ByteBuffer buffer = plane.getBuffer();
        byte[] out = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Absolute gets leave the buffer position untouched. With pixel stride 2 and row
                // stride 640, chroma pixel (1,3) is read from index 1*640+3*2=646.
                out[row * width + col] = buffer.get(row * plane.getRowStride() + col * plane.getPixelStride());
            }
        }
        return out;
    }

    @Override
    public void getTransformMatrix(float[] matrix) {
        // Without a texture helper the caller's matrix is left as it was.
        if (mTextureHelper != null) {
            mTextureHelper.getSurfaceTexture().getTransformMatrix(matrix);
        }
    }

    @Override
    public int updateTexImage() {
        try {
            // With no texture helper this throws NullPointerException, which the catch turns into
            // -1.
            mTextureHelper.getSurfaceTexture().updateTexImage();
            return 0;
        } catch (RuntimeException e) {
            AlivcLog.e(TAG, "updateTexImage " + e);
            return -1;
        }
    }

    @Override
    public synchronized boolean isPreviewRunning() {
        // The session is set only in onConfigured and cleared in closeCamera, so this is true from
        // configuration until the next close.
        return mSession != null;
    }

    @Override
    public synchronized void onActivityResumed(boolean isSameActivity) {
        // Reopens after an error or disconnect only if capture is still wanted; an open device is
        // left alone.
        if (mStarted && mCameraDevice == null) {
            openCamera();
        }
    }

    @Override
    public int setOrientation(int uiOrientation) {
        // No request changes here; the new value takes effect at the next texture frame through
        // frameRotation.
        mOrientation = uiOrientation;
        return 0;
    }

    @Override
    public synchronized int switchCamera() {
        try {
            // Picks the first id whose facing differs from the current one. With a back camera
            // current and ids 0 (back) and 1 (front), id 1 is chosen.
            Integer facing = mCameraManager.getCameraCharacteristics(mCameraId).get(CameraCharacteristics.LENS_FACING);
            for (String id : mCameraManager.getCameraIdList()) {
                Integer other = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (other != null && !other.equals(facing)) {
                    mCameraId = id;
                    // The camera is reopened only when capture is wanted; otherwise the new id is
                    // used at the next start. mStarted stays set, so the close does not report
                    // stopped.
                    if (mStarted) {
                        closeCamera();
                        return openCamera();
                    }
                    return 0;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            AlivcLog.e(TAG, "switchCamera " + e);
        }
        // Reached when no camera with another facing exists or a query failed.
        return -1;
    }

    /** Sends the changed repeating request; -1 while no session runs. */
    private int update() {
        if (mSession == null || mRequest == null) {
            return -1;
        }
        try {
            // Replaces the repeating request with the builder's current state, so every setting
            // made so far takes effect together.
            mSession.setRepeatingRequest(mRequest.build(), null, mHandler);
            return 0;
        } catch (CameraAccessException | RuntimeException e) {
            AlivcLog.e(TAG, "setRepeatingRequest " + e);
            return -1;
        }
    }

    /** Starts one focus scan with the current request. */
    private int triggerFocus() {
        if (mSession == null || mRequest == null) {
            return -1;
        }
        try {
            // START goes out in one capture, then is reset to IDLE before resending, so the
            // repeating request does not restart the scan on every frame.
            mRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            mSession.capture(mRequest.build(), null, mHandler);
            mRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            return update();
        } catch (CameraAccessException | RuntimeException e) {
            AlivcLog.e(TAG, "focus " + e);
            return -1;
        }
    }

    private boolean hasAfMode(int mode) {
        // The empty fallback makes every mode unsupported while no characteristics are loaded.
        for (int available : characteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[0])) {
            if (available == mode) {
                return true;
            }
        }
        return false;
    }

    /** A region of the active sensor array around a point given in 0..1 of the frame. */
    private MeteringRectangle[] regionAt(float x, float y) {
        // Falls back to a rectangle of the output size when the active array size is not reported.
        Rect active = characteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, mWidth, mHeight));
        // The square's side is a tenth of the shorter side. On a 4000x3000 array half is 150, and
        // the point (0.5, 0.5) gives cx 2000, cy 1500 and the rectangle 1850,1350 sized 300x300.
        int half = Math.max(1, Math.min(active.width(), active.height()) / 20);
        int cx = active.left + Math.round(x * active.width());
        int cy = active.top + Math.round(y * active.height());
        return new MeteringRectangle[] {new MeteringRectangle(Math.max(active.left, cx - half), Math.max(active.top, cy - half),
                2 * half, 2 * half, MeteringRectangle.METERING_WEIGHT_MAX)};
    }

    @Override
    public synchronized int setTorch(boolean enable) {
        // Needs a flash unit and a running session; the torch state then lives in the repeating
        // request.
        if (!isSupportFlash() || mRequest == null) {
            return -1;
        }
        mRequest.set(CaptureRequest.FLASH_MODE, enable ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
        return update();
    }

    @Override
    public synchronized int setAutoFocus(boolean enable) {
        // Turning focus off needs CONTROL_AF_MODE_OFF to be listed by the camera as well.
        int mode = enable ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CameraMetadata.CONTROL_AF_MODE_OFF;
        if (!hasAfMode(mode) || mRequest == null) {
            return -1;
        }
        mRequest.set(CaptureRequest.CONTROL_AF_MODE, mode);
        return update();
    }

    @Override
    public boolean isCameraAutoFocusFaceModeSupported() {
        for (int mode : characteristic(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[0])) {
            if (mode == CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized int setCameraAutoFocusFaceModeEnabled(boolean enable) {
        if (!isCameraAutoFocusFaceModeSupported() || mRequest == null) {
            return -1;
        }
        // Face priority is a scene mode, so CONTROL_MODE must say to use scene modes; disabling
        // goes back to plain auto control.
        mRequest.set(CaptureRequest.CONTROL_MODE, enable ? CameraMetadata.CONTROL_MODE_USE_SCENE_MODE : CameraMetadata.CONTROL_MODE_AUTO);
        mRequest.set(CaptureRequest.CONTROL_SCENE_MODE, enable ? CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY : CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
        return update();
    }

    @Override
    public synchronized int setFocusPoint(float x, float y) {
        // Needs AF regions and single-scan auto focus. The mode switches to AUTO, leaving
        // continuous focus until setAutoFocus(true) is called.
        if (!isSupportFocusPoint() || !hasAfMode(CameraMetadata.CONTROL_AF_MODE_AUTO) || mRequest == null) {
            return -1;
        }
        mRequest.set(CaptureRequest.CONTROL_AF_REGIONS, regionAt(x, y));
        mRequest.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        return triggerFocus();
    }

    @Override
    public boolean isSupportAutoFocus() {
        return hasAfMode(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
    }

    @Override
    public boolean isSupportFlash() {
        return characteristic(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
    }

    @Override
    public boolean isSupportFocusPoint() {
        return characteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0) > 0;
    }

    /** Crops the centre of the active array by the zoom ratio, from 1 up to the digital maximum. */
    @Override
    public synchronized int setZoom(float value) {
        Rect active = characteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, null);
        // A value of 1 keeps the whole array; anything outside 1 to the digital maximum is
        // refused.
        if (active == null || value < 1 || value > getMaxZoom() || mRequest == null) {
            return -1;
        }
        // On a 4000x3000 array at zoom 2, dx = round(4000*0.5/2) = 1000 and dy = 750, giving crop
        // 1000,750 to 3000,2250, a centred half-size window.
        int dx = Math.round(active.width() * (1 - 1 / value) / 2);
        int dy = Math.round(active.height() * (1 - 1 / value) / 2);
        mRequest.set(CaptureRequest.SCALER_CROP_REGION, new Rect(active.left + dx, active.top + dy, active.right - dx, active.bottom - dy));
        mZoom = value;
        return update();
    }

    @Override
    public float getMaxZoom() {
        // The fallback of 1 makes isSupportZoom false and setZoom accept only 1 while no
        // characteristics are loaded.
        return characteristic(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1f);
    }

    @Override
    public float getCurrentZoom() {
        return mZoom;
    }

    @Override
    public boolean isSupportZoom() {
        return getMaxZoom() > 1;
    }

    @Override
    public boolean isSupportExposurePoint() {
        return characteristic(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 0) > 0;
    }

    @Override
    public synchronized int setExposurePoint(float x, float y) {
        if (!isSupportExposurePoint() || mRequest == null) {
            return -1;
        }
        mRequest.set(CaptureRequest.CONTROL_AE_REGIONS, regionAt(x, y));
        return update();
    }

    @Override
    public int getMaxExposure() {
        // The range is in compensation steps. The 0..0 fallback lets setExposure accept only 0
        // when the range is unknown.
        return characteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(0, 0)).getUpper();
    }

    @Override
    public int getMinExposure() {
        return characteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(0, 0)).getLower();
    }

    @Override
    public int getCurrentExposure() {
        return mExposure;
    }

    @Override
    public synchronized int setExposure(int exposure) {
        // The value is checked against the camera's range before being stored and sent.
        if (exposure < getMinExposure() || exposure > getMaxExposure() || mRequest == null) {
            return -1;
        }
        mRequest.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);
        mExposure = exposure;
        return update();
    }

    /** The phone moved: focus again, unless focus is off. */
    @Override
    public synchronized void onAccelerometerChanged() {
        // Reads the focus mode currently held by the builder, which is the template's mode unless
        // a setter changed it.
        Integer mode = mRequest == null ? null : mRequest.get(CaptureRequest.CONTROL_AF_MODE);
        if (mode != null && mode != CameraMetadata.CONTROL_AF_MODE_OFF) {
            triggerFocus();
        }
    }

    @Override
    public void onMagneticChanged() {
        // A magnetic change is handled exactly like movement: another focus scan if focus is on.
        onAccelerometerChanged();
    }

    /** Reopens the camera that was taken away while capture was wanted. */
    @Override
    public synchronized void onCameraAvailable(String cameraId) {
        // Only the camera currently in use counts, and only when capture is wanted and no device
        // is held.
        if (mStarted && mCameraDevice == null && mCameraId.equals(cameraId)) {
            openCamera();
        }
    }

    @Override
    public void onCameraUnavailable(String cameraId) {
        // Only logs; the device's own disconnect or error callback handles the loss.
        AlivcLog.i(TAG, "camera " + cameraId + " in use, ours " + mCameraId + " open=" + isPreviewRunning());
    }
}
