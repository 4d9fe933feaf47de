/*
 * Abstract base for camera capture sources, where subclasses supply the actual camera control. The
 * constructor starts a handler thread and registers a camera-availability callback delivered on
 * it, plus activity lifecycle callbacks when the context is an Application; destroy undoes all
 * three. init may look up the accelerometer and magnetic sensors, start registers one listener for
 * them, and stop removes it. The listener ignores small moves and forwards larger ones to abstract
 * hooks. Static helpers pick a frame-rate range by weighted penalty and convert between 3x3
 * graphics matrices and 4x4 column-major GL matrices.
 */
package com.dralelio.component.capture;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import androidx.annotation.Nullable;

import org.webrtc.aoq.AlivcBusiness;
import org.webrtc.aoq.SurfaceTextureHelper;
import org.webrtc.aoq.utils.AlivcLog;

public abstract class AliVideoCapture {

    static private final String TAG = AliVideoCapture.class.getSimpleName();

    protected Context mContext;
    public abstract int getCameraId();

    public enum CameraAPI {
        ANY,    // Use any available camera api for Android
        CAMERA1,   // Use Camera1 API
        CAMERA2    // Use Camera2 API
    }

    public interface VideoSourceEventListener {

        void    onVideoSourceError(int errorCode, String errorMessage);

        void    onVideoSourceStarted();

        void    onVideoSourceStoped();
    }

    public enum VideoCaptureDeviceErrorType {
        DEVICE_OPEN_FAILED(0),
        DEVICE_OPEN_FAILED_INTERRUPT(1),
        DEVICE_OPEN_FAILED_PERMISSION(2);

        private int eventCode;

        VideoCaptureDeviceErrorType(int eventCode) {
            this.eventCode = eventCode;
        }

        /**
         * Returns the code given in the constant's declaration: 0, 1 or 2 in order.
         */
        public int getEventCode() {
            return eventCode;
        }
    }

    public interface VideoSourceListener {

        void onVideoFrame(byte[] frame, long timestamp, int width, int height, int rotation, int format, int nativeContext);

        void onYUV420Frame(byte[] frameY, byte[] frameU, byte[] frameV, long timestamp, int width, int height, int stride, int nativeContext);

    }

    public interface VideoSourceTextureListener {

        void onVideoFrame(int texture, long timestamp, int width, int height, int rotation, int fence, int type, float[] matrix);
    }

    /**
     * Set in init from independentCaptureMode used as an ordinal into AlivcBusiness.values().
     */
    protected AlivcBusiness mAlivcBusiness;

    /**
     * 帧率范围
     */
    public static class FramerateRange {
        public int min; //最小帧率 * 1000
        public int max; //最大帧率 * 1000

