/*
 * Reports app start times and returns to the foreground as a "pv" event, keeping unsent timestamps
 * in a private file so a later attempt can retry them. init runs once and records the start. The
 * flow goes from fetchSettingsAndReport, to the settings task's success callback, to
 * reportPendingTimestamps, then to sendPageView and handleReportResult. That callback merges any
 * new timestamp with the stored list, builds the JSON payload and sends it. Success deletes the
 * file; a failure stores only the new timestamp. The setters must run before init, because init
 * reports at once and the callbacks use the controller, reporter, start time and executor.
 */
package com.aliyun.emas.apm;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;
import com.aliyun.emas.apm.lifecycle.LifecycleObserver;
import com.aliyun.emas.apm.platforminfo.UserAgentPublisher;
import com.aliyun.emas.apm.report.ReportData;
import com.aliyun.emas.apm.report.Sdk;
import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.Settings;
import com.aliyun.emas.apm.settings.SettingsController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApmTimestampReporter implements LifecycleObserver {
    private Context context;
    private long lastBackgroundTime = 0;
    /**
     * Guards init so that a repeated call does nothing, and makes the lifecycle callbacks no-ops
     * before init has run.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private Set<String> productIds;
    private SettingsController settingsController;
    private ApmReporter reporter;
    private StartupTime startupTime;
    private Executor executor;

    public void init(ApmOptions apmOptions) {
        if (started.compareAndSet(false, true)) {
            context = apmOptions.getApplication().getApplicationContext();
            AppLifecycleSubject.getInstance().addObserver(this);
            productIds = new HashSet<>();
            // Each component class is created with its no-argument constructor only to read its
            // product id; a class that fails to construct is logged and skipped.
            List<Class<? extends BaseComponent>> components = apmOptions.getComponents();
            if (!components.isEmpty()) {
                for (Class<? extends BaseComponent> c : components) {
                    try {
                        BaseComponent component = c.getDeclaredConstructor().newInstance();
                        String productId = component.getProductId();
                        if (!TextUtils.isEmpty(productId)) {
                            productIds.add(productId);
                        }
                    } catch (Throwable t) {
                        Log.e("Apm", "fail to get product id", t);
                    }
                }
            }

            Date now = new Date();
            fetchSettingsAndReport(now.getTime());
        }
    }

    private void fetchSettingsAndReport(Long timestamp) {
        // Nothing is reported when no component has a product id or no settings controller was
        // set, so the timestamp is neither sent nor stored.
        if (!productIds.isEmpty() && settingsController != null) {
            settingsController.getSettingsTask().addOnSuccessListener(executor, settings -> reportPendingTimestamps(timestamp, settings));
        }
    }

    // Persists pending timestamps; an empty or null list removes the file.
    private void saveTimestamps(List ats) {
        try (FileOutputStream fileOutputStream = context.openFileOutput("emas-apm.adt", Context.MODE_PRIVATE)) {
            try (ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream)) {
                // A null or empty list means everything was sent, so the file is removed instead
                // of being written with nothing in it.
                if (ats == null || ats.isEmpty()) {
                    File file = new File(context.getFilesDir().getPath() + "/emas-apm.adt");
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    Long[] array = new Long[ats.size()];
                    ats.toArray(array);
                    outputStream.writeObject(array);
                    outputStream.flush();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // Keeps at most 600 pending timestamps, dropping the oldest.
    private void recordTimestamp(long timestamp) {
        List list = this.loadTimestamps();
        // With 600 entries already stored, the one at index 0 is dropped before the new one is
        // appended, so the list stays at 600.
        if (list.size() >= 600) {
            list.remove(0);
        }

        list.add(Long.valueOf(timestamp));
        this.saveTimestamps(list);
    }

    /**
     * Any failure, including a missing file, yields an empty list. The array is read only when the
     * stream reports between 1 and 40960 bytes still available.
     */
    private List loadTimestamps() {
        List list = new ArrayList();

        try (FileInputStream fileInputStream = this.context.openFileInput("emas-apm.adt")) {
            try (ObjectInputStream inputStream = new ObjectInputStream(fileInputStream)) {
                int available = fileInputStream.available();
                if (available != 0 && available <= 40960) {
                    Long[] array = (Long[]) inputStream.readObject();
                    if (array != null && array.length > 0) {
                        list.addAll(Arrays.asList(array));
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return list;
    }

    private List withTimestamp(Long timestamp) {
        List list = this.loadTimestamps();
        // A null or non-positive timestamp adds nothing, so a background event with an empty file
        // leaves the list empty and no report is sent.
        if (timestamp != null && timestamp > 0L) {
            list.add(timestamp);
        }

        return list;
    }

    @Override
    public void onBackground(Activity activity) {
        if (!started.get()) {
            return;
        }
        // The elapsed-realtime clock is used so that later comparisons are not affected by changes
        // to the wall clock; a null timestamp only flushes what is already stored.
        lastBackgroundTime = SystemClock.elapsedRealtime();
        fetchSettingsAndReport(null);
    }

    @Override
    public void onForeground(Activity activity) {
        if (!started.get()) {
            return;
        }
        // A foreground return counts as a new visit only after at least 30000 ms in the
        // background; zero means the app has never gone to the background since start.
        if (lastBackgroundTime != 0 && (SystemClock.elapsedRealtime() - lastBackgroundTime) >= 30000) {
            Date now = new Date();
            fetchSettingsAndReport(now.getTime());
        }
    }

    public void setSettingsController(SettingsController settingsController) {
        this.settingsController = settingsController;
    }

    public void setReporter(ApmReporter reporter) {
        this.reporter = reporter;
    }

    public void setStartupTime(StartupTime startupTime) {
        this.startupTime = startupTime;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    private void reportPendingTimestamps(Long timestamp, Settings settings) {
        List list = this.withTimestamp(timestamp);
        if (list.isEmpty()) {
            return;
        }
        sendPageView(list, timestamp);
    }

    private void sendPageView(List ts, Long timestamp) {
        JSONObject payload = null;
        try {
            payload = buildPayload(ts);
        } catch (JSONException ignored) {
        }

        // If building the payload fails, the new timestamp is kept for a later attempt; earlier
        // timestamps are still in the file.
        if (payload == null) {
            if (timestamp != null && timestamp > 0L) {
                recordTimestamp(timestamp);
            }
            return;
        }

        reporter.report(new ReportData("pv",
                System.currentTimeMillis(),
                startupTime.getEpochMillis(),
                payload,
                new Sdk("1.9.0", "apm"),
                null,
                1.0f,
                null,
                null,
                null,
                null,
                false,
                null))
                .addOnCompleteListener(executor, apiResult -> handleReportResult(timestamp, apiResult));
    }

    private void handleReportResult(Long timestamp, tasks.ApiResult apiResult) {
        // Clearing needs both a completed task and a ReportData flagged as successful; any other
        // outcome stores only the timestamp of this attempt.
        if (apiResult.isSuccessful() && ((ReportData) apiResult.getResult()).getSuccess()) {
            this.saveTimestamps(null);
        } else if (timestamp != null && timestamp > 0L) {
            recordTimestamp(timestamp);
        }
    }

    /**
     * Builds an object with the non-empty product ids under "components", the timestamps in list
     * order under "timestamps", and, when a controller is present, each event rule's enable flag
     * under "configs". "sdkModules" is added only when the user-agent publisher reports at least
     * one library version.
     */
    private JSONObject buildPayload(List ts) throws JSONException {
        JSONObject root = new JSONObject();

        JSONArray components = new JSONArray();
        for (String pd : productIds) {
            if (TextUtils.isEmpty(pd)) {
                continue;
            }
            components.put(pd);
        }
        root.put("components", components);

        JSONArray timestamps = new JSONArray();
        for (Object t : ts) {
            timestamps.put(t);
        }
        root.put("timestamps", timestamps);

        if (settingsController != null) {
            JSONObject configs = new JSONObject();
            for (String k : settingsController.getEventRules().keySet()) {
                EventRule r = settingsController.getEventRules().get(k);
                if (r != null) {
                    configs.put(k, r.isEnable());
                }
            }
            root.put("configs", configs);
        }

        final UserAgentPublisher uap = ApmContext.getInstance().get(UserAgentPublisher.class);
        if (uap != null) {
            JSONArray lv = uap.getLibraryVersions();
            if (lv != null && lv.length() > 0) {
                root.put("sdkModules", lv);
            }
        }

        return root;
    }
}
