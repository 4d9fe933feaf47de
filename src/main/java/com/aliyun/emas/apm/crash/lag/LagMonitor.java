package com.aliyun.emas.apm.crash.lag;

import android.os.Looper;

import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagHandler;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;

import kotlinbase.Unit;

import kotlinfunctions.Function1;

import kotlininternal.Intrinsics;
import kotlininternal.Lambda;

import tasks.k_2;

/**
 * 卡顿监控器，负责拉取设置并在启用时挂载主线程消息监听。
 */
public final class LagMonitor {
    public LooperLagPrinter sampler;
    public CrashAnalysisLagHandler handler;

    /**
     * 启动监控流程，根据设置的开关决定是否注入采样器。
     */
    public final void start(SettingProvider settingProvider) {
        Intrinsics.p(settingProvider, "settingProvider");
        // The transform is registered before the rule is requested, so the "lag" rule can arrive
        // as a LagEventRule. Any other type is treated as disabled.
        settingProvider.setTransform("lag", new LagRuleTransform()); // 注册设置转化器
        k_2 eventRuleAsync = settingProvider.getEventRuleAsync("lag");
        final class RuleHandler extends Lambda implements Function1 {
            public final void onEventRule(EventRule rawSetting) {
                // Anything that is not a LagEventRule, including null, falls through to the
                // disabled log.
                if (rawSetting instanceof LagEventRule) {
                    LagEventRule lagRule = (LagEventRule) rawSetting;
                    if (lagRule.isLagEnabled()) { // 判断是否启用采样
                        Logger.getLogger().d("enable lag monitor");
                        // Every enabled delivery builds a new printer, which replaces the previous
                        // one in the sampler field and as the main-looper logger.
                        setSampler(LagMonitor.this, new LooperLagPrinter(new StackSampler()));
                        LooperLagPrinter sampler = getSampler(LagMonitor.this);
                        Intrinsics.m(sampler);
                        sampler.setLagRule(lagRule);
                        LooperLagPrinter sampler2 = getSampler(LagMonitor.this);
                        Intrinsics.m(sampler2);
                        // Passes on the handler stored so far. Later setHandler calls reach the
                        // printer through the sampler field.
                        sampler2.setLagHandler(getHandler(LagMonitor.this));
                        // The main looper keeps a single message-logging printer, so this replaces
                        // any printer set before. It is what lets the sampler see each dispatched
                        // message.
                        Looper.getMainLooper().setMessageLogging(getSampler(LagMonitor.this));
                        return;
                    }
                }
                Logger.getLogger().d("lag monitor is disable");
            }

            @Override
            public Object invoke(Object data) {
                onEventRule((EventRule) data);
                return Unit.a;
            }

            RuleHandler() {
                super(1);
            }
        }
        Function1 function = new RuleHandler();
        // The rule is delivered asynchronously, so start returns before monitoring is enabled or
        // disabled.
        eventRuleAsync.l(value -> invokeFunction(function, value));
    }

    /**
     * 将规则回调转交给 lambda。
     */
    public static final void invokeFunction(Function1 function, Object value) {
        Intrinsics.p(function, "$tmp0");
        function.invoke(value);
    }

    /**
     * A null sampler means no enabled rule has arrived yet. The stored handler is applied once the
     * rule handler creates a printer.
     */
    public final synchronized void setHandler(CrashAnalysisLagHandler handler) {
        this.handler = handler;
        LooperLagPrinter currentSampler = sampler;
        if (currentSampler != null) {
            currentSampler.setLagHandler(handler);
        }
    }

    public static final CrashAnalysisLagHandler getHandler(LagMonitor lagMonitor) {
        return lagMonitor.handler;
    }

    public static final LooperLagPrinter getSampler(LagMonitor lagMonitor) {
        return lagMonitor.sampler;
    }

    public static final void setSampler(LagMonitor lagMonitor, LooperLagPrinter lagPrinter) {
        lagMonitor.sampler = lagPrinter;
    }
}
