/*
 * Keeps one shared instance whose four switches are final and true, so each getter always answers
 * true.
 */
package com.aliyun.emas.apm;

import com.aliyun.emas.apm.privacy.PrivacySwitchProvider;

/**
 * Which device and network details reports may carry; each is on.
 */
public class PrivacySwitches implements PrivacySwitchProvider {
    /**
     * Made when the class loads; getInstance hands out this same object on every call.
     */
    private static final PrivacySwitches instance = new PrivacySwitches();

    private final boolean collectDeviceModel = true;
    private final boolean collectOsVersion = true;
    private final boolean collectScreenResolution = true;
    private final boolean collectNetworkInfo = true;

    public static PrivacySwitches getInstance() {
        return instance;
    }

    public boolean isCollectDeviceModel() {
        return collectDeviceModel;
    }

    public boolean isCollectOsVersion() {
        return collectOsVersion;
    }

    public boolean isCollectScreenResolution() {
        return collectScreenResolution;
    }

    /**
     * This is the switch read through PrivacySwitchProvider, for code that holds the interface
     * rather than this class.
     */
    @Override
    public boolean isCollectNetworkInfo() {
        return collectNetworkInfo;
    }
}
