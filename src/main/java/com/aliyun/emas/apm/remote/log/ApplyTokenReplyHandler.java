/*
 * Turns a token reply task's body into an ApplyTokenReply and passes any tokens to ReportUploader.
 */
package com.aliyun.emas.apm.remote.log;

/**
 * 处理任务申请信息的类
 */
public class ApplyTokenReplyHandler implements TaskHandler {
    @Override
    public TaskHandler handle(ApplyTokenTask applyTokenTask) {
        try {
            ApmLogger.getInstance().log(LogLevel.D, "start to handle apply token reply task");
            // parse the body into request reply
            ApplyTokenReply applyTokenReply = new ApplyTokenReply();
            applyTokenReply.parse(applyTokenTask.body);
            String uploadId = applyTokenReply.uploadId;
            TokenInfo[] tokenInfos = applyTokenReply.tokenInfos;
            // With no tokens, nothing is uploaded and the task ends silently apart from the debug
            // log.
            if (null != tokenInfos && tokenInfos.length > 0) {
                ReportUploader.applyTokens(applyTokenTask, uploadId, applyTokenReply.tokenType, tokenInfos);
            }
        } catch (Exception e) {
            // Any failure in parsing or uploading is logged at warning level and never rethrown.
            ApmLogger.getInstance().log(LogLevel.W, "handle apply token reply task failed", e);
        }
        // Returns itself whether the task succeeded or failed.
        return this;
    }
}
