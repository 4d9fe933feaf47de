package com.aliyun.emas.apm.privacy;

/**
 * Tells the products which details they may collect.
 */
public interface PrivacySwitchProvider {
    boolean isCollectNetworkInfo();
}
