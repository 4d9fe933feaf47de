package com.aliyun.emas.apm.remote.log;

import com.alibaba.fastjson.JSON;

/**
 * An upload of log files: a pulled task (its id and time range) or a positive report (its
 * comment; no range means the recent days), the files it sends and the gateway's token reply.
 */
public class ApplyTokenTask {
    public String taskId;
    public Long startTime;
    public Long endTime;
    public String comment;
    public String[] files;
    public JSON body;
}