        public FramerateRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof FramerateRange)) {
                return false;
            }
            FramerateRange otherRange = (FramerateRange) other;
            return min == otherRange.min && max == otherRange.max;
        }

        /**
         * Agrees with equals, since both read only min and max; e.g. [15000,30000] gives 1 +
         * 65537*15000 + 30000 = 983085001.
         */
        @Override
        public int hashCode() {
            int prime = 65537;
            return 1 + prime * min + max;
        }

        @Override
        public String toString() {
            // Divides by 1000 because fields hold fps*1000, so [15000,30000] prints as
            // "[15.0:30.0]".
            return "[" + (min / 1000.0f) + ":" + (max / 1000.0f) + "]";
        }
    }

    /**
     * 根据需求帧率，问题相机支持的帧率范围，并选取一个最优的帧率
     * @param supportedFramerates 相机支持的帧率范围
     * @param requestedFps 需求帧率（请求帧率）
     */
    public static FramerateRange getClosestFrameRateRange(List<FramerateRange> supportedFramerates, final int requestedFps) {
        // Collections.min with this comparator returns the range with the smallest penalty; an
        // empty list makes it throw NoSuchElementException.
        return Collections.min(supportedFramerates, new ClosestComparator<FramerateRange>() {

            static private final int MIN_FPS_LOW_VALUE_WEIGHT = 1;
            static private final int MIN_FPS_HIGH_VALUE_WEIGHT = 4;
            static private final int MAX_FPS_LOW_DIFF_WEIGHT = 1;
            static private final int MAX_FPS_HIGH_DIFF_WEIGHT = 3;
            static private final int MIN_FPS_THRESHOLD = 8000;
            static private final int MAX_FPS_DIFF_THRESHOLD = 5000;

            @Override
            public int diff(FramerateRange range) {
                // A low minimum is preferred: below 8000 each unit costs 1, above it each extra
                // unit costs 4, so ranges that can drop to low fps score better.
                final int minFpsError = progressivePenalty(range.min, MIN_FPS_THRESHOLD, MIN_FPS_LOW_VALUE_WEIGHT,
                        MIN_FPS_HIGH_VALUE_WEIGHT);

                // requestedFps is plain fps, so it is scaled by 1000 to match the range units.
                // Example for 30 fps: [15000,30000] scores 8000+7000*4 = 36000 plus 0,
                // [30000,30000] scores 8000+22000*4 = 96000, and [7000,24000] scores 7000 plus
                // 5000+1000*3 = 15000, so the last wins.
                return minFpsError + progressivePenalty(Math.abs(requestedFps * 1000 - range.max), MAX_FPS_DIFF_THRESHOLD,
                        MAX_FPS_LOW_DIFF_WEIGHT, MAX_FPS_HIGH_DIFF_WEIGHT);
            }

            /**
             * 计算差值（相机支持的帧率 与 请求帧率）
             */
            private int progressivePenalty(int value, int threshold, int lowWeight, int highWeight) {
                // Linear with lowWeight up to threshold, then steeper with highWeight; both
                // branches give threshold*lowWeight at the threshold, so the penalty has no jump.
                return value < threshold ? value * lowWeight : threshold * lowWeight + (value - threshold) * highWeight;
            }
        });
    }

    /**
     * 按 diff 值比较的比较器，diff 越小越靠前
     * @param <T>
     */
    public static abstract class ClosestComparator<T> implements Comparator<T> {

        /**
         * Private, so only classes nested inside AliVideoCapture, such as the anonymous comparator
         * above, can extend it.
         */
        private ClosestComparator() {
        }

        /**
         * 计算之间差值
         */
        public abstract int diff(T value);

        @Override
        public int compare(T a, T b) {
            // Orders by ascending diff, so the smallest-diff element compares as least.
            return diff(a) - diff(b);
        }
    }

    // 允许应用程序通知有关整体生命周期更改的信息
    private Application.ActivityLifecycleCallbacks mActivityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        // Records the resumed activity and clears the pause flag before calling the subclass hook.
        // The hook gets true only when this activity is the one that last paused; before any pause
        // the saved name is null and equals returns false.
        @Override
        public void onActivityResumed(Activity activity) {
            AlivcLog.i(TAG, "onActivityResumed: " + activity.getLocalClassName());
            mLastResumeActivity = activity.getLocalClassName();
            mIsActivityPaused = false;
            AliVideoCapture.this.onActivityResumed(mLastResumeActivity.equals(mLastPauseActivity));

        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Only stores the name and sets the flag; resume later compares against this name.
            AlivcLog.i(TAG, "onActivityPaused : " + activity.getLocalClassName());
            mLastPauseActivity = activity.getLocalClassName();
            mIsActivityPaused = true;
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public boolean mEmulatorCaptureAdapt = false;


    /**
     * Sentinel meaning no baseline reading is stored yet for the X axis; the other axes are set
     * together with X.
     */
    private final float INITIATE_VALUE = -1;
    // is magnetic device param value changed
    private final float MAG_DELTA_DIFF = 5;

    // is accelerometer device param value is changed
    private final float ACCEL_DELTA_DIFF = 0.6f;
    /**
     * Threshold on the Euclidean length of the accelerometer change vector; ACCEL_DELTA_DIFF is
     * the matching per-axis threshold.
     */
    private final float ACCEL_DELTAXYZ_DIFF = 1.4f;

    /**
     * Stays null unless init asks for sensors, and start and stop do nothing while it is null.
     */
    private SensorManager mSensorManager = null;
    private Sensor mAccelSensor = null;
    private Sensor mMagneticSensor = null;

    // device param record previous data
    private float mLastXAccel = INITIATE_VALUE;
    private float mLastYAccel = INITIATE_VALUE;
    private float mLastZAccel = INITIATE_VALUE;

    private float mLastXMag = INITIATE_VALUE;
    private float mLastYMag = INITIATE_VALUE;
    private float mLastZMag = INITIATE_VALUE;

    // sensor event listener for accelerometer and magnetic device
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The first magnetic event only stores a baseline. Later events fire onMagneticChanged
            // when any axis differs by more than 5, and only then replace the baseline, so slow
            // drift builds up against the last reported reading until it crosses the threshold.
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                if (mLastXMag == INITIATE_VALUE) {
                    mLastXMag = event.values[0];
                    mLastYMag = event.values[1];
                    mLastZMag = event.values[2];
                } else {
                    float delXMag = Math.abs(mLastXMag - event.values[0]);
                    float delYMag = Math.abs(mLastYMag - event.values[1]);
                    float delZmag = Math.abs(mLastZMag - event.values[2]);
                    if (delXMag > MAG_DELTA_DIFF || delYMag > MAG_DELTA_DIFF
                            || delZmag > MAG_DELTA_DIFF) {
                        onMagneticChanged();
                        mLastXMag = event.values[0];
                        mLastYMag = event.values[1];
                        mLastZMag = event.values[2];
                    }
                }
            }

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // First accelerometer reading becomes the baseline and returns without calling the
                // hook.
                if (mLastXAccel == INITIATE_VALUE) {
                    mLastXAccel = event.values[0];
                    mLastYAccel = event.values[1];
                    mLastZAccel = event.values[2];
                    return;
                }
                float delXAccel = Math.abs(mLastXAccel - event.values[0]);
                float delYAccel = Math.abs(mLastYAccel - event.values[1]);
                float delZAccel = Math.abs(mLastZAccel - event.values[2]);
                // Example: changes of 0.5 on every axis give a length near 0.87, under 1.4, and
                // each axis is under 0.6, so nothing fires; a change of 0.7 on X alone fires
                // through the per-axis branch below.
                if (Math.sqrt(delXAccel * delXAccel + delYAccel * delYAccel + delZAccel * delZAccel) > ACCEL_DELTAXYZ_DIFF) {
                    onAccelerometerChanged();
                    mLastXAccel = event.values[0];
                    mLastYAccel = event.values[1];
                    mLastZAccel = event.values[2];
                } else if (delXAccel > ACCEL_DELTA_DIFF || delYAccel > ACCEL_DELTA_DIFF
                        || delZAccel > ACCEL_DELTA_DIFF) {
                    onAccelerometerChanged();
                    mLastXAccel = event.values[0];
                    mLastYAccel = event.values[1];
                    mLastZAccel = event.values[2];
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private CameraManager.AvailabilityCallback camAvailCallback = null;

    private String mLastPauseActivity = null;
    private String mLastResumeActivity = null;

    /**
     * volatile so the flag written by the lifecycle callbacks is seen by any thread that reads it.
     */
    protected volatile boolean mIsActivityPaused = false;

    /**
     * Thread for camera-availability callbacks, created in the constructor and quit in destroy.
     */
    protected HandlerThread mHandlerThread;
    protected Handler mHandler;

    /**
     * Logs each availability change and forwards the camera id to the abstract hooks, running on
     * mHandler's thread because it is registered with mHandler.
     */
    public class CameraAvailabilityCallback extends CameraManager.AvailabilityCallback {

        @Override
        //分别表示当前系统 Camera Service 中的某设备(deviceid)已经可用和不可用
        public void onCameraAvailable(@Nullable String cameraId) {
            super.onCameraAvailable(cameraId);
            AlivcLog.i(TAG, "onCameraAvailable cameraId : " + cameraId);
            AliVideoCapture.this.onCameraAvailable(cameraId);
        }

        @Override
        public void onCameraUnavailable(@Nullable String cameraId) {
            super.onCameraUnavailable(cameraId);
            AlivcLog.i(TAG, "onCameraUnavailable cameraId : " + cameraId);
            AliVideoCapture.this.onCameraUnavailable(cameraId);
        }

        @Override
        public void onCameraAccessPrioritiesChanged() {
            super.onCameraAccessPrioritiesChanged();
        }
    }


    /**
     * Keeps the application context rather than the caller's context. The thread must be started
     * before getLooper is called, and mHandler must exist before registerAvailabilityCallback so
     * callbacks go to that thread.
     */
    public AliVideoCapture(Context context) {
        mContext = context.getApplicationContext();
        mHandlerThread = new HandlerThread("V-JCameraCB");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        // Lifecycle callbacks are registered only when the stored context is an Application,
        // matching the check in destroy.
        if (mContext instanceof Application) {
            ((Application) mContext).registerActivityLifecycleCallbacks(mActivityCallbacks);
        }

        registerAvailabilityCallback();

    }


    /**
     * Only stores the flag and always returns 0.
     */
    public int enableEmulatorCaptureAdapt(boolean enable) {
        Log.i(TAG, "enableEmulatorCaptureAdapt enable=" + enable);
        mEmulatorCaptureAdapt = enable;

        return 0;
    }

    public int init(int cameraId, int mediaContentType, int capResoWidth, int capResoHeight, int capFps, int orientation, boolean is3daMode, boolean enable3QuarterSide, Context context, SurfaceTextureHelper textureHelper, int independentCaptureMode) {
        // enable sensor device if device is MI MAX, MIX, MIX2 or enable3QuarterSide is set
        String phoneModel = Build.MODEL;
        // Sensors are requested only when the model name contains "MI MAX", equals "MIX" or "MIX
        // 2", or enable3QuarterSide is true; otherwise start and stop have no sensors to manage.
        if (phoneModel.contains("MI MAX") || "MIX".equals(phoneModel) || "MIX 2".equals(phoneModel) || enable3QuarterSide) {
            // Uses the context argument, not mContext; when it is null and no manager was fetched
            // before, only an error is logged.
            if (mSensorManager == null && context != null) {
                mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            }
            if (mSensorManager == null) {
                Log.e(TAG, "get SENSOR_SERVICE error");
            } else {
                // Null checks make repeated init calls reuse sensors found earlier instead of
                // looking them up again.
                if (mAccelSensor == null) {
                    mAccelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                }
                if (mAccelSensor == null) {
                    Log.e(TAG, "get TYPE_ACCELEROMETER error");
                }
                if (mMagneticSensor == null) {
                    mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                }
                if (mMagneticSensor == null) {
                    Log.e(TAG, "get TYPE_MAGNETIC_FIELD error");
                }
            }
        }
        // independentCaptureMode is an ordinal: 0 selects the first AlivcBusiness constant, and a
        // value outside the array throws ArrayIndexOutOfBoundsException.
        mAlivcBusiness = AlivcBusiness.values()[independentCaptureMode];
        return 0;
    }

    public abstract void setVideoSourceListener(VideoSourceListener l);

    public abstract void setVideoSourceTextureListener(VideoSourceTextureListener l);

    public abstract void setVideoSourceEventListener(VideoSourceEventListener videoSourceEventListener);

    public abstract void getTransformMatrix(float[] matrix);

    public abstract int updateTexImage();

    /**
     * No-op defaults that subclasses may override.
     */
    public void pause(boolean preview) {

    }

    public void resume() {

    }

    /**
     * Undoes the constructor's registrations before stopping the callback thread.
     */
    public void destroy() {

        if (mContext instanceof Application) {
            ((Application) mContext).unregisterActivityLifecycleCallbacks(mActivityCallbacks);
        }

        unregisterAvailabilityCallback();

        if (mHandlerThread != null) {
            // quitSafely lets messages already due be handled before the looper stops.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
        mHandler = null;
    }

    public abstract boolean isPreviewRunning();

    /**
     * Does nothing when a callback is already registered. If registration throws, the exception is
     * only printed and camAvailCallback stays set, so later calls do not retry.
     */
    public void registerAvailabilityCallback() {
        if (camAvailCallback == null) {
            camAvailCallback = new CameraAvailabilityCallback();
            CameraManager cameraManager = ((CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE));
            try {
                cameraManager.registerAvailabilityCallback(camAvailCallback, mHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void onActivityResumed(boolean isSameActivity);

    public void setMirror(boolean mirror) {

    }

    public abstract int setOrientation(int uiOrientation);

    /**
     * @brief 切换摄像头
     */
    public abstract int switchCamera();
    /**
     * @brief 开启关闭闪光灯
     *
     * @param enable true 开启，false 关闭
     */
    public abstract int setTorch(boolean enable);

    /**
     * @brief 设置Auto-Focus
     *
     * @param enable true 开启，false 关闭
     */
    public abstract int setAutoFocus(boolean enable);

    /**
     * 是否支持设备自动人脸对焦模式
     */
    public abstract boolean isCameraAutoFocusFaceModeSupported();
    public abstract int setCameraAutoFocusFaceModeEnabled(boolean enable);

    /**
     * @brief 设置焦点
     * @param x 获取焦点x坐标
     * @param y 获取焦点y坐标
     */
    public abstract int setFocusPoint(float x,float y);


    public abstract boolean isSupportAutoFocus();


    public abstract boolean isSupportFlash();

    public abstract boolean isSupportFocusPoint();

    /**
     * @brief 设置变焦
     * @param value 设置的变焦值
     */
    public abstract int setZoom(float value);


    public abstract float getMaxZoom();

    public abstract float getCurrentZoom();

    public abstract boolean isSupportZoom();


    public abstract boolean isSupportExposurePoint();


    public abstract int setExposurePoint(float x,float y);

    public abstract int getMaxExposure();

    public abstract int getMinExposure();

    public abstract int getCurrentExposure();

    public abstract int setExposure(int exposure);

    public abstract  void onAccelerometerChanged();

    public abstract  void onMagneticChanged();

    public abstract  void onCameraAvailable(String cameraId);

    public abstract  void onCameraUnavailable(String cameraId);

    /**
     * Registers one listener for both sensors at UI rate, only when init obtained a SensorManager;
     * it always returns 0.
     */
    public  int start(int rotation){
        if (mSensorManager != null) {
            mSensorManager.registerListener(mSensorEventListener, mAccelSensor, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(mSensorEventListener, mMagneticSensor, SensorManager.SENSOR_DELAY_UI);
        }
        return 0;
    }
    /**
     * Removes the listener from all sensors and ignores any exception. The stored baselines are
     * not reset, so after a restart new readings are compared with the values from before the
     * stop.
     */
    public  int stop(){
        if (mSensorManager != null) {
            try {
                mSensorManager.unregisterListener(mSensorEventListener);
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Clearing camAvailCallback lets a later registerAvailabilityCallback register a new callback.
     */
    public void unregisterAvailabilityCallback() {
        CameraManager cameraManager = ((CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE));
        if (camAvailCallback != null) {
            cameraManager.unregisterAvailabilityCallback(camAvailCallback);
        }
        camAvailCallback = null;
    }



    /**
     * Embeds a 3x3 Matrix (row-major values) into a 4x4 column-major GL matrix: each 3x3 column
     * becomes a GL column with 0 inserted for z, the translation column goes to indices 12-15, and
     * the z column is (0,0,1,0). For example, a translation (tx, ty) lands in glMatrix[12] and
     * glMatrix[13].
     */
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);

        float[] glMatrix = new float[16];
        glMatrix[0] = values[0];
        glMatrix[1] = values[3];
        glMatrix[2] = 0;
        glMatrix[3] = values[6];

        glMatrix[4] = values[1];
        glMatrix[5] = values[4];
        glMatrix[6] = 0;
        glMatrix[7] = values[7];

        glMatrix[8] = 0;
        glMatrix[9] = 0;
        glMatrix[10] = 1;
        glMatrix[11] = 0;

        glMatrix[12] = values[2];
        glMatrix[13] = values[5];
        glMatrix[14] = 0;
        glMatrix[15] = values[8];

        return glMatrix;

    }

    /**
     * Inverse of the conversion above: reads indices 0,4,12 / 1,5,13 / 3,7,15 back into the 3x3
     * rows and drops the z row and column, so a matrix made by
     * convertMatrixFromAndroidGraphicsMatrix comes back unchanged.
     */
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] glMatrix) {
        float[] values = new float[9];

        values[0] = glMatrix[0];
        values[1] = glMatrix[4];
        values[2] = glMatrix[12];

        values[3] = glMatrix[1];
        values[4] = glMatrix[5];
        values[5] = glMatrix[13];

        values[6] = glMatrix[3];
        values[7] = glMatrix[7];
        values[8] = glMatrix[15];

        Matrix matrix = new Matrix();
        matrix.setValues(values);

        return matrix;
    }

}
