/*
 * Gathers exceptions, lags and native crashes and turns each into one ReportData for the reporter.
 * All three paths meet in reportOf, which adds the custom keys, the user, the device state, the
 * session and the kept log lines, encodes the session to JSON and wraps it. The constructor wires
 * the core in as the lag handler and the native handler, then starts the native side on its
 * folder. The log method fills a bounded queue that reportOf reads under the same lock.
 */
package com.aliyun.emas.apm.crash;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.aliyun.emas.apm.ApmSession;
import com.aliyun.emas.apm.CustomKeyValues;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.UserInfo;
import com.aliyun.emas.apm.crash.internal.CrashAnalysisNativeHandler;
import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagComponent;
import com.aliyun.emas.apm.crash.internal.lag.CrashAnalysisLagHandler;
import com.aliyun.emas.apm.crash.internal.lag.GroupLagStackInfo;
import com.aliyun.emas.apm.crash.internal.lag.LagInfo;
import com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport;
import com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport.CustomAttribute;
import com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport.FilesPayload;
import com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport.Session;
import com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport.Session.Event.Application;
import com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport.Session.Event.Application.Execution;
import com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport.Session.Event.Application.Execution.LagPayload;
import com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame;
import com.aliyun.emas.apm.crash.ndk.NativeApi;
import com.aliyun.emas.apm.keyvalue.CustomKeyValue;
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;
import com.aliyun.emas.apm.report.ReportData;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.SettingProvider;
import com.aliyun.emas.apm.util.BatteryState;
import com.aliyun.emas.apm.util.DeviceUtils;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tasks.TaskExecutors;

/**
 * The crash module. Recorded exceptions, lags and native crashes become crash reports whose
 * payload is the encoded CrashAnalysisReport.Session: the session, one event (the exception, the
 * lag or the native crash's files, with the custom keys, the user and the device's state) and the
 * log lines recorded before it.
 */
final class CrashAnalysisCore implements CrashAnalysisLagHandler, CrashAnalysisNativeHandler {
    /**
     * Event id of crash reports and the name of the rule that switches them; lags use LAG_EVENT
     * for both their id and their type.
     */
    private static final String CRASH_EVENT = "crash";
    private static final String LAG_EVENT = "lag";
    private static final int MAX_LOGS = 64;
    /**
     * How long onNativeCaught waits for its upload; after that the method returns whether or not
     * the report was sent.
     */
    private static final long UPLOAD_TIMEOUT_SECONDS = 20;

    private final Context context;
    private final ApmSession session;
    private final StartupTime startupTime;
    private final Reporter reporter;
    private final SettingProvider settingProvider;
    private final File nativeDir;
    /**
     * Guarded by synchronizing on itself in both log and reportOf.
     */
    private final Deque<String> logs = new ArrayDeque<>();
    /**
     * Null fields are left out of the JSON rather than written as null.
     */
    private final DataEncoder encoder = new JsonDataEncoderBuilder().ignoreNullValues(true).build();

    CrashAnalysisCore(Context context, ApmSession session, StartupTime startupTime, Reporter reporter,
                      SettingProvider settingProvider, CrashAnalysisLagComponent lagComponent) {
        this.context = context;
        this.session = session;
        this.startupTime = startupTime;
        this.reporter = reporter;
        this.settingProvider = settingProvider;
        // Hands this object to the lag component, which calls onLagCaught.
        lagComponent.setLagHandler(this);
        // Native crash files live under the app's files in emas-apm.crash/native, and
        // onNativeCaught reads every plain file there.
        nativeDir = new File(context.getFilesDir(), "emas-apm.crash/native");
        nativeDir.mkdirs();
        NativeApi nativeApi = NativeApi.create(context);
        nativeApi.setNativeHandler(this);
        // A failed start only logs a warning; exceptions and lags still work.
        if (!nativeApi.initialize(nativeDir.getPath(), context.getAssets(), false)) {
            Logger.getLogger().w("native crashes will not be reported");
        }
    }

    /**
     * Only the last 64 lines are kept.
     */
    void log(String message) {
        synchronized (logs) {
            // Drops the oldest line first; e.g. the 65th call removes the first line before adding
            // its own.
            if (logs.size() == MAX_LOGS) {
                logs.removeFirst();
            }
            // Each line is prefixed with the wall-clock milliseconds at which it was logged.
            logs.addLast(System.currentTimeMillis() + " " + message);
        }
    }

