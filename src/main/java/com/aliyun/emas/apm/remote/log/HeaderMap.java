package com.aliyun.emas.apm.remote.log;

import java.util.HashMap;

/**
 * Response headers by name.
 */
public class HeaderMap extends HashMap<String, String> {
}
