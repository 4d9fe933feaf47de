/*
 * Tracks the device's default network and tells one observer when its reachability or network type
 * changes. start() keeps the application context and observer and looks up the
 * ConnectivityManager. It then sends the first snapshot straight to the observer and registers a
 * default-network callback and a CONNECTIVITY_ACTION receiver. Both triggers funnel into
 * dispatchCurrentStatus, which re-reads the active NetworkInfo through getCurrentStatus and
 * resolveNetStatus and notifies only when the pair differs from lastReachability/lastNetType.
 * stop() unregisters both and clears the shared fields, and a second start() stops the running
 * session first.
 */
package com.alibaba.aoq.clientsdk.devicemonitor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.alibaba.aoq.clientsdk.devicemonitor.AoqDeviceMonitorTypes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 网络监控引擎。
 *
 * <p>职责边界：
 * <ol>
 *   <li>持有 {@link ConnectivityManager} 引用，基于系统回调监听网络状态变化；</li>
 *   <li>向上层提供当前网络状态（{@link AoqDeviceMonitorTypes.NetStatusInfo}）快照；</li>
 *   <li>使用 {@link ConnectivityManager.NetworkCallback} 监听默认网络变化。</li>
 * </ol>
 *
 * <p>线程模型：所有公开方法在调用线程直接执行。回调在系统回调线程中触发，
 * 调用方应注意 UI 线程安全。</p>
 */
public class AoqNetMonitor {

    /** 状态变化观察者。 */
    public interface Observer {
        /**
         * Called once on the caller's thread from start() with the initial snapshot, and
         * afterwards from whatever thread delivers the network callback or broadcast.
         */
        void onNetStatusChanged(@NonNull AoqDeviceMonitorTypes.NetStatusInfo status);
    }

    /**
     * Application context taken in start(), used to register and unregister the broadcast
     * receiver, and cleared in stop().
     */
    private Context appContext;

    private ConnectivityManager connectivityManager;

    /**
     * Held so unregisterNetworkCallback can remove the same instance; set back to null afterwards.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    private BroadcastReceiver legacyReceiver;

    private Observer observer;

    /**
     * Gates dispatch and makes stop() a no-op when nothing is running; start() calls stop() first
     * if it is already set.
     */
    private boolean started = false;

    /**
     * Last reported pair, seeded by start() with the initial snapshot so a later callback
     * repeating that same state is not reported again.
     */
    private AoqDeviceMonitorTypes.AoqNetReachability lastReachability = AoqDeviceMonitorTypes.AoqNetReachability.AoqNetReachabilityUnknown;

    private AoqDeviceMonitorTypes.AoqNetType lastNetType = AoqDeviceMonitorTypes.AoqNetType.AoqNetTypeUnknown;

    /**
     * 由 {@link NetworkInfo#getSubtype()} 值映射蜂窝网络子类型。
     *
     * <p>常用子类型常量（参照 Android 源码 TelephonyManager）：</p>
     * <ul>
     *   <li>2G: GPRS(1), EDGE(2), CDMA(4), 1xRTT(7), IDEN(11)</li>
     *   <li>3G: UMTS(3), EVDO_0(5), EVDO_A(6), HSDPA(8), HSUPA(9), HSPA(10),
     *       EVDO_B(12), EHRPD(15), HSPAP(14)</li>
     *   <li>4G: LTE(13)</li>
     *   <li>5G: NR(20)</li>
     * </ul>
     *
     * @param subtype 移动网络子类型常量。
     * @return 网络类型。
     */
    @NonNull
    private AoqDeviceMonitorTypes.AoqNetType classifyMobileSubtype(int subtype) {
        // Worked example: subtype 13 gives 4G, 8 gives 3G and 20 gives 5G; any value not listed
        // falls through to Unknown.
        switch (subtype) {
            case 20: // TelephonyManager.NETWORK_TYPE_NR
                return AoqDeviceMonitorTypes.AoqNetType.AoqNetType5G;
            case 13: // TelephonyManager.NETWORK_TYPE_LTE
            case 18: // TelephonyManager.NETWORK_TYPE_IWLAN（归入 4G）
                return AoqDeviceMonitorTypes.AoqNetType.AoqNetType4G;
            case 3:  // UMTS
            case 5:  // EVDO_0
            case 6:  // EVDO_A
            case 8:  // HSDPA
            case 9:  // HSUPA
            case 10: // HSPA
            case 12: // EVDO_B
            case 14: // HSPAP
            case 15: // EHRPD
                return AoqDeviceMonitorTypes.AoqNetType.AoqNetType3G;
            case 1:  // GPRS
            case 2:  // EDGE
            case 4:  // CDMA
            case 7:  // 1xRTT
            case 11: // IDEN
                return AoqDeviceMonitorTypes.AoqNetType.AoqNetType2G;
            default:
                return AoqDeviceMonitorTypes.AoqNetType.AoqNetTypeUnknown;
        }
    }

