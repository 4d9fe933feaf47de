/*
 * Reads the sticky battery broadcast once in get and keeps the level and charging state as an
 * immutable snapshot.
 */
package com.aliyun.emas.apm.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The battery level (0 to 1, null when unknown) and whether it is unplugged (1), charging (2) or
 * full (3), from the last battery broadcast.
 */
public class BatteryState {
    private final Float batteryLevel;
    private final int batteryVelocity;

    private BatteryState(Float batteryLevel, int batteryVelocity) {
        this.batteryLevel = batteryLevel;
        this.batteryVelocity = batteryVelocity;
    }

    public static BatteryState get(Context context) {
        Intent battery = null;
        try {
            // With a null receiver, the call only returns the last sticky broadcast and registers
            // nothing; a failure leaves battery null.
            battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (RuntimeException ignored) {
        }
        if (battery == null) {
            // An unknown state gives a null level and 1.
            return new BatteryState(null, 1);
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // The level is divided by the scale: 45 of 100 gives 0.45; a missing extra (-1) or a
        // non-positive scale gives null.
        Float batteryLevel = level < 0 || scale <= 0 ? null : level / (float) scale;
        // Every status other than full and charging, including a missing one, counts as 1.
        int velocity = status == BatteryManager.BATTERY_STATUS_FULL ? 3
                : status == BatteryManager.BATTERY_STATUS_CHARGING ? 2 : 1;
        return new BatteryState(batteryLevel, velocity);
    }

    public Float getBatteryLevel() {
        return batteryLevel;
    }

    public int getBatteryVelocity() {
        return batteryVelocity;
    }
}
