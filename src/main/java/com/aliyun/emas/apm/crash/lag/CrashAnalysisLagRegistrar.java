/*
 * Registers lag monitoring with the component framework. getComponents returns two entries: a
 * CrashAnalysisLagComponent named ApmCrashAnalysisLag, which declares SettingProvider as a
 * required dependency and is built through createComponent, and a library version entry under the
 * same name. When the framework builds the component, createComponent takes the SettingProvider
 * from the container and passes it to the LagComponentImpl factory. That instance starts
 * monitoring in its own constructor.
 */
package com.aliyun.emas.apm.crash.lag;

import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.ComponentContainer;
import com.aliyun.emas.apm.components.ComponentRegistrar;
import com.aliyun.emas.apm.components.Dependency;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent;
import com.aliyun.emas.apm.platforminfo.LibraryVersionComponent;
import com.aliyun.emas.apm.settings.SettingProvider;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * 注册 Lag 监控组件的 Registrar，负责向 Component 系统登记能力。
 */
public final class CrashAnalysisLagRegistrar implements ComponentRegistrar {
    public static final RegistrarCompanion companion = new RegistrarCompanion(null);

    /**
     * 创建 Lag 监控组件实例。
     */
    public static final CrashAnalysisLagComponent createComponent(ComponentContainer container) {
        LagComponentImpl.LagComponentFactory factory = LagComponentImpl.factory;
        SettingProvider settingProvider = container.get(SettingProvider.class);
        // Throws right here if the container hands back null, before the factory's own null check
        // is reached.
        Intrinsics.checkNotNullExpressionValue(settingProvider, "container.get(SettingProvider::class.java)"); // 依赖注入 SettingProvider
        // The returned component begins fetching the lag rule as soon as it is constructed, so no
        // separate start call is needed.
        return factory.create(settingProvider);
    }

    /**
     * 返回组件注册信息。
     */
    @Override
    @NotNull
    public List<Component<? extends Object>> getComponents() {
        // The component name and the version entry's name are the same string.
        return CollectionsKt.listOf(new Component[]{ // 向框架登记 Lag Component
                Component.builder(CrashAnalysisLagComponent.class)
                        .name("ApmCrashAnalysisLag")
                        .add(Dependency.required(SettingProvider.class))
                        .factory(CrashAnalysisLagRegistrar::createComponent)
                        .build(),
                LibraryVersionComponent.create("ApmCrashAnalysisLag", "1.1.0") // 注册版本号
        });
    }

    /**
     * Kotlin 伴生对象，无成员。
     */
    public static final class RegistrarCompanion {
        public RegistrarCompanion() {
        }

        public RegistrarCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
