/*
 * A process-wide singleton that starts and stops network, app-state, CPU and memory monitors, and
 * offers static queries that return device facts as plain values or JSON strings. start stores the
 * application context in the static sContext, wires the network and app-state monitors to the
 * current Delegate, and samples CPU and memory every 2000 ms. stop tears all four down and clears
 * the delegate. Queries that depend on sContext or the trackers return fallbacks (false, -1, or 0
 * values) until setContext or start has run.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.alibaba.aoq.clientsdk.devicemonitor.appstate.AoqAppStateMonitor;
import com.alibaba.aoq.clientsdk.devicemonitor.net.AoqNetMonitor;

import androidx.annotation.NonNull;

import org.json.JSONObject;
import org.webrtc.aoq.utils.AlivcLog;

public class AoqDeviceMonitor {
    private static final String TAG = "AoqDeviceMonitor";

    public interface Delegate {
        void onNetStatusChanged(@NonNull AoqDeviceMonitorTypes.NetStatusInfo status);
        void onAppStateChanged(@NonNull AoqDeviceMonitorTypes.AppStateInfo state);
    }

    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static final AoqDeviceMonitor sInstance = new AoqDeviceMonitor();

    /**
     * Each monitor callback reads this again, so events that arrive after stop has cleared it are
     * dropped.
     */
    private Delegate delegate;
    private boolean started = false;

    private AoqNetMonitor netMonitor;
    private AoqAppStateMonitor appStateMonitor;
    private AoqProcessCpuTracker cpuTracker;
    private AoqMemoryMonitor memoryMonitor;

    private static int sOrientation = 0;
    private static Context sContext;
    /**
     * An empty value means the profile has not been built yet; OnCollectPlatformProfile fills it
     * once.
     */
    private static String osInfoCache = "";
    /**
     * Recorded by the init callback and reset to 0 by the uninit callback.
     */
    private long nativeMonitorHandler = 0;

    /**
     * Checks WRITE_EXTERNAL_STORAGE for this process's pid and uid, and returns false when no
     * context has been set.
     */
    public static boolean OnFetchFileWritePermissionInfoJNI() {
        Context context = sContext;
        if (context == null) {
            return false;
        }
        return context.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public native void nativeCreateHardWareInfo();

    public native void nativeDestroyHardWareInfo();

    private AoqDeviceMonitor() {
    }

    public static AoqDeviceMonitor getInstance() {
        return sInstance;
    }

    public static void setContext(Context context) {
        // Keeps the application context rather than the given one, so an Activity passed in is not
        // retained.
        sContext = context != null ? context.getApplicationContext() : null;
    }

    public static void setOrientation(int orientation) {
        sOrientation = orientation;
    }

    public void start(@NonNull Context context, @NonNull Delegate delegate) {
        // Calling start again first stops the running monitors, so only one set is ever active.
        if (started) {
            stop();
        }
        this.delegate = delegate;
        started = true;

        sContext = context.getApplicationContext();

        netMonitor = new AoqNetMonitor();
        netMonitor.start(sContext, info -> {
            Delegate d = this.delegate;
            if (d != null) {
                d.onNetStatusChanged(info);
            }
        });

        appStateMonitor = new AoqAppStateMonitor();
        // The cast requires the application context to be an Application; otherwise start throws
        // ClassCastException.
        appStateMonitor.start((Application) sContext, state -> {
            Delegate d = this.delegate;
            if (d != null) {
                d.onAppStateChanged(state);
            }
        });

        cpuTracker = new AoqProcessCpuTracker();
        // CPU and memory are both sampled every 2000 ms, and OnFetchPerformanceInfo reads their
        // latest cached results.
        cpuTracker.start(sContext, 2000);

        memoryMonitor = new AoqMemoryMonitor(sContext);
        memoryMonitor.start(2000);
    }

    public void OnAliEngineDeviceMonitorInit(long handler) {
        AlivcLog.i(TAG, "OnAliEngineDeviceMonitorInit, handler=" + handler);
        nativeMonitorHandler = handler;
    }

    public void OnAliEngineDeviceMonitorUnInit(long handler) {
        AlivcLog.i(TAG, "OnAliEngineDeviceMonitorUnInit, handler=" + handler);
        nativeMonitorHandler = 0;
    }

    // Builds the OS/device profile JSON once and caches it.
    public static String OnCollectPlatformProfile(boolean includePid) {
        // Double-checked caching: the unlocked check serves the common cached case, and the locked
        // one stops two first callers from both building the profile.
        try {
            if (!osInfoCache.isEmpty()) {
                return osInfoCache;
            }
            synchronized (AoqDeviceMonitor.class) {
                if (!osInfoCache.isEmpty()) {
                    return osInfoCache;
                }
                JSONObject dataJson = new JSONObject();
                dataJson.putOpt("os_name", "android");
                dataJson.putOpt("os_sdk", Build.VERSION.SDK_INT);
                dataJson.putOpt("os_version", Build.VERSION.RELEASE);
                dataJson.putOpt("os_cpuabi", Build.CPU_ABI);
                dataJson.putOpt("devicename", Build.MODEL);
                dataJson.putOpt("brand", Build.BRAND);
                dataJson.putOpt("platform", Build.HARDWARE);
                String dataString = dataJson.toString();
                if (dataString.isEmpty()) {
                    return "";
                }
                osInfoCache = dataString;
                return osInfoCache;
            }
        } catch (Exception e) {
            // On any exception an empty string is returned and nothing is cached, so the next call
            // tries again.
            e.printStackTrace();
        }
        return "";
    }

    @SuppressWarnings("unused")
    public static String OnFetchAudioDeviceInfo() {
        JSONObject audioDeviceInfoObject = new JSONObject();
        try {
            // The object holds only AudioPortType with the value 0.
            audioDeviceInfoObject.putOpt("AudioPortType", 0);
        } catch (Exception e) {
            // ignore
        }
        return audioDeviceInfoObject.toString();
    }

    @SuppressWarnings("unused")
    public static String OnFetchPerformanceInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            AoqDeviceMonitor instance = getInstance();
            // Each metric falls back to 0 before start or after stop. Values are written as
            // strings with memory in KB, for example mem_usage "153600" for a process using 150
            // MB.
            float cpu = instance.cpuTracker != null ? instance.cpuTracker.getMyPidCpuPercent() : 0f;
            float sysCpu = instance.cpuTracker != null ? instance.cpuTracker.getTotalSysCpuPercent() : 0f;

            long memoryTotalKb = instance.memoryMonitor != null ? instance.memoryMonitor.getSystemTotalMemory() : 0L;
            long memorySystemKb = instance.memoryMonitor != null ? instance.memoryMonitor.getSystemMemoryUsed() : 0L;
            long memoryProcessKb = instance.memoryMonitor != null ? instance.memoryMonitor.getProcessMemory() : 0L;

            jsonObject.putOpt("cpu_usage", String.valueOf(cpu));
            jsonObject.putOpt("system_cpu_usage", String.valueOf(sysCpu));
            jsonObject.putOpt("mem_usage", String.valueOf(memoryProcessKb));
            jsonObject.putOpt("system_mem_usage", String.valueOf(memorySystemKb));
            jsonObject.putOpt("system_total_mem", String.valueOf(memoryTotalKb));
        } catch (Exception e) {
            AlivcLog.e(TAG, "OnFetchPerformanceInfo error: " + e);
        }
        return jsonObject.toString();
    }

    @SuppressWarnings("unused")
    public static int OnGetNetWorkRSSIJNI() {
        // Returns the current Wi-Fi RSSI in dBm, or -1 if it cannot be read.
        Context context = sContext;
        if (context == null) {
            return -1;
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    return wifiInfo.getRssi();
                }
            }
        } catch (Exception e) {
            AlivcLog.e(TAG, "OnGetNetWorkRSSIJNI error: " + e);
        }
        return -1;
    }

    @SuppressWarnings("unused")
    public static void OnShowDebugInfoJNI(int showType, byte[] data) {
        // Only logs the call.
        AlivcLog.d(TAG, "OnShowDebugInfoJNI, showType=" + showType + ", dataLen=" + (data != null ? data.length : 0));
    }

    @SuppressWarnings("unused")
    public static int OnFetchDeviceOrientation() {
        return sOrientation;
    }

    @SuppressWarnings("unused")
    public static String OnFetchChipsetInfo() {
        return Build.HARDWARE;
    }

    public void stop() {
        if (!started) {
            return;
        }
        // Cleared first, so a repeated stop returns at once.
        started = false;

        if (netMonitor != null) {
            netMonitor.stop();
            netMonitor = null;
        }

        if (appStateMonitor != null) {
            appStateMonitor.stop();
            appStateMonitor = null;
        }

        if (cpuTracker != null) {
            cpuTracker.stop();
            cpuTracker = null;
        }

        if (memoryMonitor != null) {
            memoryMonitor.stop();
            memoryMonitor = null;
        }

        // Cleared last, so monitor callbacks that fire afterwards find null and do nothing.
        delegate = null;
    }

}
