/*
 * Watches the Java heap of the main process and, when a problem check matches, saves one snapshot
 * of the session and hands the heap dump to analysis. start fetches the "mem_leak" rule
 * asynchronously; if the rule is enabled, startMonitoring creates a background HandlerThread whose
 * WorkerHandler receives the scheduled messages. checkMemProblem runs the checks in list order
 * against the current rule. A match ends monitoring: when sampling hits, dumpSession writes the
 * context files and the .hprof dump, and then releaseResources removes the handler, the lifecycle
 * observer and the worker thread. The started flag is never cleared, so monitoring starts at most
 * once per process.
 */
package com.aliyun.emas.apm.mem.monitor;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.aliyun.emas.apm.ApmOptions;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.hprof.dump.ForkJvmHeapDumper;
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;
import com.aliyun.emas.apm.lifecycle.LifecycleObserver;
import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.mem.monitor.javaleak.analysis.HeapAnalysisService;
import com.aliyun.emas.apm.privacy.PrivacySwitchProvider;
import com.aliyun.emas.apm.report.AppInfo;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.user.UserProvider;
import com.aliyun.emas.apm.util.AppUtils;
import com.aliyun.emas.apm.util.FileUtils;
import com.aliyun.emas.apm.util.NetworkUtils;
import com.aliyun.emas.apm.util.ProcessUtils;
import com.aliyun.emas.apm.util.SampleUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaMemMonitor {

    /**
     * Background thread whose looper backs handler; releaseResources asks it to quit.
     */
    private HandlerThread workerThread;
    /**
     * Set once by startMonitoring and never reset, so a second enabled rule or a restart after
     * releaseResources is refused.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Null until startMonitoring and again after releaseResources; every scheduling method checks
     * it and does nothing when it is null.
     */
    private Handler handler;
    private FileStore sessionFiles;
    private Context context;
    private Logger logger;
    private String sessionId;
    private Set trackedObjects;
    private SettingProvider settingProvider;
    /**
     * Limits dumpSession to one snapshot for the life of this instance; no shown code sets it back
     * to false.
     */
    private boolean dumped;
    private Reporter reporter;
    private LifecycleObserver lifecycleObserver;
    private UserProvider userProvider;
    private String channel;
    private PrivacySwitchProvider privacySwitchProvider;
    private StartupTime startupTime;

    /**
     * checkMemProblem walks this list in order, and the first match decides the reason that is
     * logged. ManualTriggerRule is first, so a forced check wins over the automatic ones. The list
     * cannot change, but its checks keep state, as setTriggered in forceCheck shows.
     */
    private final List<MemProblemCheck> checks = Collections.unmodifiableList(Arrays.asList(new MemProblemCheck[]{new ManualTriggerRule(), new HeapRatioCheck(), new HeapGrowthCheck(), new ForegroundCheck(), new StartupCheck()}));

    private JavaMemMonitor() {

    }

    /**
     * Returns the single instance that InstanceHolder creates eagerly.
     */
    public static JavaMemMonitor getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * The logger is stored before any early return, so getLogger works even outside the main
     * process. The transform is registered before the async fetch, so the fetched "mem_leak" rule
     * passes through it before startMonitoring receives it.
     */
    public void start(Application application, String sessionId, FileStore sessionFiles, SettingProvider settingProvider, UserProvider userProvider, ApmOptions apmOptions, PrivacySwitchProvider privacySwitchProvider, Logger logger, StartupTime startupTime, Reporter reporter) {
        this.logger = logger;
        if (!ProcessUtils.isMainProcess(application)) {
            return;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt > 36) {
            logger.i("current version is " + sdkInt + " , above 36, give up start mem monitor");
            return;
        }
        settingProvider.setTransform("mem_leak", new MemLeakRuleTransform());
        settingProvider.getEventRuleAsync("mem_leak").addOnSuccessListener(rule -> this.startMonitoring(logger, settingProvider, sessionFiles, application, sessionId, reporter, userProvider, apmOptions, privacySwitchProvider, startupTime, rule));
    }

    public void forceCheck() {
        // Ignored before startMonitoring has run and after releaseResources has cleared the
        // handler. The flag is set on the worker thread, the thread that posted checks run on.
        // The handler is read once, as releaseResources may clear it on the worker meanwhile.
        Handler handler = this.handler;
        if (started.get() && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (MemProblemCheck check : JavaMemMonitor.this.checks) {
                        if (check instanceof ManualTriggerRule) {
                            ((ManualTriggerRule) check).setTriggered(true);
                        }
                    }

                }
            });
        }

    }

    public Reporter getReporter() {
        return this.reporter;
    }

    /**
     * Runs when the rule fetch succeeds; a null or disabled rule only logs. compareAndSet lets
     * only the first enabled callback copy the dependencies and build the worker, so repeated
     * calls have no effect.
     */
    private void startMonitoring(
            Logger logger,
            SettingProvider settingProvider,
            FileStore sessionFiles,
            Application application,
            String sessionId,
            Reporter reporter,
            UserProvider userProvider,
            ApmOptions apmOptions,
            PrivacySwitchProvider privacySwitchProvider,
            StartupTime startupTime,
            EventRule rule
    ) {
        if (rule != null && rule.isEnable()) {
            if (started.compareAndSet(false, true)) {
                this.settingProvider = settingProvider;
                this.sessionFiles = sessionFiles;
                this.context = application.getApplicationContext();
                this.sessionId = sessionId;
                this.reporter = reporter;
                this.userProvider = userProvider;
                this.channel = apmOptions.getChannel();
                this.privacySwitchProvider = privacySwitchProvider;
                this.startupTime = startupTime;

                // Posted checks and scheduled messages all run on this background-priority thread.
                workerThread = new HandlerThread("ApmJavaMemMonitor", android.os.Process.THREAD_PRIORITY_BACKGROUND);
                workerThread.start();
                this.handler = new WorkerHandler(this, workerThread.getLooper(), sessionFiles, logger);

                // Removes an observer still registered on this instance before adding the new one,
                // so at most one LifecycleListener from it is subscribed.
                if (lifecycleObserver != null) {
                    AppLifecycleSubject.getInstance().removeObserver(lifecycleObserver);
                }

                lifecycleObserver = new LifecycleListener(this);
                AppLifecycleSubject.getInstance().addObserver(lifecycleObserver);
                // Queues the memory check, the cleanup of earlier sessions' dumps and the upload of
                // earlier leak reports under codes 1, 2 and 3 at 5000, 5500 and 6000 ms. Each
                // schedule call replaces a pending message with the same code.
                scheduleMemCheck();
                scheduleStaleSessionCleanup();
                scheduleLeakReportUpload();
            }
        } else {
            logger.i("mem monitor is disabled, give up start");
        }
    }

    public Logger getLogger() {
        return this.logger;
    }

    /**
     * Runs the problem checks against the current rule and dumps the heap on the first match.
     *
     * @return true if monitoring should go on, false once it has stopped
     */
    boolean checkMemProblem() {
        // The rule is re-read synchronously on every check, so rule updates take effect; a null
        // rule or any rule that is not an AnalysisConfig stops tracking.
        EventRule rule = this.settingProvider.getEventRuleSync("mem_leak");
        if (!(rule instanceof AnalysisConfig)) {
            this.logger.d("cannot get rule, stop track mem leak");
            return false;
        }
        // Refreshes the MemoryUsageMonitor snapshot before any check runs; analyzeHeap later reads
        // its ratio.
        MemoryUsageMonitor.getInstance().update();
        for (MemProblemCheck check : this.checks) {
            if (check.matches((AnalysisConfig) rule)) {
                this.logger.i("track mem problem, reason=" + check.reason());
                // Every match ends monitoring: sampled or not, releaseResources runs and false is
                // returned. Any failure in dumpSession is logged and swallowed, and the finally
                // block still releases resources.
                if (SampleUtils.INSTANCE.hitSample(rule.getSampleRate())) {
                    try {
                        this.dumpSession((AnalysisConfig) rule);
                    } catch (Throwable e) {
                        this.logger.d("dump mem failed", e);
                    } finally {
                        this.releaseResources();
                    }
                } else {
                    this.logger.d("not hit sample, give up dump mem");
                    this.releaseResources();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * All files in the session directory share the timestamp now as their name; for example, now =
     * 1234 gives 1234.device, .custom-keys, .internal-keys, .user, .network, .mem, .sdk, .app and
     * 1234.hprof.
     */
    private void dumpSession(AnalysisConfig config) throws JSONException {
        if (this.dumped) {
            this.logger.d("has dump in session, give up dump");
        } else {
            // Set before any file is written, so a failure part-way through still blocks a second
            // dump.
            this.dumped = true;
            long now = System.currentTimeMillis();
            ConcurrentCustomKeys concurrentCustomKeys = ConcurrentCustomKeys.INSTANCE;
            // These internal keys hold the sample rate, the dump time and the launch time, and go
            // to .internal-keys, apart from the user's CustomKeys in .custom-keys.
            concurrentCustomKeys.setCustomKey("javaMemSampleRate", Double.toString(config.getSampleRate()));
            concurrentCustomKeys.setCustomKey("startedTime", Long.toString(now));
            concurrentCustomKeys.setCustomKey("launchTime", Long.toString(this.startupTime.getEpochMillis()));
            File deviceInfoFile = this.sessionFiles.getSessionFile(this.sessionId, now + ".device");
            String deviceInfo = DeviceInfoCollector.INSTANCE.collectDeviceInfo(this.context).toString();
            this.writeToFile(deviceInfo, deviceInfoFile);
            File customKeyFile = this.sessionFiles.getSessionFile(this.sessionId, now + ".custom-keys");
            this.writeToFile(CustomKeys.INSTANCE.toJsonArray().toString(), customKeyFile);
            File internalKeyFile = this.sessionFiles.getSessionFile(this.sessionId, now + ".internal-keys");
            this.writeToFile(concurrentCustomKeys.toJsonArray().toString(), internalKeyFile);
            File userFile = this.sessionFiles.getSessionFile(this.sessionId, now + ".user");
            String userId = this.userProvider.getUserId();
            String userNick = this.userProvider.getUserNick();
            // The .user file is written only when an id or a nick is present, and each field is
            // added only when it is non-empty.
            if (!TextUtils.isEmpty(userId) || !TextUtils.isEmpty(userNick)) {
                JSONObject user = new JSONObject();

                try {
                    if (!TextUtils.isEmpty(userId)) {
                        user.put("id", userId);
                    }

                    if (!TextUtils.isEmpty(userNick)) {
                        user.put("nick", userNick);
                    }

                    this.writeToFile(user.toString(), userFile);
                } catch (JSONException e) {
                }
            }

            this.dumpNetworkInfo(now);
            this.dumpMemoryInfo(now);
            this.dumpSdkInfo(now);
            this.dumpAppInfo(now);
            File hprofFile = this.sessionFiles.getSessionFile(this.sessionId, now + ".hprof");
            // After a successful dump, waits one second before analyzeHeap checks the file; an
            // interrupt only cuts the wait short. If the dump fails, the whole session directory
            // is deleted, including the context files just written.
            if (ForkJvmHeapDumper.getInstance().dump(hprofFile.getAbsolutePath())) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }

                this.analyzeHeap(hprofFile, config);
            } else {
                logger.d("dump hprof failed");
                FileUtils.INSTANCE.delete(this.sessionFiles.getSessionDir(this.sessionId));
            }

        }
    }

    private void dumpAppInfo(long now) throws JSONException {
        File appInfoFile = this.sessionFiles.getSessionFile(this.sessionId, now + ".app");
        AppInfo info = new AppInfo(this.context.getPackageName(), AppUtils.INSTANCE.getVersionName(this.context), AppUtils.INSTANCE.getVersionCode(this.context), this.channel);
        this.writeToFile(info.toJson().toString(), appInfoFile);
    }

    /**
     * A missing or zero-length dump discards the session directory. Analysis starts in
     * HeapAnalysisService only while the current usage ratio is below the rule's maximum;
     * otherwise the files stay on disk. For example, a ratio of 0.92 with a maximum of 0.9 skips
     * analysis.
     */
    private void analyzeHeap(File file, AnalysisConfig config) {
        if (file.exists() && file.length() != 0L) {
            float usage = MemoryUsageMonitor.getInstance().getUsage().getRatio();
            if (usage < config.getMaxMemUsage()) {
                logger.d("start analysis heap for session=" + this.sessionId);
                HeapAnalysisService.launcher.start(this.context, config, this.sessionId, false);
            } else {
                logger.d("mem usage is too high(" + usage + "), give up analysis heap for session=" + this.sessionId);
            }
        } else {
            FileUtils.INSTANCE.delete(this.sessionFiles.getSessionDir(this.sessionId));
        }

    }

    /**
     * Overwrites the file with content; null or empty content deletes any existing file instead.
     * I/O errors are swallowed, so the only sign of a failed write is a missing file. An empty
     * JSONObject serializes to "{}", which is not empty, so such files are still written.
     */
    private void writeToFile(String content, File file) {
        if (TextUtils.isEmpty(content)) {
            file.delete();
            return;
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
            writer.write(content);
            writer.flush();
        } catch (IOException ignored) {
        }
    }

    /**
     * Queries memory for this process only, by passing its own pid. memoryStat flattens
     * getMemoryStats into lines of the form key, tab, value; if no info comes back, "{}" is still
     * written.
     */
    private void dumpMemoryInfo(long now) {
        File memInfoFile = this.sessionFiles.getSessionFile(this.sessionId, now + ".mem");
        JSONObject json = new JSONObject();
        ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        if (memoryInfoArray != null && memoryInfoArray.length > 0) {
            Debug.MemoryInfo memoryInfo = memoryInfoArray[0];
            StringBuilder memoryStatBuilder = new StringBuilder();

            for (Map.Entry<String, String> stat : memoryInfo.getMemoryStats().entrySet()) {
                memoryStatBuilder.append(stat.getKey()).append("\t").append(stat.getValue()).append("\n");
            }

            try {
                json.put("dalvikPrivateDirty", memoryInfo.dalvikPrivateDirty);
                json.put("dalvikPss", memoryInfo.dalvikPss);
                json.put("dalvikSharedDirty", memoryInfo.dalvikSharedDirty);
                json.put("nativePrivateDirty", memoryInfo.nativePrivateDirty);
                json.put("nativePss", memoryInfo.nativePss);
                json.put("nativeSharedDirty", memoryInfo.nativeSharedDirty);
                json.put("otherPrivateDirty", memoryInfo.otherPrivateDirty);
                json.put("otherPss", memoryInfo.otherPss);
                json.put("otherSharedDirty", memoryInfo.otherSharedDirty);
                json.put("totalSwappablePss", memoryInfo.getTotalSwappablePss());
                json.put("totalSharedDirty", memoryInfo.getTotalSharedDirty());
                json.put("totalSharedClean", memoryInfo.getTotalSharedClean());
                json.put("totalPss", memoryInfo.getTotalPss());
                json.put("totalPrivateDirty", memoryInfo.getTotalPrivateDirty());
                json.put("totalPrivateClean", memoryInfo.getTotalPrivateClean());
                json.put("memoryStat", memoryStatBuilder.toString());
            } catch (JSONException e) {
                this.logger.e("cache memory info to file error. errorMsg:" + e.getMessage());
            }
        }

        this.writeToFile(json.toString(), memInfoFile);
    }

    private void dumpNetworkInfo(long now) {
        File networkFile = this.sessionFiles.getSessionFile(this.sessionId, now + ".network");
        JSONObject json = new JSONObject();

        try {
            // The privacy switch is checked for each field; when network collection is off,
            // carrier and access are written as empty strings rather than left out.
            json.put("carrier", this.privacySwitchProvider.isCollectNetworkInfo() ? NetworkUtils.INSTANCE.getCarrier(this.context) : "");
            json.put("access", this.privacySwitchProvider.isCollectNetworkInfo() ? NetworkUtils.INSTANCE.getNetworkType(this.context) : "");
        } catch (JSONException e) {
            this.logger.e("cache network info to file error. errorMsg:" + e.getMessage());
        }

        this.writeToFile(json.toString(), networkFile);
    }

    /**
     * The version and name match those that ApmMemMonitorRegistrar registers through
     * LibraryVersionComponent.
     */
    private void dumpSdkInfo(long now) throws JSONException {
        File sdkFile = this.sessionFiles.getSessionFile(this.sessionId, now + ".sdk");
        Sdk sdk = new Sdk("1.6.0", "ApmMemMonitor");
        this.writeToFile(sdk.toJson().toString(), sdkFile);
    }

    /**
     * Does nothing before startMonitoring or after releaseResources; each call pushes the upload
     * back to 6000 ms from now.
     */
    private void scheduleLeakReportUpload() {
        if (this.started.get() && this.handler != null) {
            this.handler.removeMessages(3);
            this.handler.sendEmptyMessageDelayed(3, 6000);
        }

    }

    private void scheduleStaleSessionCleanup() {
        if (this.started.get() && this.handler != null) {
            this.handler.removeMessages(2);
            this.handler.sendEmptyMessageDelayed(2, 5500);
        }

    }

    /**
     * Package-private so other classes in this package can re-arm the memory check; each call
     * restarts the 5000 ms delay.
     */
    void scheduleMemCheck() {
        Handler handler = this.handler;
        if (this.started.get() && handler != null) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 5000);
        }

    }

    /**
     * Clears both key stores even if monitoring never started. Setting handler to null turns later
     * schedule calls and forceCheck into no-ops. quitSafely lets the worker finish what is already
     * due and then stops its looper. started stays true, so startMonitoring cannot start
     * monitoring again.
     */
    private void releaseResources() {
        CustomKeys.INSTANCE.clearCustomKeys();
        ConcurrentCustomKeys.INSTANCE.clearCustomKeys();
        if (this.started.get()) {
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }

            if (this.lifecycleObserver != null) {
                AppLifecycleSubject.getInstance().removeObserver(this.lifecycleObserver);
                this.lifecycleObserver = null;
            }

            if (this.workerThread != null && this.workerThread.isAlive()) {
                this.workerThread.quitSafely();
            }

            this.workerThread = null;
        }
    }

    /**
     * Cancels only the pending memory check (code 1); the cleanup and upload messages stay queued.
     */
    void removeMemCheck() {
        Handler handler = this.handler;
        if (this.started.get() && handler != null) {
            handler.removeMessages(1);
        }

    }

    /**
     * Holds the single instance, created when the holder class is first initialized.
     */
    public abstract static class InstanceHolder {
        private static JavaMemMonitor instance = new JavaMemMonitor();

        public static JavaMemMonitor getInstance() {
            return instance;
        }
    }
}