    void recordException(ExceptionModel model) {
        // Returns before any building work when the crash rule is off.
        if (!isCrashEnabled()) {
            return;
        }
        List<Frame> frames = new ArrayList<>();
        for (StackFrame frame : model.getStackTrace()) {
            // Frame line numbers go in the offset field, and importance is always 0.
            frames.add(Frame.builder().setPc(frame.getAddress()).setSymbol(frame.getSymbol()).setFile(frame.getFile())
                    .setOffset(frame.getLine()).setLibrary(frame.getLibrary()).setImportance(0).build());
        }
        Execution.Exception exception = Execution.Exception.builder()
                .setType(model.getName())
                .setReason(model.getReason())
                .setFrames(frames)
                .setCustom(model.isCustom())
                .setQuitApp(model.isQuitApp())
                .setUrgent(model.isUrgent())
                .setLanguage(model.getSourceLanguage() == null ? null : model.getSourceLanguage().name())
                .setOverflowCount(0)
                .build();
        // Recorded exceptions are sent at sample rate 1 and do not end the session.
        ReportData data = reportOf(CRASH_EVENT, "exception", Execution.builder().setException(exception).build(), 1,
                System.currentTimeMillis(), false);
        if (data != null) {
            reporter.report(data);
        }
    }

    /**
     * Lag reports use the lag's own sample rate and start time, and are not gated by the crash
     * rule.
     */
    @Override
    public void onLagCaught(LagInfo lagInfo) {
        LagPayload lag = LagPayload.builder()
                .setStacks(toStacks(lagInfo.getStacks()))
                .setCost(lagInfo.getCost())
                .setThreadCost(lagInfo.getThreadCost())
                .setThreshold(lagInfo.getThreshold())
                .setInterval(lagInfo.getInterval())
                .build();
        ReportData data = reportOf(LAG_EVENT, LAG_EVENT, Execution.builder().setLagPayload(lag).build(),
                lagInfo.getSampleRate(), lagInfo.getStartTime(), false);
        // A null from reportOf means building failed and was already logged, so nothing is sent.
        if (data != null) {
            reporter.report(data);
        }
    }

