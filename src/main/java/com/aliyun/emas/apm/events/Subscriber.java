package com.aliyun.emas.apm.events;

import androidx.annotation.NonNull;

/**
 * Lets a product hear the events of one payload type.
 */
public interface Subscriber {
    <T> void subscribe(@NonNull Class<T> type, @NonNull EventHandler<? super T> handler);
}
