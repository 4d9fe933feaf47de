/*
 * Options for the remote-log product that carry a single setting, the maximum log file size, and
 * are created through Builder.
 */
package com.aliyun.emas.apm.remote.log;

import com.aliyun.emas.apm.ApmProductOptions;

/**
 * RemoteLog 选项
 */
public class RemoteLogOptions extends ApmProductOptions {
    private int maxFileSize;

    private RemoteLogOptions(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public int getRemoteLogFileMaxSize() {
        return maxFileSize;
    }

    public static final class Builder {
        /**
         * Defaults to 20 when the setter is never called. No unit is defined here.
         */
        private int maxFileSize = 20;

        public Builder() {
        }

        @androidx.annotation.NonNull
        public RemoteLogOptions build() {
            return new RemoteLogOptions(maxFileSize);
        }

        /**
         * 设置日志文件最大容量，默认值为 20
         *
         * @param maxSize 最大的日志文件大小
         * @return Builder
         */
        @androidx.annotation.NonNull
        public Builder setRemoteLogFileMaxSize(int maxSize) {
            // Stores any int as given, including zero or negative values.
            this.maxFileSize = maxSize;
            return this;
        }
    }
}
