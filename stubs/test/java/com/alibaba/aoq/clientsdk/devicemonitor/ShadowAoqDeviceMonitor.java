/*
 * Stand-in for the device monitor's natives in aoq_client_sdk, which is not to be had: creating
 * the hardware info hands the monitor a native handle, as the native side does through
 * OnAliEngineDeviceMonitorInit, and destroying it takes the handle back.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = AoqDeviceMonitor.class, isInAndroidSdk = false)
public class ShadowAoqDeviceMonitor {
    private static long nextHandle = 1;
    /** The handle handed to the monitor, 0 when none. */
    public static long hardwareInfoHandle;

    @RealObject private AoqDeviceMonitor realObject;

    @Implementation
    protected void nativeCreateHardWareInfo() {
        hardwareInfoHandle = nextHandle++;
        realObject.OnAliEngineDeviceMonitorInit(hardwareInfoHandle);
    }

    @Implementation
    protected void nativeDestroyHardWareInfo() {
        realObject.OnAliEngineDeviceMonitorUnInit(hardwareInfoHandle);
        hardwareInfoHandle = 0;
    }
}
