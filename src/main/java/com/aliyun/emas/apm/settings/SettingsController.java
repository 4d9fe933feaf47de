/*
 * Holds the SDK's per-event sampling rules. Initialization runs on the executor: it registers the
 * transform for the "setting" rule, loads any cached JSON into memory, then, in the main process
 * only, requests fresh settings from the server, applies them and saves the response to the cache.
 * The latest settings live in an atomic reference, and a completion source signals when settings
 * have first been applied so that async rule lookups can wait for them. If remote loading fails
 * and nothing is loaded yet, built-in crash and startup defaults apply. The enabled "setting" rule
 * drives a periodic report trigger that repeats the fetch.
 */
package com.aliyun.emas.apm.settings;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.DefaultEventRuleTransform;
import com.aliyun.emas.apm.SamplingEventRule;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.report.ReportData;
import com.aliyun.emas.apm.report.ReportTrigger;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.report.TriggerType;
import com.aliyun.emas.apm.util.ProcessUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.ApiResult;
import tasks.TaskCompletionSource;

/**
 *
 *
 *  在sdk应用初始化阶段，Settings 配置中心，先采集本地缓存，进行解析，然后启动一个异步任务对配置进行拉取，完成内存、本地缓存的更新覆盖工作
 *
 */
public class SettingsController implements SettingProvider {

    // 最新的SDK 配置
    private final AtomicReference<Settings> settings = new AtomicReference<>();

    // 配置请求相关的异步任务
    private final AtomicReference<TaskCompletionSource<Settings>> settingsTask = new AtomicReference<>(new TaskCompletionSource());

    private final Application application;


    //API配置存储缓存
    private SettingsCache settingsCache;

    private final Logger logger;

    private final Reporter reporter;

    // 默认配置文件(crash 必传，startup 采样)
    private final Settings defaultSettings;


    /**
     * Must be set through setExecutor before init, because initialization, every refresh and the
     * async rule callbacks all run on it.
     */
    private Executor executor;

    private final ApmOptions options;


    public SettingsController(@NonNull Context context, @NonNull ApmOptions apmOptions, @NonNull Logger logger, @NonNull Reporter reporter) {

        if(context instanceof Application) {
            this.application = (Application)context;
        }else {
            this.application = (Application)context.getApplicationContext();
        }

        this.options = apmOptions;
        this.logger = logger;
        this.reporter = reporter;

        // 设置默认的配置
        defaultSettings = new Settings();
        // Crash has no sample rate set, so its getSampleRate falls back to 0.0; startup is given
        // 1.0.
        EventRule crashEventRule = new EventRule();
        crashEventRule.setEventId("crash");
        crashEventRule.setEnable(true);//默认打开 crash
        defaultSettings.putEventRule("crash", crashEventRule);

        EventRule startupEventRule = new EventRule();
        startupEventRule.setEnable(true);//默认打开 startup
        startupEventRule.setEventId("startup");
        startupEventRule.setSampleRate(1.0);
        defaultSettings.putEventRule("startup", startupEventRule);
    }

    /**
     *
     * @return A task representing when the settings are loaded and activated
     */
    @NonNull
    public ApiResult<Settings> getSettingsTask() {
        return settingsTask.get().getTask();
    }

    public void setExecutor(@NonNull Executor executor) {
        this.executor = executor;
    }


    public void init() {

        executor.execute(() -> {
            initialize();
        });
    }

    /**
     * Registers the transform first so it is in place before any cached or remote settings are
     * parsed; cached settings are applied before the remote request is even queued.
     */
    private void initialize() {
        setTransform("setting", new DefaultEventRuleTransform());

        settingsCache = new SettingsCache(application.getApplicationContext(), logger);

        loadCachedSettings();

        scheduleRefresh();
    }


    private void scheduleRefresh() {

        // Refresh is skipped outside the main process, so other processes see only cached
        // settings.
        if (!ProcessUtils.isMainProcess(application)) {
            return;
        }

        executor.execute(() -> {
            fetchRemoteSettings();
        });
    }


    private void fetchRemoteSettings() {
        try {
            JSONObject settingsJson = requestSettingsFromServer();

            Settings s = SettingsParser.parse(settingsJson);

            // A null parse result leaves the current settings in place unless none were ever
            // applied, in which case the defaults take over.
            if(s != null) {
                //  remote settings 生效
                applySettings(s);
                logger.d( "remote settings: " + settingsJson);
            } else {
                //  remote settings 无效，降级到 default settings
                loadDefaultSettings();
            }

            // 缓存拉取的内容
            if(settingsCache != null && settingsJson != null) {
                // The raw server JSON is cached even when it parsed to null, and only after any
                // apply.
                settingsCache.save(settingsJson);
            }

            // The trigger is kept only for an enabled SamplingEventRule, using its interval; a
            // missing, plain or disabled rule removes it, which stops periodic refreshes.
            EventRule rule = getEventRuleSync("setting");

            if(rule instanceof SamplingEventRule) {
                if(rule.isEnable()) {
                    reporter.addReportTrigger(settingsTrigger, ((SamplingEventRule) rule).getInterval());
                }else {
                    // disable
                    reporter.removeReportTrigger(settingsTrigger);
                }
            }else {
                reporter.removeReportTrigger(settingsTrigger);
            }

        } catch (JSONException | IOException e) {
            // JSON errors from the request or from parsing, and I/O errors, land here; defaults
            // apply only if nothing is loaded yet, so cached settings survive a failed fetch.
            logger.w( "fetch settings error.", e);

            // 捕获到配置拉取异常时，降级到 default settings
            loadDefaultSettings();
        }

    }

