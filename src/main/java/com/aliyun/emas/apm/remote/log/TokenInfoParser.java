/*
 * Converts a JSON array of {fileName, url, token} objects into TokenInfo objects, keeping their
 * order.
 */
package com.aliyun.emas.apm.remote.log;

import com.alibaba.fastjson.JSONArray;

public class TokenInfoParser {
    private TokenInfoParser() {
    }

    public static TokenInfo[] parse(JSONArray array) {
        return array.toJavaList(TokenInfo.class).toArray(new TokenInfo[0]);
    }
}