    /**
     * 分发当前最新网络状态。
     * 仅在启动期间且有新状态时触发通知。
     */
    private void dispatchCurrentStatus() {
        // Drops callbacks that arrive before start() or after stop() has cleared started and
        // observer. The observer is read once, so a stop() on another thread cannot null it
        // between the check and the call.
        Observer o = observer;
        if (!started || o == null) return;

        // Re-reads the active network instead of using the callback's Network argument, so every
        // trigger (available, capabilities, lost, broadcast) yields the same kind of snapshot.
        AoqDeviceMonitorTypes.NetStatusInfo info = getCurrentStatus();
        // 只分发真正改变的状态，避免系统回调抖动引起重复通知
        if (info.reachability != lastReachability || info.netType != lastNetType) {
            // E.g. Connected/WiFi to Connected/WiFi after a capability change is dropped, while
            // Connected/WiFi to Connected/4G updates the stored pair and notifies.
            lastReachability = info.reachability;
            lastNetType = info.netType;
            o.onNetStatusChanged(info);
        }
    }

    /**
     * 注册 CONNECTIVITY_CHANGE 广播接收器。
     */
    private void registerLegacyReceiver() {
        if (appContext == null) return;
        // The receiver ignores the intent's contents and only triggers a fresh read of the active
        // network.
        legacyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dispatchCurrentStatus();
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        try {
            // A registration failure is swallowed and legacyReceiver stays set;
            // unregisterLegacyReceiver tolerates the resulting unregister failure.
            appContext.registerReceiver(legacyReceiver, filter);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 注册系统默认网络的 {@link ConnectivityManager.NetworkCallback}。
     */
    private void registerNetworkCallback() {
        if (connectivityManager == null) return;
        // All three overrides only re-read state; after onLost the report becomes Disconnected
        // once the active NetworkInfo is null or not connected.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                dispatchCurrentStatus();
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network,
                                              @NonNull NetworkCapabilities capabilities) {
                dispatchCurrentStatus();
            }

            @Override
            public void onLost(@NonNull Network network) {
                dispatchCurrentStatus();
            }
        };
        try {
            // Follows only the system default network. If registration throws, the initial
            // snapshot and the broadcast receiver are the only sources.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 从 {@link NetworkInfo} 解析连通状态与网络类型。
     *
     * <p>优先级：
     * <ol>
     *   <li>已连接时标记为 Connected；</li>
     *   <li>根据 {@link NetworkInfo#getType()} 判定 WiFi / 蜂窝网络子类型；</li>
     *   <li>其余类型一律判定为 Unknown。</li>
     * </ol></p>
     *
     * @param info 系统网络信息，可能为 null。
     * @return 网络状态信息。
     */
    @NonNull
    private AoqDeviceMonitorTypes.NetStatusInfo resolveNetStatus(@Nullable NetworkInfo info) {
        // No active network and a not-connected one both give Disconnected/Unknown. This differs
        // from the Unknown reachability that getCurrentStatus returns when it cannot query at all.
        if (info == null || !info.isConnected()) {
            return new AoqDeviceMonitorTypes.NetStatusInfo(
                    AoqDeviceMonitorTypes.AoqNetReachability.AoqNetReachabilityDisconnected,
                    AoqDeviceMonitorTypes.AoqNetType.AoqNetTypeUnknown);
        }

        int type = info.getType();
        AoqDeviceMonitorTypes.AoqNetType netType;
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                netType = AoqDeviceMonitorTypes.AoqNetType.AoqNetTypeWiFi;
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                netType = AoqDeviceMonitorTypes.AoqNetType.AoqNetTypeWiFi; // 以太网归入 WiFi 类
                break;
            // WiMAX is reported as 4G.
            case ConnectivityManager.TYPE_WIMAX:
                netType = AoqDeviceMonitorTypes.AoqNetType.AoqNetType4G;
                break;
            // Mobile and DUN defer to the subtype, e.g. TYPE_MOBILE with subtype 8 (HSDPA)
            // resolves to 3G.
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
                netType = classifyMobileSubtype(info.getSubtype());
                break;
            // Other connected types still report Connected, but with an Unknown type.
            default:
                netType = AoqDeviceMonitorTypes.AoqNetType.AoqNetTypeUnknown;
                break;
        }
        return new AoqDeviceMonitorTypes.NetStatusInfo(
                AoqDeviceMonitorTypes.AoqNetReachability.AoqNetReachabilityConnected,
                netType);
    }

    private void unregisterLegacyReceiver() {
        if (appContext != null && legacyReceiver != null) {
            try {
                appContext.unregisterReceiver(legacyReceiver);
            } catch (Throwable ignored) {
            }
            // Cleared even when unregistering threw, so a later stop does not retry.
            legacyReceiver = null;
        }
    }

    private void unregisterNetworkCallback() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Throwable ignored) {
            }
            networkCallback = null;
        }
    }

    /**
     * 获取当前网络状态快照。
     *
     * @return 当前网络状态信息，永不返回 null。
     */
    @NonNull
    public AoqDeviceMonitorTypes.NetStatusInfo getCurrentStatus() {
        // Before start() or after stop() there is no manager, so the result is Unknown/Unknown
        // rather than Disconnected.
        if (connectivityManager == null) {
            return new AoqDeviceMonitorTypes.NetStatusInfo(
                    AoqDeviceMonitorTypes.AoqNetReachability.AoqNetReachabilityUnknown,
                    AoqDeviceMonitorTypes.AoqNetType.AoqNetTypeUnknown);
        }
        try {
            NetworkInfo active = connectivityManager.getActiveNetworkInfo();
            return resolveNetStatus(active);
        } catch (Throwable e) {
            return new AoqDeviceMonitorTypes.NetStatusInfo(
                    AoqDeviceMonitorTypes.AoqNetReachability.AoqNetReachabilityUnknown,
                    AoqDeviceMonitorTypes.AoqNetType.AoqNetTypeUnknown);
        }
    }

    /**
     * 启动网络监听。
     *
     * <p>启动后会立即执行一次状态同步通知，避免冷启动时上层看不到初始状态。</p>
     *
     * @param context  上下文（内部提取 ApplicationContext 使用）。
     * @param observer 状态变化观察者（不可为 null）。
     */
    public void start(@NonNull Context context, @NonNull Observer observer) {
        // Restarting unregisters the old callbacks and drops the old observer before the new ones
        // are stored.
        if (started) {
            stop();
        }
        this.appContext = context.getApplicationContext();
        this.observer = observer;

        // If this is null, getCurrentStatus reports Unknown and registerNetworkCallback returns
        // early, but the broadcast receiver is still registered.
        connectivityManager = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Set before registration so callbacks delivered right after registering pass the guard in
        // dispatchCurrentStatus.
        started = true;

        // 冷启动时立即分发一次真实状态，确保上层不会停留在"空白"
        AoqDeviceMonitorTypes.NetStatusInfo initial = getCurrentStatus();
        lastReachability = initial.reachability;
        lastNetType = initial.netType;
        // Bypasses the change check, so the observer always receives this first snapshot, even an
        // Unknown one.
        observer.onNetStatusChanged(initial);

        // 注册运行时监听
        registerNetworkCallback();
        registerLegacyReceiver();
    }

    /**
     * 停止网络监听，释放注册的回调。
     */
    public void stop() {
        if (!started) return;
        // Cleared before unregistering so callbacks that race with removal are dropped by the
        // dispatch guard.
        started = false;

        unregisterNetworkCallback();
        unregisterLegacyReceiver();

        // With these cleared, getCurrentStatus reports Unknown/Unknown until the next start().
        observer = null;
        appContext = null;
        connectivityManager = null;
    }
}
