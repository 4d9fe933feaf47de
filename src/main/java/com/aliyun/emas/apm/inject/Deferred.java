/*
 * Declares a callback contract: whenAvailable takes a DeferredHandler, whose handle method is
 * given a Provider of T.
 */
package com.aliyun.emas.apm.inject;

import com.aliyun.emas.apm.annotations.DeferredApi;

import androidx.annotation.NonNull;

public interface Deferred<T> {

    void whenAvailable(@NonNull DeferredHandler<T> handler);

    interface DeferredHandler<T> {
        @DeferredApi
        void handle(Provider<T> provider);
    }
}
