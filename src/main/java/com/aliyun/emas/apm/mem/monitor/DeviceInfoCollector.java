/*
 * Takes a one-off device snapshot as JSON for a memory dump: battery level and velocity, proximity
 * sensor state, screen orientation, used RAM, and used disk space of the data directory.
 */
package com.aliyun.emas.apm.mem.monitor;

import android.content.Context;
import android.os.Environment;

import com.aliyun.emas.apm.util.BatteryState;
import com.aliyun.emas.apm.util.DeviceUtils;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoCollector {

    public static final DeviceInfoCollector INSTANCE = new DeviceInfoCollector();

    private DeviceInfoCollector() {}

    /**
     * Every value is read before the JSON is built, so a JSONException loses only the object: the
     * method then returns an empty object, which serializes to "{}".
     */
    public final JSONObject collectDeviceInfo(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        BatteryState batteryState = DeviceUtils.INSTANCE.getBatteryState(context);
        boolean proximitySensorEnabled = DeviceUtils.INSTANCE.getProximitySensorEnabled(context);
        long usedRamBytes = DeviceUtils.INSTANCE.calculateUsedRamBytes(context);
        long usedDiskSpaceInBytes = DeviceUtils.INSTANCE.calculateUsedDiskSpaceInBytes(Environment.getDataDirectory().getPath());
        // Stored as the raw Configuration orientation constant, not as a name.
        int orientation = context.getResources().getConfiguration().orientation;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("batteryLevel", batteryState.getBatteryLevel());
            jsonObject.put("batteryVelocity", batteryState.getBatteryVelocity());
            jsonObject.put("proximityOn", proximitySensorEnabled);
            jsonObject.put("orientation", orientation);
            jsonObject.put("ramUsed", usedRamBytes);
            jsonObject.put("diskUsed", usedDiskSpaceInBytes);
            return jsonObject;
        } catch (JSONException e) {
            return new JSONObject();
        }

    }

}
