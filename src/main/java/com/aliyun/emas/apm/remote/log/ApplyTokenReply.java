/*
 * Holds the server's reply to a token request: an upload id, a token type and the parsed token
 * entries.
 */
package com.aliyun.emas.apm.remote.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ApplyTokenReply {

    private String parserName = "TLOG.Protocol.ApplyTokenReplyParser";

    public String uploadId;
    public String tokenType;
    public TokenInfo[] tokenInfos;

    /**
     * The argument must be a fastjson JSONObject, or the cast throws. An absent key leaves its
     * field as it was.
     */
    public void parse(JSON jsonObject) {

        if (((JSONObject) jsonObject).containsKey("uploadId")) {
            uploadId = ((JSONObject) jsonObject).getString("uploadId");
        }
        if (((JSONObject) jsonObject).containsKey("tokenType")) {
            tokenType = ((JSONObject) jsonObject).getString("tokenType");
        }

        if (((JSONObject) jsonObject).containsKey("tokenInfos")) {
            JSONArray array = ((JSONObject) jsonObject).getJSONArray("tokenInfos");
            // A null or empty "tokenInfos" array leaves tokenInfos unset, which the handler treats
            // as nothing to upload.
            if (null != array && array.size() > 0) {
                tokenInfos = TokenInfoParser.parse(array);
            }
        }
    }
}
