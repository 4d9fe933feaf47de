package com.aliyun.emas.apm;

/**
 * Options of one product, handed in through ApmOptions.Builder.addProductOptions.
 */
public abstract class ApmProductOptions {
}
