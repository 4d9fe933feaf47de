/*
 * Defines three enums, for network reachability, network type and app run state, each with an
 * explicit int that getValue returns. It also defines two immutable holders, one bundling a single
 * network snapshot and one holding a single app state.
 */
package com.alibaba.aoq.clientsdk.devicemonitor;

import androidx.annotation.NonNull;

/**
 * The states the device monitor reports to the engine. Each enum crosses into native code by its
 * value.
 */
public final class AoqDeviceMonitorTypes {
    private AoqDeviceMonitorTypes() {}

    public enum AoqNetReachability {
        AoqNetReachabilityUnknown(0),
        AoqNetReachabilityDisconnected(1),
        AoqNetReachabilityConnected(2);
        /**
         * Fixed by the constructor argument, not by the ordinal, so reordering constants does not
         * change the number passed on.
         */
        private final int value;

        AoqNetReachability(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AoqNetType {
        AoqNetTypeUnknown(0),
        AoqNetTypeWiFi(1),
        AoqNetType2G(2),
        AoqNetType3G(3),
        AoqNetType4G(4),
        AoqNetType5G(5);
        /**
         * The numbers run 0 to 5 in declaration order, with Unknown at 0 as in the other two enums
         * of reachability.
         */
        private final int value;

        AoqNetType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AoqAppRunState {
        AoqAppRunStateForeground(0),
        AoqAppRunStateBackground(1);
        private final int value;

        AoqAppRunState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Pairs one reachability with one network type. Both fields are final, so a new status needs a
     * new instance.
     */
    public static final class NetStatusInfo {
        @NonNull public final AoqNetReachability reachability;
        @NonNull public final AoqNetType netType;

        public NetStatusInfo(@NonNull AoqNetReachability reachability, @NonNull AoqNetType netType) {
            this.reachability = reachability;
            this.netType = netType;
        }
    }

    public static final class AppStateInfo {
        @NonNull public final AoqAppRunState runState;

        public AppStateInfo(@NonNull AoqAppRunState runState) {
            this.runState = runState;
        }
    }
}
