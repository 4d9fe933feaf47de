/*
 * Binds one LagMonitor to the SettingProvider it was built with and lets callers register a lag
 * handler. Construction creates the monitor and calls startMonitoring at once, which asks the
 * provider for the lag rule. setLagHandler only forwards to the monitor, which keeps the handler
 * until a printer exists. The static factory checks the provider for null before constructing.
 */
package com.aliyun.emas.apm.crash.lag;

import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagHandler;
import com.aliyun.emas.apm.settings.SettingProvider;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Lag 监控组件的具体实现，负责启动监控器并向外暴露回调设置能力。
 */
public final class LagComponentImpl implements CrashAnalysisLagComponent {
    public final LagMonitor monitor;
    public final SettingProvider settingProvider;
    public static final LagComponentFactory factory = new LagComponentFactory(null);

    public LagComponentImpl(SettingProvider settingProvider) {
        this.settingProvider = settingProvider;
        // The monitor must be assigned before startMonitoring runs, because startMonitoring
        // dereferences it.
        this.monitor = new LagMonitor();
        startMonitoring();
    }

    /**
     * 按设置启动卡顿监控。
     */
    public final void startMonitoring() {
        monitor.start(settingProvider);
    }

    /**
     * 对外暴露的设置回调方法，用于订阅卡顿事件。
     */
    @Override
    public void setLagHandler(CrashAnalysisLagHandler handler) {
        // Can be called before any rule has arrived: the monitor stores the handler and applies it
        // once an enabled rule creates a printer.
        monitor.setHandler(handler);
    }

    public LagComponentImpl(SettingProvider settingProvider, DefaultConstructorMarker defaultConstructorMarker) {
        this(settingProvider);
    }

    /**
     * Lag 组件工厂（伴生对象）。
     */
    public static final class LagComponentFactory {
        public LagComponentFactory() {
        }

        /**
         * 以工厂方式创建组件实例。
         */
        public final LagComponentImpl create(SettingProvider settingProvider) {
            Intrinsics.checkNotNullParameter(settingProvider, "settingProvider");
            return new LagComponentImpl(settingProvider, null);
        }

        public LagComponentFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