    private void loadCachedSettings() {

        //检查是否存在本地缓存的配置文件
        JSONObject cachedSettings = settingsCache.load();

        // A missing cache or a parse error applies nothing, leaving the remote fetch or the
        // defaults to fill the reference.
        if (cachedSettings != null) {
            //存在缓存，将缓存的配置文件内容，解析录入内存中
            Settings s = null;
            try {
                s = SettingsParser.parse(cachedSettings);
                logger.d( "local settings: " + cachedSettings);
            } catch (JSONException e) {
                logger.e( "cache setting data parse error. errorMsg=" + e.getMessage(), e);
            }

            if (s != null) {
                applySettings(s);
            }
        }
    }

    private void loadDefaultSettings() {

        Settings s = settings.get();
        // Defaults never overwrite settings already loaded from the cache or the server.
        if(s == null) {
            applySettings(defaultSettings);
        }

    }

    //生效最新配置文件
    private void applySettings(Settings s) {
        // The reference always takes the newest settings, while the task serves only as the signal
        // that some settings exist.
        settings.set(s);
        settingsTask.get().trySetResult(s);
    }




    /**
     * Sends a fixed request with an empty payload through the reporter synchronously. It returns
     * the "data" object only when the transport succeeded with a non-empty body and that body's
     * "success" is true; otherwise it returns null.
     */
    private JSONObject requestSettingsFromServer() throws JSONException {

        // 实际构建一个空的 reportData

        ReportData reportData = new ReportData("device/setting/sample",//event
                System.currentTimeMillis(),
                null,//recentStartupSessionStart
                new JSONObject(),//reportPayload,
                new Sdk("1.9.0", "apm"),//sdk
                null,//appInfo
                1.0f,//sample
                null,//launchSession
                null,//reportFile
                null,//deviceInfo
                "device/setting/sample",//requestPath
                true,
                null//userInfo
        ) ;

        // report handler
        ReportData responseReport = reporter.reportSync(reportData);

        JSONObject result = null;

        if (responseReport.getSuccess() && !TextUtils.isEmpty(responseReport.getResponse())) {
            JSONObject json = new JSONObject(responseReport.getResponse());

            // A body without a boolean "success", or one with success but no "data" object, throws
            // JSONException to the caller.
            if (json.getBoolean("success")) {
                result = json.getJSONObject("data");
            }
        } else {
            logger.d("fetch network setting failed.");
        }
        return result;
    }

    @Override
    public void setTransform(@NonNull String eventId, @NonNull EventRuleTransform transform) {
        SettingsParser.registerTransform(eventId, transform);
    }



    /**
     * Unlike getEventRuleSync, this falls back to the built-in crash and startup rules before any
     * settings are applied.
     */
    @NonNull
    public Map<String, EventRule> getEventRules() {
        Settings s = settings.get();
        if(s == null) {
            return defaultSettings.getEventRules();
        }
        return s.getEventRules();
    }

    //以异步回调的方式，获取event 采样率
    @NonNull
    @Override
    public ApiResult<EventRule> getEventRuleAsync(@NonNull String eventId) {
        TaskCompletionSource<EventRule> task = new TaskCompletionSource<>();
        ApiResult<Settings> settingsTask = getSettingsTask();
        // The returned task completes only once some settings are applied. The callback then reads
        // the current reference rather than the settings passed in, so a newer refresh wins.
        settingsTask.addOnSuccessListener(executor, (Settings fetchedSettings)->{
            completeWithRule(task, eventId, fetchedSettings);
        });
        return task.getTask();
    }

    /**
     * Completes the provided task with the provided rule.
     */
    private void completeWithRule(
            TaskCompletionSource<EventRule> task, String eventId, Settings fetchedSettings) {
        task.trySetResult(getEventRuleSync(eventId));
    }




    //以同步的方式获取event 采样率信息
    @Nullable
    @Override
    public EventRule getEventRuleSync(@NonNull String eventId) {

        EventRule rule = null;

        Settings s = settings.get();

        // Returns null both before any settings are applied and when the event has no rule; the
        // defaults are not consulted.
        if(s != null) {
            rule = s.getEventRule(eventId);
        }

        return rule;
    }


    /**
     * 定时任务
     */
    private ReportTrigger settingsTrigger = new ReportTrigger() {

        @Override
        public String name() {
            return "setting";
        }

        @Override
        public void onReportTrigger(TriggerType type) {
            // Only periodic triggers start a new fetch, and each one re-checks the main process
            // through scheduleRefresh.
            if (type == TriggerType.PERIODIC) {
                scheduleRefresh();
            }
        }
    };
}
