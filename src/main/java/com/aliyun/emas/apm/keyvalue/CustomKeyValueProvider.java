package com.aliyun.emas.apm.keyvalue;

import java.util.List;

import androidx.annotation.NonNull;

/**
 * 自定义key-value模块，对外查询的能力
 */
public interface CustomKeyValueProvider {

    /**
     * 获取所有存储的key-value
     * @return key-value集合
     */
    @NonNull
    List<CustomKeyValue> getCachedCustomKeyValues();
}
