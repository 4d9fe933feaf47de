/*
 * Drives a Camera1 device for capture. start opens and configures the camera, stop and camera
 * errors release it, and mStarted lets onActivityResumed and onCameraAvailable reopen it after an
 * interruption. openCamera picks the preview size and frame rate nearest to those given to init,
 * reads back the size the camera accepted, and wires one frame path: NV21 callback buffers when a
 * VideoSourceListener is set, otherwise SurfaceTexture frames on the helper's handler. The torch,
 * focus, zoom and exposure setters go through apply; init must run before start.
 */
package com.dralelio.component.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.aoq.SurfaceTextureHelper;
import org.webrtc.aoq.utils.AlivcLog;

/**
 * Camera1 back end. The preview is drawn into the texture helper's SurfaceTexture (or one of its
 * own without a helper). With a VideoSourceListener set, NV21 frames come through callback
 * buffers; otherwise each frame of the SurfaceTexture goes to the VideoSourceTextureListener.
 * Camera calls run on the caller's thread, serialized on this object.
 */
@SuppressWarnings("deprecation")
public class AliVideoCaptureCamera extends AliVideoCapture implements Camera.PreviewCallback, Camera.ErrorCallback {

    static private final String TAG = "AliVideoCaptureCamera";

    /**
     * The buffers take turns: while the listener handles one, the camera can fill the others, and
     * each is returned in onPreviewFrame.
     */
    private static final int NUM_CAPTURE_BUFFERS = 3;

    private Camera mCamera;
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    /**
     * This is the id passed to Camera.open; switchCamera changes it.
     */
    private int mCameraId;
    /**
     * Holds the requested size from init until openCamera replaces it with the accepted preview
     * size, which then drives the buffer size and the frame metadata.
     */
    private int mWidth;
    private int mHeight;
    /**
     * The requested frame rate, handed to the superclass's range choice.
     */
    private int mFps;
    /**
     * The UI orientation in degrees, set by init and setOrientation and read by frameRotation.
     */
    private int mOrientation;
    /** The app wants frames: set by start, cleared by stop, kept while the camera is interrupted. */
    private boolean mStarted;
    private SurfaceTextureHelper mTextureHelper;
    /**
     * The preview target: either the helper's texture or one owned here, which only destroy
     * releases.
     */
    private SurfaceTexture mSurfaceTexture;
    private VideoSourceListener mListener;
    private VideoSourceTextureListener mTextureListener;
    private VideoSourceEventListener mEventListener;

    public AliVideoCaptureCamera(Context context) {
        super(context);
    }

    @Override
    public int init(int cameraId, int mediaContentType, int capResoWidth, int capResoHeight, int capFps, int orientation, boolean is3daMode, boolean enable3QuarterSide, Context context, SurfaceTextureHelper textureHelper, int independentCaptureMode) {
        mCameraId = cameraId;
        mWidth = capResoWidth;
        mHeight = capResoHeight;
        mFps = capFps;
        mOrientation = orientation;
        mTextureHelper = textureHelper;
        // Without a helper, the camera still gets its own preview target, but no texture frame
        // listener is attached later.
        mSurfaceTexture = textureHelper != null ? textureHelper.getSurfaceTexture() : new SurfaceTexture(0);
        return super.init(cameraId, mediaContentType, capResoWidth, capResoHeight, capFps, orientation, is3daMode, enable3QuarterSide, context, textureHelper, independentCaptureMode);
    }

    @Override
    public int getCameraId() {
        return mCameraId;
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
        // The flag is set before opening, so a failed open still leaves capture wanted, and
        // onActivityResumed or onCameraAvailable can retry.
        mStarted = true;
        return openCamera();
    }

    @Override
    public synchronized int stop() {
        super.stop();
        // The flag is cleared before closing, so later resume or availability callbacks do not
        // reopen the camera.
        mStarted = false;
        closeCamera();
        if (mEventListener != null) {
            // This is sent even when the camera never opened.
            mEventListener.onVideoSourceStoped();
        }
        return 0;
    }

