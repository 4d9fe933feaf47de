package com.aliyun.emas.apm.remote.log;

import android.content.Context;

import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.Reporter;

/**
 * Sets up a config store: where it caches (context, scoped by key and extra key), how it logs and
 * how it fetches.
 */
public interface ConfigBuilder {
    ConfigBuilder setContext(Context context);

    ConfigBuilder setKey(String key);

    ConfigBuilder setExtraKey(String key);

    ConfigBuilder setLogger(Logger logger);

    ConfigBuilder setReporter(Reporter reporter);
}
