/*
 * Holds a fixed set of values taken from a Builder. build copies every field and takes copies of
 * the two lists, wrapped as unmodifiable, so later Builder calls leave built options unchanged.
 * Nothing is checked at build time, so a missing application or key shows up only where it is
 * read. isOnline always returns true.
 */
package com.aliyun.emas.apm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the SDK starts with: the app's key and secrets, the application, and the product
 * components to build. Made by its Builder.
 */
public class ApmOptions {
    private final String appKey;
    private final String appSecret;
    private final String appRsaSecret;
    private final Application application;
    private final String channel;
    private final String userId;
    private final String userNick;
    private final List<Class<? extends BaseComponent>> components;
    private final List<ApmProductOptions> productOptions;

    private ApmOptions(Builder builder) {
        appKey = builder.appKey;
        appSecret = builder.appSecret;
        appRsaSecret = builder.appRsaSecret;
        application = builder.application;
        channel = builder.channel;
        userId = builder.userId;
        userNick = builder.userNick;
        // Copied so that a Builder reused after build cannot change these options. The wrapper
        // also makes the getters' lists read-only for callers.
        components = Collections.unmodifiableList(new ArrayList<>(builder.components));
        productOptions = Collections.unmodifiableList(new ArrayList<>(builder.productOptions));
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    @Nullable
    public String getAppRsaSecret() {
        return appRsaSecret;
    }

    /**
     * Apm.start registers lifecycle callbacks on this, so a null application fails there rather
     * than at build.
     */
    public Application getApplication() {
        return application;
    }

    @Nullable
    public String getChannel() {
        return channel;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getUserNick() {
        return userNick;
    }

    @NonNull
    public List<Class<? extends BaseComponent>> getComponents() {
        return components;
    }

    @NonNull
    public List<ApmProductOptions> getProductOptions() {
        return productOptions;
    }

    /**
     * Uploads go to the online gateway; nothing selects the pre-release one.
     */
    public boolean isOnline() {
        return true;
    }

    /**
     * Each setter returns the builder for chaining, and calling one twice keeps the last value.
     * addComponent and addProductOptions append instead, keeping order and duplicates.
     */
    public static final class Builder {
        private String appKey;
        private String appSecret;
        private String appRsaSecret;
        private Application application;
        private String channel;
        private String userId;
        private String userNick;
        private final List<Class<? extends BaseComponent>> components = new ArrayList<>();
        private final List<ApmProductOptions> productOptions = new ArrayList<>();

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        /**
         * Optional, as its getter may return null, unlike the app key and secret, which carry no
         * such mark.
         */
        public Builder setAppRsaSecret(String appRsaSecret) {
            this.appRsaSecret = appRsaSecret;
            return this;
        }

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setUserNick(String userNick) {
            this.userNick = userNick;
            return this;
        }

        /**
         * The product components to build; a product's registrar builds nothing unless its
         * component is here.
         */
        public Builder addComponent(Class<? extends BaseComponent> component) {
            components.add(component);
            return this;
        }

        public Builder addProductOptions(ApmProductOptions options) {
            productOptions.add(options);
            return this;
        }

        /**
         * Can be called more than once. Each call gives an independent snapshot of the builder's
         * current state.
         */
        public ApmOptions build() {
            return new ApmOptions(this);
        }
    }
}