    @Override
    public void destroy() {
        // stop runs only while capture is wanted.
        if (mStarted) {
            stop();
        }
        // The helper owns its texture, so only a texture created here is released.
        if (mTextureHelper == null && mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        super.destroy();
    }

    private int openCamera() {
        try {
            mCamera = Camera.open(mCameraId);
            Camera.getCameraInfo(mCameraId, mCameraInfo);
            Camera.Parameters parameters = mCamera.getParameters();
            // Picks the size with the smallest summed width and height difference: for 1280x720,
            // 1280x960 (240) beats 1920x1080 (1000).
            Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
            // With no listed ranges, the camera keeps its default frame rate.
            if (ranges != null && !ranges.isEmpty()) {
                List<FramerateRange> framerates = new ArrayList<>();
                for (int[] range : ranges) {
                    framerates.add(new FramerateRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]));
                }
                FramerateRange best = getClosestFrameRateRange(framerates, mFps);
                parameters.setPreviewFpsRange(best.min, best.max);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            // Continuous video focus is set only where it is supported; otherwise the default
            // focus mode stays.
            if (supports(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            mCamera.setParameters(parameters);
            // The size is read back after setParameters, so mWidth and mHeight match the frames
            // actually delivered.
            Camera.Size preview = mCamera.getParameters().getPreviewSize();
            if (preview != null) {
                mWidth = preview.width;
                mHeight = preview.height;
            }
            // The error callback lets onError release the camera.
            mCamera.setErrorCallback(this);
            mCamera.setPreviewTexture(mSurfaceTexture);
            if (mListener != null) {
                for (int i = 0; i < NUM_CAPTURE_BUFFERS; i++) {
                    // NV21 takes 12 bits per pixel: at 1280x720, each buffer is 1,382,400 bytes.
                    mCamera.addCallbackBuffer(new byte[mWidth * mHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
                }
                // With buffered callbacks, frames arrive only while a buffer is queued, so each
                // one must be handed back.
                mCamera.setPreviewCallbackWithBuffer(this);
            } else if (mTextureHelper != null) {
                // The texture path is used only with a helper, and its frames are handled on the
                // helper's handler.
                mSurfaceTexture.setOnFrameAvailableListener(this::onFrameAvailable, mTextureHelper.getHandler());
            }
            // The preview starts last, after every parameter, target and callback is in place.
            mCamera.startPreview();
        } catch (Exception e) {
            AlivcLog.e(TAG, "openCamera " + mCameraId + " failed: " + e);
            // A partly opened camera is released, so a later open can get it.
            closeCamera();
            // A SecurityException maps to the permission error; every other failure maps to
            // DEVICE_OPEN_FAILED.
            VideoCaptureDeviceErrorType type = e instanceof SecurityException
                    ? VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_PERMISSION : VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED;
            if (mEventListener != null) {
                // A null message is sent as the text "null".
                mEventListener.onVideoSourceError(type.getEventCode(), String.valueOf(e.getMessage()));
            }
            return -1;
        }
        AlivcLog.i(TAG, "camera " + mCameraId + " previewing " + mWidth + "x" + mHeight);
        if (mEventListener != null) {
            mEventListener.onVideoSourceStarted();
        }
        return 0;
    }

    private void closeCamera() {
        if (mCamera != null) {
            // The frame callback is cleared before stopping and releasing, so no frame arrives for
            // a released camera.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            // Null marks the camera as closed for isPreviewRunning, parameters() and the reopen
            // checks.
            mCamera = null;
        }
        if (mSurfaceTexture != null) {
            // The texture listener is detached even when no camera was open.
            mSurfaceTexture.setOnFrameAvailableListener(null);
        }
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        // A null list gives no candidates and a null result, which keeps the camera's default
        // size; the strict comparison keeps the earlier size on a tie.
        for (Camera.Size size : sizes == null ? Collections.<Camera.Size>emptyList() : sizes) {
            if (best == null || Math.abs(size.width - mWidth) + Math.abs(size.height - mHeight)
                    < Math.abs(best.width - mWidth) + Math.abs(best.height - mHeight)) {
                best = size;
            }
        }
        return best;
    }

    private static boolean supports(List<String> modes, String mode) {
        // A null list counts as unsupported.
        return modes != null && modes.contains(mode);
    }

    /** Degrees to turn the frame upright: the sensor's mounting against the display's rotation. */
    private int frameRotation() {
        // A front camera adds the UI orientation, and a back camera subtracts it: back sensor 90
        // at 0 gives 90, and front sensor 270 at 90 gives 0.
        int rotation = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? mOrientation : 360 - mOrientation;
        return (mCameraInfo.orientation + rotation) % 360;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The listener is read once, so a concurrent setVideoSourceListener cannot null it between
        // the check and the call.
        VideoSourceListener listener = mListener;
        // Frames from a replaced or released camera are dropped.
        if (camera != mCamera || data == null) {
            return;
        }
        if (listener != null) {
            listener.onVideoFrame(data, System.nanoTime(), mWidth, mHeight, frameRotation(), ImageFormat.NV21, 0);
        }
        // The buffer is requeued as soon as the listener returns, so the listener must copy any
        // data it keeps.
        camera.addCallbackBuffer(data);
    }

    private void onFrameAvailable(SurfaceTexture surfaceTexture) {
        VideoSourceTextureListener listener = mTextureListener;
        // updateTexImage runs first to latch the newest frame, even without a listener; a failed
        // latch drops the frame.
        if (updateTexImage() != 0 || listener == null) {
            return;
        }
        // A fresh 4x4 matrix is made per frame, filled from the texture's transform.
        float[] matrix = new float[16];
        getTransformMatrix(matrix);
        // The helper's OES texture id is passed with the texture's own timestamp.
        listener.onVideoFrame(mTextureHelper.getOesTextureId(), surfaceTexture.getTimestamp(), mWidth, mHeight, frameRotation(), 0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, matrix);
    }

    /** The camera was taken by another client or failed: it is released, and reopened once available. */
    @Override
    public synchronized void onError(int error, Camera camera) {
        // Errors from a camera no longer in use are ignored.
        if (camera != mCamera) {
            return;
        }
        // mStarted stays set, so a resume or an availability callback reopens the camera.
        closeCamera();
        if (mEventListener != null) {
            mEventListener.onVideoSourceError(VideoCaptureDeviceErrorType.DEVICE_OPEN_FAILED_INTERRUPT.getEventCode(), "camera error " + error);
        }
    }

    @Override
    public void getTransformMatrix(float[] matrix) {
        // Without a texture, the matrix is left unchanged.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.getTransformMatrix(matrix);
        }
    }

    @Override
    public int updateTexImage() {
        try {
            // A RuntimeException, for example on a released texture, gives -1.
            mSurfaceTexture.updateTexImage();
            return 0;
        } catch (RuntimeException e) {
            AlivcLog.e(TAG, "updateTexImage " + e);
            return -1;
        }
    }

    @Override
    public synchronized boolean isPreviewRunning() {
        return mCamera != null;
    }

    @Override
    public synchronized void onActivityResumed(boolean isSameActivity) {
        // The camera reopens only if capture is wanted and it is closed; a failure is reported
        // through openCamera's error event.
        if (mStarted && mCamera == null) {
            openCamera();
        }
    }

    @Override
    public int setOrientation(int uiOrientation) {
        // No camera call is made; the new value takes effect in the next frame's rotation.
        mOrientation = uiOrientation;
        return 0;
    }

    @Override
    public synchronized int switchCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera whose facing differs is chosen: with 0 facing back and 1 facing front,
        // switching from 0 picks 1.
        Camera.getCameraInfo(mCameraId, info);
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.CameraInfo other = new Camera.CameraInfo();
            Camera.getCameraInfo(id, other);
            if (other.facing != info.facing) {
                mCameraId = id;
                // An open camera is reopened on the new id; a closed one stays closed and start
                // uses the new id.
                if (mCamera != null) {
                    closeCamera();
                    return openCamera();
                }
                return 0;
            }
        }
        // -1 when no camera faces the other way.
        return -1;
    }

    /** Applies a change to the open camera's parameters; -1 without a camera or when it refuses. */
    private synchronized int apply(ParameterChange change) {
        if (mCamera == null) {
            return -1;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // If the change refuses, nothing is written.
            if (!change.apply(parameters)) {
                return -1;
            }
            // setParameters throws a RuntimeException when the camera rejects a value; that is
            // caught below as -1.
            mCamera.setParameters(parameters);
            return 0;
        } catch (RuntimeException e) {
            AlivcLog.e(TAG, "setParameters " + e);
            return -1;
        }
    }

    private interface ParameterChange {
        boolean apply(Camera.Parameters parameters);
    }

    /**
     * Null when the camera is closed; callers treat that as unsupported or as 0.
     */
    private synchronized Camera.Parameters parameters() {
        return mCamera == null ? null : mCamera.getParameters();
    }

    /** A 100x100 area of the camera's -1000..1000 space around a point given in 0..1 of the frame. */
    private static List<Camera.Area> areaAt(float x, float y) {
        // x 0.5 gives 0, and x 1 gives 1000, so its rect clamps to 950..1000 and edge areas come
        // out narrower.
        int cx = Math.round(x * 2000 - 1000);
        int cy = Math.round(y * 2000 - 1000);
        Rect rect = new Rect(Math.max(-1000, cx - 50), Math.max(-1000, cy - 50), Math.min(1000, cx + 50), Math.min(1000, cy + 50));
        // A single area with the highest weight, 1000.
        return Collections.singletonList(new Camera.Area(rect, 1000));
    }

    @Override
    public int setTorch(boolean enable) {
        return apply(p -> {
            if (!supports(p.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH)) {
                return false;
            }
            // Turning the torch off sets the flash to off, and only on a camera that lists torch
            // mode.
            p.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            return true;
        });
    }

    @Override
    public int setAutoFocus(boolean enable) {
        return apply(p -> {
            // Disabling asks for fixed focus, which fails on a camera without that mode.
            String mode = enable ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_FIXED;
            if (!supports(p.getSupportedFocusModes(), mode)) {
                return false;
            }
            p.setFocusMode(mode);
            return true;
        });
    }

    @Override
    public boolean isCameraAutoFocusFaceModeSupported() {
        Camera.Parameters p = parameters();
        // Supported when the open camera can detect at least one face.
        return p != null && p.getMaxNumDetectedFaces() > 0;
    }

    @Override
    public synchronized int setCameraAutoFocusFaceModeEnabled(boolean enable) {
        // This also ensures mCamera is non-null, since parameters() gives null without a camera.
        if (!isCameraAutoFocusFaceModeSupported()) {
            return -1;
        }
        try {
            if (enable) {
                mCamera.startFaceDetection();
            } else {
                mCamera.stopFaceDetection();
            }
            return 0;
        } catch (RuntimeException e) {
            AlivcLog.e(TAG, "face detection " + e);
            return -1;
        }
    }

    @Override
    public synchronized int setFocusPoint(float x, float y) {
        int result = apply(p -> {
            // The camera needs at least one focus area and auto focus mode.
            if (p.getMaxNumFocusAreas() <= 0 || !supports(p.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
                return false;
            }
            p.setFocusAreas(areaAt(x, y));
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            return true;
        });
        if (result == 0) {
            // Once the area is set, one focus pass runs without a callback; the lock held here
            // keeps mCamera open.
            mCamera.autoFocus(null);
        }
        return result;
    }

    @Override
    public boolean isSupportAutoFocus() {
        Camera.Parameters p = parameters();
        return p != null && supports(p.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    @Override
    public boolean isSupportFlash() {
        Camera.Parameters p = parameters();
        return p != null && supports(p.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public boolean isSupportFocusPoint() {
        Camera.Parameters p = parameters();
        return p != null && p.getMaxNumFocusAreas() > 0;
    }

    /** Picks the largest zoom step whose ratio does not pass the wanted one (1.0 is no zoom). */
    @Override
    public int setZoom(float value) {
        return apply(p -> {
            // Ratios below 1 are refused.
            if (!p.isZoomSupported() || value < 1) {
                return false;
            }
            List<Integer> ratios = p.getZoomRatios();
            int index = 0;
            // Ratios are in hundredths: with [100, 120, 150, 200] and a value of 1.6 (160), the
            // index stops at 2, which gives 1.5x.
            while (index < p.getMaxZoom() && ratios.get(index + 1) <= value * 100) {
                index++;
            }
            p.setZoom(index);
            return true;
        });
    }

    @Override
    public float getMaxZoom() {
        Camera.Parameters p = parameters();
        // The ratio at the top index divided by 100, or 1 without a camera or without zoom.
        return p != null && p.isZoomSupported() ? p.getZoomRatios().get(p.getMaxZoom()) / 100f : 1f;
    }

    @Override
    public float getCurrentZoom() {
        Camera.Parameters p = parameters();
        return p != null && p.isZoomSupported() ? p.getZoomRatios().get(p.getZoom()) / 100f : 1f;
    }

    @Override
    public boolean isSupportZoom() {
        Camera.Parameters p = parameters();
        return p != null && p.isZoomSupported();
    }

    @Override
    public boolean isSupportExposurePoint() {
        Camera.Parameters p = parameters();
        return p != null && p.getMaxNumMeteringAreas() > 0;
    }

    @Override
    public int setExposurePoint(float x, float y) {
        return apply(p -> {
            if (p.getMaxNumMeteringAreas() <= 0) {
                return false;
            }
            p.setMeteringAreas(areaAt(x, y));
            return true;
        });
    }

    @Override
    public int getMaxExposure() {
        Camera.Parameters p = parameters();
        // Exposure compensation is in integer steps, and 0 without a camera.
        return p == null ? 0 : p.getMaxExposureCompensation();
    }

    @Override
    public int getMinExposure() {
        Camera.Parameters p = parameters();
        return p == null ? 0 : p.getMinExposureCompensation();
    }

    @Override
    public int getCurrentExposure() {
        Camera.Parameters p = parameters();
        return p == null ? 0 : p.getExposureCompensation();
    }

    @Override
    public int setExposure(int exposure) {
        return apply(p -> {
            // Values outside the camera's compensation range are refused.
            if (exposure < p.getMinExposureCompensation() || exposure > p.getMaxExposureCompensation()) {
                return false;
            }
            p.setExposureCompensation(exposure);
            return true;
        });
    }

    /** The phone moved: focus again, unless focus is fixed. */
    @Override
    public synchronized void onAccelerometerChanged() {
        Camera.Parameters p = parameters();
        // Nothing happens without a camera or when focus is fixed.
        if (p == null || Camera.Parameters.FOCUS_MODE_FIXED.equals(p.getFocusMode())) {
            return;
        }
        try {
            // The current pass is cancelled so that a new one starts.
            mCamera.cancelAutoFocus();
            mCamera.autoFocus(null);
        } catch (RuntimeException e) {
            AlivcLog.e(TAG, "autoFocus " + e);
        }
    }

    @Override
    public void onMagneticChanged() {
        // A magnetic change is handled the same way as movement.
        onAccelerometerChanged();
    }

    /** Reopens the camera that was taken away while capture was wanted. */
    @Override
    public synchronized void onCameraAvailable(String cameraId) {
        // The int id is compared as text: id 1 matches "1".
        if (mStarted && mCamera == null && String.valueOf(mCameraId).equals(cameraId)) {
            openCamera();
        }
    }

    @Override
    public void onCameraUnavailable(String cameraId) {
        // This only logs; the camera is released through onError.
        AlivcLog.i(TAG, "camera " + cameraId + " in use, ours " + mCameraId + " open=" + isPreviewRunning());
    }
}
