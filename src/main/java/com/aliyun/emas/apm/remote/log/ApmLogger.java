package com.aliyun.emas.apm.remote.log;

import android.content.Context;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.events.Subscriber;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.performance.PerformanceCore;
import com.aliyun.emas.apm.remote.log.internal.jni.TLogNative;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.util.UUIDUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;

/**
 * Remote log's own singleton: it opens the log engine, holds what the uploads use, and logs the
 * module's own messages to the SDK's logger. The init state is 0 before init, 1 while the engine
 * opens and 2 once it is open.
 */
public class ApmLogger {
    private static final ApmLogger INSTANCE = new ApmLogger();
    /**
     * Log files are kept this many days.
     */
    private static final int MAX_FILE_DAYS = 7;

    private volatile int initState;
    private volatile ApmRemoteLogLevel level = ApmRemoteLogLevel.INFO;
    private volatile Logger logger;
    private Context context;
    private ApmOptions options;
    private Reporter reporter;
    private ModuleContext moduleContext;
    private String securityKey;

    private ApmLogger() {
    }

    public static ApmLogger getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the "tlog" rule's transform and opens the engine on the executor; once it is open,
     * the logs kept so far are written and the pull of upload tasks starts. The files' size limit
     * comes from RemoteLogOptions, in MB.
     */
    public void init(Subscriber subscriber, SettingProvider settingProvider, ApmOptions options, Reporter reporter,
            Logger logger, ExecutorService executor) {
        this.logger = logger;
        this.options = options;
        this.reporter = reporter;
        this.context = options.getApplication();
        initState = 1;
        settingProvider.setTransform("tlog", new PullEventRule());
        RemoteLogOptions remoteLogOptions = (RemoteLogOptions) PerformanceCore.findProductOptions(
                options.getProductOptions(), RemoteLogOptions.class);
        if (remoteLogOptions == null) {
            remoteLogOptions = new RemoteLogOptions.Builder().build();
        }
        int maxFileSize = remoteLogOptions.getRemoteLogFileMaxSize() * 1024 * 1024;
        executor.execute(() -> {
            securityKey = UUIDUtils.INSTANCE.getUUID();
            KeyManager.getInstance().setPublicKey(options.getAppRsaSecret());
            moduleContext = new ModuleContext(new OkHttpClient(), new ReportConfig(), context);
            String logDir = new File(context.getFilesDir(), "emas-apm-tlog").getAbsolutePath();
            TLogNative.appenderOpen(level.getLevel(), logDir, "tlog", MAX_FILE_DAYS, maxFileSize);
            if (!TLogNative.isSoOpen()) {
                return;
            }
            // the kept logs go first, then those that came meanwhile, so they stay in order
            TLogNative.flushInitCache();
            initState = 2;
            TLogNative.flushInitCache();
            RemoteLogManager.getInstance().start(reporter, settingProvider);
        });
    }

    public void log(LogLevel messageLevel, String message) {
        log(messageLevel, message, null);
    }

    public void log(LogLevel messageLevel, String message, Throwable throwable) {
        Logger target = logger;
        if (target == null) {
            return;
        }
        switch (messageLevel) {
            case V:
                target.v(message, throwable);
                break;
            case D:
                target.d(message, throwable);
                break;
            case I:
                target.i(message, throwable);
                break;
            case W:
                target.w(message, throwable);
                break;
            default:
                target.e(message, throwable);
                break;
        }
    }

    public void sendPositiveReport(String comment) {
        ReportScheduler.getInstance().sendPositiveReport(comment);
    }

    /**
     * Takes an ApmRemoteLogLevel name; the engine applies it at once, or when it opens.
     */
    public void setLogLevel(String levelName) {
        level = ApmRemoteLogLevel.valueOf(levelName);
        TLogNative.setLogLevel(level.getLevel());
    }

    public Context getContext() {
        return context;
    }

    public int getInitState() {
        return initState;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public ApmOptions getOptions() {
        return options;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public Logger getLogger() {
        return logger;
    }

    public ModuleContext getModuleContext() {
        return moduleContext;
    }
}
