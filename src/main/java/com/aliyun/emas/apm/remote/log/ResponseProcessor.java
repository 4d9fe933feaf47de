package com.aliyun.emas.apm.remote.log;

import java.io.IOException;

/**
 * Turns a service response into its result.
 */
public interface ResponseProcessor {
    ResponseResult parse(ServiceResponse response) throws IOException;
}