    /**
     * Sends the files in the native folder (memory_info, .javastack and what the native side
     * wrote) before returning, as the process ends after this. The upload runs on the reporter's
     * threads: the crashing thread may be the main thread, where no network call is allowed.
     */
    @Override
    public void onNativeCaught() {
        if (!isCrashEnabled()) {
            return;
        }
        List<FilesPayload.File> files = new ArrayList<>();
        // Lists only the files directly in the folder; the result is null when the folder cannot
        // be listed, which is treated as empty.
        File[] written = nativeDir.listFiles(File::isFile);
        try {
            for (File file : written == null ? new File[0] : written) {
                files.add(FilesPayload.File.builder().setFilename(file.getName())
                        .setContents(Files.readAllBytes(file.toPath())).build());
            }
        } catch (Exception e) {
            // A read failure stops the loop but keeps the files read so far, and the report is
            // still sent.
            Logger.getLogger().e("native crash files could not be read", e);
        }
        Execution execution = Execution.builder().setNdkPayload(FilesPayload.builder().setFiles(files).build()).build();
        // Unlike the other paths, this one marks the session as ended and crashed at the crash
        // time.
        ReportData data = reportOf(CRASH_EVENT, "native", execution, 1, System.currentTimeMillis(), true);
        if (data != null) {
            CountDownLatch sent = new CountDownLatch(1);
            // The direct executor counts down on whichever thread completes the task, so the latch
            // is released even while this thread waits.
            reporter.report(data).addOnCompleteListener(TaskExecutors.directExecutor, task -> sent.countDown());
            try {
                // The result of await is ignored: on a timeout the method returns while the upload
                // may still be running.
                sent.await(UPLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers up the stack still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Without a "crash" rule every crash is reported; a rule that is off drops them.
     */
    private boolean isCrashEnabled() {
        EventRule rule = settingProvider.getEventRuleSync(CRASH_EVENT);
        return rule == null || rule.isEnable();
    }

    private ReportData reportOf(String eventId, String type, Execution execution, float sampleRate, long time,
                                boolean crashed) {
        try {
            List<CustomAttribute> keys = new ArrayList<>();
            // Takes a snapshot of the current keys, in the order they were first set.
            for (CustomKeyValue keyValue : CustomKeyValues.getInstance().getCachedCustomKeyValues()) {
                keys.add(CustomAttribute.builder().setKey(keyValue.getKey()).setValue(keyValue.getValue()).build());
            }
            // Read once and used for both the app orientation and the device orientation.
            int orientation = DeviceUtils.INSTANCE.getOrientation(context);
            Application.Builder app = Application.builder()
                    .setUiOrientation(orientation)
                    .setBackground(AppLifecycleSubject.getInstance().isBackground())
                    .setCustomAttributes(keys)
                    .setExecution(execution);
            String userId = UserInfo.userId;
            String userNick = UserInfo.userNick;
            // A user block is added only when an id or a nick is non-empty; either one may still
            // be null inside it.
            if (!TextUtils.isEmpty(userId) || !TextUtils.isEmpty(userNick)) {
                app.setUser(CrashAnalysisReport.User.builder().setId(userId).setNick(userNick).build());
            }
            BatteryState battery = BatteryState.get(context);
            Session.Event.Device device = Session.Event.Device.builder()
                    .setBatteryLevel(battery.getBatteryLevel() == null ? null : battery.getBatteryLevel().doubleValue())
                    .setBatteryVelocity(battery.getBatteryVelocity())
                    .setProximityOn(DeviceUtils.INSTANCE.getProximitySensorEnabled(context))
                    .setRamUsed(DeviceUtils.INSTANCE.calculateUsedRamBytes(context))
                    .setDiskUsed(DeviceUtils.INSTANCE.calculateUsedDiskSpaceInBytes(Environment.getDataDirectory().getPath()))
                    .setOrientation(orientation)
                    .build();
            Session.Event event = Session.Event.builder().setTimestamp(time).setType(type).setApp(app.build())
                    .setDevice(device).build();
            Session payload = Session.builder()
                    .setIdentifier(session.getSessionId())
                    .setStartedAt(startupTime.getEpochMillis())
                    .setEvents(Collections.singletonList(event))
                    .build();
            // Logs are joined oldest first with newlines and are not cleared, so a later report
            // repeats them.
            synchronized (logs) {
                if (!logs.isEmpty()) {
                    payload = payload.withLog(Session.Log.builder().setContent(TextUtils.join("\n", logs)).build());
                }
            }
            if (crashed) {
                payload = payload.withSessionEnd(time, true);
            }
            // The encoded session becomes the report's JSON payload, and the session id is passed
            // again as a top-level field.
            return new ReportData(eventId, time, null, new JSONObject(encoder.encode(payload)), new Sdk("1.9.0", "apm"),
                    null, sampleRate, session.getSessionId(), null, null, null, false, null);
        } catch (Exception e) {
            // Any failure while gathering state or encoding is logged and turns into null, so
            // callers never get an exception from here.
            Logger.getLogger().e("crash report could not be built", e);
            return null;
        }
    }

    private static List<LagPayload.Stack> toStacks(List<GroupLagStackInfo> groups) {
        // Null input gives null, so a group without sub-stacks ends the recursion.
        if (groups == null) {
            return null;
        }
        List<LagPayload.Stack> stacks = new ArrayList<>();
        for (GroupLagStackInfo group : groups) {
            List<Frame> frames = new ArrayList<>();
            for (StackTraceElement element : group.getSameStackTraceElements()) {
                // Java frames have no address, so pc is 0; a negative line number, such as -2 for
                // native methods, becomes 0.
                frames.add(Frame.builder().setPc(0).setSymbol(element.getClassName() + "." + element.getMethodName())
                        .setFile(element.getFileName()).setOffset(Math.max(0, element.getLineNumber()))
                        .setImportance(0).build());
            }
            // Each group carries its shared frames and a count, and its differing stacks nest as
            // sub-stacks by recursion.
            stacks.add(LagPayload.Stack.builder().setCount(group.getCount()).setFrames(frames)
                    .setSubStacks(toStacks(group.getDifferentStacks())).build());
        }
        return stacks;
    }
}
