/*
 * Picks either the Camera2-based or the Camera1-based capture implementation for a camera id and
 * returns a new one bound to the application context. The choice combines a forced API setting, a
 * list of devices kept on Camera1, and the camera's reported hardware level; a legacy level always
 * leads to Camera1. All calls share two pieces of static state: the forced setting written by
 * setAndroidCameraAPI, and a hardware level cached by the first lookup that returns one.
 * isUseCamera2 gives the same answer create would when no API is requested, but builds nothing.
 */
package com.dralelio.component.capture;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import org.webrtc.aoq.ContextUtils;
import org.webrtc.aoq.utils.AlivcLog;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AliVideoCaptureFactory {
    private static final String TAG = "AliVideoCaptureFactory";

    /**
     * -1 means not yet known. Once a lookup returns a level it is kept for the life of the process
     * and answers for every camera id, not just the one first queried.
     */
    private static int sHardwareLevel = -1;

    /**
     * 0 leaves the choice to the device checks, 1 forces Camera1, and 2 allows Camera2 unless the
     * hardware is legacy. Only setAndroidCameraAPI changes it.
     */
    private static int mForceCameraAPI = 0;

    /**
     * The context is used only for its application context. When that is unavailable, the context
     * saved in ContextUtils is used instead, so a null context is accepted.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static AliVideoCapture create(Context context, final int cameraId, final AliVideoCapture.CameraAPI cameraAPI)
    {
        Context applicationContext = null;
        if (context != null)
        {
            applicationContext = context.getApplicationContext();
        }
        if (applicationContext == null)
        {
            applicationContext = ContextUtils.getApplicationContext();
            Log.d(TAG, "create context is null, use util save context : " + applicationContext);
        }

        // Short-circuits, so the characteristics lookup and its cache only run when the model
        // checks allow Camera2. A forced value of 2 still falls back to Camera1 on legacy
        // hardware. The cameraAPI choice acts as that forced value for this call.
        if (cameraAPI != AliVideoCapture.CameraAPI.CAMERA1 && (cameraAPI == AliVideoCapture.CameraAPI.CAMERA2 || isCamera2Allowed()) && !isHardwareLegacy(applicationContext, cameraId)) {
            AlivcLog.i(TAG, "create using camera2, Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT + ", INFO_SUPPORTED_HARDWARE_LEVEL:" + sHardwareLevel);
            return new AliVideoCaptureCamera2(applicationContext);
        }
        else {
            // sHardwareLevel is still -1 here if no lookup has succeeded yet, for example when
            // CAMERA1 skipped the check entirely.
            AlivcLog.i(TAG, "create using camera 1, Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT + ", INFO_SUPPORTED_HARDWARE_LEVEL:" + sHardwareLevel);
            return new AliVideoCaptureCamera(applicationContext);
        }
    }

    /**
     * Any failure to learn the level counts as legacy, so doubtful cameras go to Camera1. Ids
     * outside 0 to 2, a null characteristics object and any exception all return true without
     * filling the cache.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean isHardwareLegacy(Context context, int cameraId) {
        if(sHardwareLevel >= 0) {
            return sHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        }
        if (cameraId != 0 && cameraId != 1 && cameraId != 2) {
            AlivcLog.i(TAG, "isHardwareLegacy error,  camera id: " + cameraId);
            return true;
        }
        CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(Integer.toString(cameraId));
            if (characteristics == null) {
                AlivcLog.i(TAG, "isHardwareLegacy, getCameraCharacteristics return null " + cameraId);
                return true;
            }

            Integer keyLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // A missing level key returns false but is not cached, so the next call queries the
            // camera again.
            if (keyLevel != null) {
                AlivcLog.i(TAG, "isHardwareLegacy, getCameraCharacteristics level: " + keyLevel);
                sHardwareLevel = keyLevel;
                if (keyLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return true;
                }
            }
            return false;
        }
        catch (CameraAccessException e) {
            AlivcLog.i(TAG, "isHardwareLegacy, getCameraCharacteristics " + e.toString());
            return true;
        }
        catch (Exception e) {
            AlivcLog.i(TAG, "isHardwareLegacy, getCameraCharacteristics " + e.toString());
            return true;
        }
    }


    /**
     * Each call logs the build identifiers before deciding. The forced setting wins over the
     * device checks, so after setAndroidCameraAPI(2) even listed devices get true. A Samsung
     * device is kept on Camera1 when its model contains one of four prefixes or equals one of
     * eight exact names, while a null model allows Camera2.
     */
    private static boolean isCamera2Allowed() {


        String model = Build.MODEL;
        String device = Build.DEVICE;
        String manufacturer = Build.MANUFACTURER;

        AlivcLog.i(TAG, "DEVICE:" + device + ", MANUFACTURER:" + manufacturer + ", MODEL:" + model);

        if (mForceCameraAPI == 1) {
            return false;
        }
        if (mForceCameraAPI == 2) {
            return true;
        }

        // Devices that are kept on Camera1
        if ("ocean".equalsIgnoreCase(device) && "oe106".equalsIgnoreCase(model)) {
            return false;
        }
        if ("OnePlus".equalsIgnoreCase(manufacturer) && "PJE110".equalsIgnoreCase(model)) {
            return false;
        }
        if ("trident".equalsIgnoreCase(device) && "de106".equalsIgnoreCase(model)) {
            return false;
        }
        if ("shark".equalsIgnoreCase(device) && "skr-a0".equalsIgnoreCase(model)) {
            return false;
        }
        if ("hnnem-h".equalsIgnoreCase(device)) {
            return false;
        }
        // These two checks compare case-sensitively, unlike the ones above.
        if ("on7xelte".equals(device) && "SM-G610F".equals(model)) {
            return false;
        }
        // Either value alone is enough here, because the test joins them with or.
        if ("m2c".equals(device) || "M578CA".equals(model)) {
            return false;
        }

        //三星不支持
        return !"samsung".equalsIgnoreCase(manufacturer) || model == null || !(model.contains("SM-G930")
                || model.contains("SM-G935")
                || model.contains("SM-G950")
                || model.contains("SM-G955")
                || "SC-02H".equals(model)
                || "SCV33".equals(model)
                || "SC-02J".equals(model)
                || "SCV36".equals(model)
                || "SM-G892A".equals(model)
                || "SM-G892U".equals(model)
                || "SC-03J".equals(model)
                || "SCV35".equals(model));
    }

    /**
     * Gives the same decision as create with a cameraAPI that is neither CAMERA1 nor CAMERA2. It
     * may fill the hardware-level cache as a side effect.
     */
    public static boolean isUseCamera2(Context context, int cameraId) {
        Context applicationContext = null;
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
        if (applicationContext == null) {
            applicationContext = ContextUtils.getApplicationContext();
            Log.d(TAG, "isUseCamera2 context is null, use util save context : " + applicationContext);
        }
        // Example: with the setting at 1 this returns false without looking up the camera, because
        // the and short-circuits.
        return isCamera2Allowed() && !isHardwareLegacy(applicationContext, cameraId);
    }

    /**
     * Values other than 0, 1 and 2 are ignored and leave the current setting in place. The value
     * is read at decision time, so it affects only later create and isUseCamera2 calls.
     */
    public static void setAndroidCameraAPI(int camera1Or2) {
        AlivcLog.i(TAG, "csetAndroidCameraAPI:" + camera1Or2);
        if (camera1Or2 == 0) {
            mForceCameraAPI = 0;
        }
        else if (camera1Or2 == 1) {
            mForceCameraAPI = 1;
        }
        else if (camera1Or2 == 2) {
            mForceCameraAPI = 2;
        }
    }
}
