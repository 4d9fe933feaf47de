package com.aliyun.emas.apm.crash.lag;

import android.os.Looper;

import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagHandler;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import tasks.ApiResult;

/**
 * 卡顿监控器，负责拉取设置并在启用时挂载主线程消息监听。
 */
public final class LagMonitor {
    public LagPrinter printer;
    public CrashAnalysisLagHandler handler;

    /**
     * 启动监控流程，根据设置的开关决定是否注入采样器。
     */
    public final void start(SettingProvider settingProvider) {
        Intrinsics.checkNotNullParameter(settingProvider, "settingProvider");
        // The transform is registered before the rule is requested, so the "lag" rule can arrive
        // as a LagEventRule. Any other type is treated as disabled.
        settingProvider.setTransform("lag", new LagRuleTransform()); // 注册设置转化器
        ApiResult<EventRule> eventRuleAsync = settingProvider.getEventRuleAsync("lag");
        final class RuleHandler extends Lambda implements Function1 {
            public final void onEventRule(EventRule rawSetting) {
                // Anything that is not a LagEventRule, including null, falls through to the
                // disabled log.
                if (rawSetting instanceof LagEventRule) {
                    LagEventRule lagRule = (LagEventRule) rawSetting;
                    if (lagRule.isLagEnabled()) { // 判断是否启用采样
                        Logger.getLogger().d("enable lag monitor");
                        // Every enabled delivery builds a new printer, which replaces the previous
                        // one in the printer field and as the main-looper logger.
                        setPrinter(LagMonitor.this, new LagPrinter(new StackSampler()));
                        LagPrinter printer = getPrinter(LagMonitor.this);
                        Intrinsics.checkNotNull(printer);
                        printer.setLagRule(lagRule);
                        LagPrinter currentPrinter = getPrinter(LagMonitor.this);
                        Intrinsics.checkNotNull(currentPrinter);
                        // Passes on the handler stored so far. Later setHandler calls reach the
                        // printer through the printer field.
                        currentPrinter.setLagHandler(getHandler(LagMonitor.this));
                        // The main looper keeps a single message-logging printer, so this replaces
                        // any printer set before. It is what lets the printer see each dispatched
                        // message.
                        Looper.getMainLooper().setMessageLogging(getPrinter(LagMonitor.this));
                        return;
                    }
                }
                Logger.getLogger().d("lag monitor is disable");
            }

            @Override
            public Object invoke(Object data) {
                onEventRule((EventRule) data);
                return Unit.INSTANCE;
            }

            RuleHandler() {
                super(1);
            }
        }
        Function1 function = new RuleHandler();
        // The rule is delivered asynchronously, so start returns before monitoring is enabled or
        // disabled.
        eventRuleAsync.addOnSuccessListener(value -> invokeFunction(function, value));
    }

    /**
     * 将规则回调转交给 lambda。
     */
    public static final void invokeFunction(Function1 function, Object value) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(value);
    }

    /**
     * A null printer means no enabled rule has arrived yet. The stored handler is applied once the
     * rule handler creates a printer.
     */
    public final synchronized void setHandler(CrashAnalysisLagHandler handler) {
        this.handler = handler;
        LagPrinter currentPrinter = printer;
        if (currentPrinter != null) {
            currentPrinter.setLagHandler(handler);
        }
    }

    public static final CrashAnalysisLagHandler getHandler(LagMonitor lagMonitor) {
        return lagMonitor.handler;
    }

    public static final LagPrinter getPrinter(LagMonitor lagMonitor) {
        return lagMonitor.printer;
    }

    public static final void setPrinter(LagMonitor lagMonitor, LagPrinter printer) {
        lagMonitor.printer = printer;
    }
}
