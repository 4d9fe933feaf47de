package com.aliyun.emas.apm;

/**
 * A product that the options can ask for. Subclasses keep a no-argument constructor: the SDK
 * makes one to read the product id.
 */
public abstract class BaseComponent {
    public abstract String getProductId();
}
