/*
 * Registers report triggers by period, fires them on timers and on app background and foreground
 * switches, and uploads report data as a signed, gzip-compressed JSON POST. Triggers are grouped
 * by period in reporterTriggers, which is guarded by lock, and each positive period has one
 * self-reposting runnable in periodicRunnables. The main-thread handler serves only as the timer;
 * trigger callbacks run serially on triggerExecutor. Going to background cancels every timer, and
 * returning to foreground reposts them. Uploads run either on the bounded reportExecutor through
 * report, or on the caller's thread through reportSync; both paths end in uploadReport.
 */
package com.aliyun.emas.apm

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject
import com.aliyun.emas.apm.lifecycle.LifecycleObserver
import com.aliyun.emas.apm.logger.Logger
import com.aliyun.emas.apm.report.AppInfo
import com.aliyun.emas.apm.report.DeviceInfo
import com.aliyun.emas.apm.report.ReportData
import com.aliyun.emas.apm.report.ReportTrigger
import com.aliyun.emas.apm.report.Reporter
import com.aliyun.emas.apm.report.TriggerType
import com.aliyun.emas.apm.util.AppUtils
import com.aliyun.emas.apm.util.DeviceUtils
import com.aliyun.emas.apm.util.HmacUtils
import com.aliyun.emas.apm.util.NetworkUtils
import com.aliyun.emas.apm.util.UUIDUtils
import com.ut.device.UTDevice
import tasks.ApiResult
import tasks.TaskCompletionSource
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

/**
 * Implements Reporter. All collaborators come in through the constructor, and the lifecycle
 * observer is registered when the instance is constructed.
 */
internal class ApmReporter(
    private val appContext: Context,
    private val options: ApmOptions,
    private val session: ApmSession,
    private val logger: Logger,
    private val startupTime: StartupTime
) : Reporter {

    /**
     * Source of the numeric suffix in pool thread names, giving reporter-1, reporter-2 and so on
     * in creation order.
     */
    private val threadCounter = AtomicInteger(1)
    /**
     * Holds at most 100 pending uploads. With 3 core threads busy, new tasks wait here, and the
     * pool only grows toward 5 threads once the queue is full. Beyond that, execute throws
     * RejectedExecutionException, which report handles.
     */
    private val taskQueue = ArrayBlockingQueue<Runnable>(100)
    /**
     * Maps a period in milliseconds to the triggers sharing it; key 0 holds event-only triggers
     * that get no timer. This is a plain HashMap, so every read and write goes through
     * synchronized(lock).
     */
    private val reporterTriggers = HashMap<Long, CopyOnWriteArrayList<ReportTrigger>>()
    /**
     * One runnable per positive period, posted on mainHandler. It is a concurrent map because the
     * lifecycle callbacks and the timer code read it without taking lock.
     */
    private val periodicRunnables = ConcurrentHashMap<Long, Runnable>()
    /**
     * A single thread, so trigger callbacks never overlap and run in the order they were
     * submitted, off the main thread.
     */
    private val triggerExecutor = Executors.newSingleThreadExecutor {
        Thread(it, "report-trigger")
    }
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Called on app switches. Background stops timers and sends SWITCHING_BG to every trigger;
     * foreground hands off to triggerForegroundReport.
     */
    private val lifecycleObserver = object : LifecycleObserver {
        override fun onBackground(activity: Activity) {
            // Cancels only timers already queued on the handler. A periodic run already executing
            // on triggerExecutor sees the background state in its finally block and does not
            // repost.
            periodicRunnables.forEach { (_, runnable) ->
                mainHandler.removeCallbacks(runnable)
            }
            try {
                // execute can throw if the executor rejects work; that case is logged and the
                // background notification is skipped.
                triggerExecutor.execute {
                    try {
                        notifyTriggers(TriggerType.SWITCHING_BG)
                    } catch (t: Exception) {
                        logger.e("trigger report error.", t)
                    }
                }
            } catch (t: Exception) {
                logger.e("trigger report error.", t)
            }
        }

        override fun onForeground(activity: Activity) {
            triggerForegroundReport()
        }
    }
    private val reportExecutor = ThreadPoolExecutor(
        3,
        5,
        60L,
        TimeUnit.SECONDS,
        taskQueue
    ) { runnable -> Thread(runnable, "reporter-${threadCounter.getAndIncrement()}") }

    init {
        // 绑定周期事件
        AppLifecycleSubject.getInstance().addObserver(lifecycleObserver)
    }

    /**
     * The foreground check runs again on triggerExecutor because the app may have gone back to
     * background before the task started. The finally block restarts each timer with a full delay,
     * so a 60000 ms trigger next fires 60 s after returning to foreground. removeCallbacks first
     * keeps a runnable from being queued twice.
     */
    private fun triggerForegroundReport() {
        try {
            triggerExecutor.execute {
                try {
                    if (!AppLifecycleSubject.getInstance().isBackground()) {
                        notifyTriggers(TriggerType.SWITCHING_FG)
                    }
                } catch (t: Exception) {
                    logger.e("trigger report error.", t)
                } finally {
                    // 最终重新调度周期任务
                    if (!AppLifecycleSubject.getInstance().isBackground()) {
                        periodicRunnables.forEach { (periodicity, runnable) ->
                            if (periodicity > 0) {
                                mainHandler.removeCallbacks(runnable)
                                mainHandler.postDelayed(runnable, periodicity)
                            }
                        }
                    }
                }
            }
        } catch (t: Exception) {
            // Submission failed, so the notification is lost, but timers are still restarted here
            // on the calling thread so periodic reporting resumes.
            logger.e("trigger report error.", t)
            // 异常后重新调度周期任务
            if (!AppLifecycleSubject.getInstance().isBackground()) {
                periodicRunnables.forEach { (periodicity, runnable) ->
                    if (periodicity > 0) {
                        mainHandler.removeCallbacks(runnable)
                        mainHandler.postDelayed(runnable, periodicity)
                    }
                }
            }
        }
    }

    /**
     * Uses the 60000 ms default period.
     */
    override fun addReportTrigger(reportTrigger: ReportTrigger) {
        registerTrigger(reportTrigger, DEFAULT_PERIODICITY)
    }

    /**
     * Normalises the period. A value ≤ 0 becomes 0, meaning event-only with no timer. Values from
     * 1 to 59999 fall back to 60000 with a warning, so 30000 becomes 60000. A value of 120000 is
     * kept as is.
     */
    override fun addReportTrigger(reportTrigger: ReportTrigger, periodicity: Long) {
        if (periodicity <= 0) {
            registerTrigger(reportTrigger, 0L)
        } else if (periodicity < DEFAULT_PERIODICITY) {
            logger.w(
                "report trigger periodicity too small, fallback to default. periodicity=" + periodicity +
                    ", trigger=" + reportTrigger.name()
            )
            addReportTrigger(reportTrigger)
        } else {
            registerTrigger(reportTrigger, periodicity)
        }
    }

    /**
     * Removes the trigger from every group. A group left empty is dropped and its timer cancelled.
     * Group 0 never has a runnable, so the null check skips it. Deleting through the iterator
     * avoids modifying the HashMap while it is being iterated.
     */
    override fun removeReportTrigger(reportTrigger: ReportTrigger) {
        synchronized(lock) {
            val iterator = reporterTriggers.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val triggers = entry.value
                if (triggers.contains(reportTrigger)) {
                    triggers.remove(reportTrigger)
                    if (triggers.isEmpty()) {
                        iterator.remove()
                        val runnable = periodicRunnables[entry.key]
                        if (runnable != null) {
                            mainHandler.removeCallbacks(runnable)
                            periodicRunnables.remove(entry.key)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns immediately. The task completes later with the same ReportData instance after
     * uploadReport has mutated it. If the pool and queue are both full, no upload happens, and the
     * task completes at once with success set to false.
     */
    override fun report(data: ReportData): ApiResult<ReportData> {
        val taskCompletionSource = TaskCompletionSource<ReportData>()
        try {
            reportExecutor.execute(ReportTask(data, taskCompletionSource))
        } catch (e: RejectedExecutionException) {
            logger.d("report task encounter exception.", e)
            data.success = false
            taskCompletionSource.trySetResult(data)
        }
        return taskCompletionSource.getTask()
    }

    /**
     * Blocks the calling thread for the whole upload, including the 10 s connect and read
     * timeouts.
     */
    override fun reportSync(data: ReportData): ReportData {
        return uploadReport(data)
    }

    private inner class ReportTask(
        private val reportData: ReportData,
        private val completion: TaskCompletionSource<ReportData>
    ) : Runnable {
        override fun run() {
            completeReport(reportData, completion)
        }
    }

    /**
     * trySetResult tolerates a source that is already complete instead of throwing.
     */
    private fun completeReport(data: ReportData, completion: TaskCompletionSource<ReportData>) {
        val result = uploadReport(data)
        completion.trySetResult(result)
    }

    /**
     * Notifies triggers of every period, including event-only ones. The list is copied under lock
     * and the callbacks run outside it, so callbacks can add or remove triggers without disturbing
     * this loop. Each call is isolated so that one failing trigger does not stop the rest.
     */
    private fun notifyTriggers(type: TriggerType) {
        val triggers = synchronized(lock) {
            val list = ArrayList<ReportTrigger>()
            reporterTriggers.values.forEach { list.addAll(it) }
            list
        }
        for (trigger in triggers) {
            try {
                trigger.onReportTrigger(type)
            } catch (t: Exception) {
                logger.e("trigger report error.", t)
            }
        }
    }

    /**
     * Runs on the main thread when the handler fires and hands the work to triggerExecutor. Only
     * triggers of this exact period receive PERIODIC.
     */
    private fun schedulePeriodicTrigger(periodicity: Long) {
        if (periodicity <= 0) {
            return
        }
        try {
            triggerExecutor.execute {
                try {
                    if (!AppLifecycleSubject.getInstance().isBackground()) {
                        val triggers = synchronized(lock) {
                            reporterTriggers[periodicity].orEmpty().toList()
                        }
                        for (trigger in triggers) {
                            try {
                                trigger.onReportTrigger(TriggerType.PERIODIC)
                            } catch (t: Exception) {
                                logger.e("trigger report error.", t)
                            }
                        }
                    }
                } catch (t: Exception) {
                    logger.e("trigger report error.", t)
                } finally {
                    // 最终重新调度周期任务
                    if (!AppLifecycleSubject.getInstance().isBackground()) {
                        // Reads the runnable from the map rather than capturing it. If the group
                        // was removed in the meantime, the lookup returns null and the timer
                        // stops. Reposting after the callbacks finish means the period counts from
                        // their end: callbacks taking 2 s on a 60000 ms timer give about 62 s
                        // between starts.
                        periodicRunnables[periodicity]?.let {
                            mainHandler.removeCallbacks(it)
                            mainHandler.postDelayed(it, periodicity)
                        }
                    }
                }
            }
        } catch (t: Exception) {
            logger.e("trigger report error.", t)
            if (!AppLifecycleSubject.getInstance().isBackground()) {
                periodicRunnables[periodicity]?.let {
                    mainHandler.removeCallbacks(it)
                    mainHandler.postDelayed(it, periodicity)
                }
            }
        }
    }

    /**
     * A trigger belongs to at most one group. Registering it again with the same period does
     * nothing, and a different period moves it. If the move empties the old group, the old group's
     * timer is cancelled.
     */
    private fun registerTrigger(trigger: ReportTrigger, periodicity: Long) {
        synchronized(lock) {
            val previousPeriodicity = reporterTriggers.entries.firstOrNull {
                it.value.contains(trigger)
            }?.key
            if (previousPeriodicity != null && previousPeriodicity == periodicity) {
                return
            }
            if (previousPeriodicity != null) {
                val previousTriggers = reporterTriggers[previousPeriodicity]
                previousTriggers?.remove(trigger)
                if (previousTriggers == null || previousTriggers.isEmpty()) {
                    reporterTriggers.remove(previousPeriodicity)
                    periodicRunnables[previousPeriodicity]?.let { runnable ->
                        mainHandler.removeCallbacks(runnable)
                        periodicRunnables.remove(previousPeriodicity)
                    }
                }
            }
            val list = reporterTriggers.getOrPut(periodicity) { CopyOnWriteArrayList() }
            // addIfAbsent keeps a trigger from appearing twice within a group.
            list.addIfAbsent(trigger)
            logger.d(
                "add report trigger. periodicity=" + periodicity + ", trigger=" + trigger.name()
            )
        }
        // Timer setup happens after the lock is released. putIfAbsent keeps one runnable per
        // period, so a trigger joining an existing group follows that group's current schedule. A
        // timer is posted even while in background; when it fires there, it skips the triggers and
        // does not repost until foreground.
        if (periodicity > 0) {
            val runnable = Runnable { schedulePeriodicTrigger(periodicity) }
            val existing = periodicRunnables.putIfAbsent(periodicity, runnable)
            if (existing == null) {
                mainHandler.removeCallbacks(runnable)
                mainHandler.postDelayed(runnable, periodicity)
            }
        }
    }

    /**
     * A fresh uuid is made for each attempt and appears in the body and in the logs. If building
     * or compressing the body fails, the data is marked failed without an errorMsg and no request
     * is made. The same instance is always returned, mutated.
     */
    private fun uploadReport(data: ReportData): ReportData {
        val uuid = UUIDUtils.INSTANCE.getUUID()
        val body = buildBody(data, uuid)
        val compressedBody = body?.let { gzip(it) }
        if (compressedBody == null) {
            logger.e(
                "report data has error when transform to json. eventId=" + data.eventId +
                    ", sessionId=" + data.sessionId
            )
            data.success = false
            return data
        }

        // The apm.gateway system property, when set, overrides the choice made from
        // options.isOnline.
        val baseUrl = System.getProperty("apm.gateway") ?: if (options.isOnline) {
            "https://apm-gateway.aliyuncs.com"
        } else {
            "https://pre-apm-gateway.aliyuncs.com"
        }
        val path = data.path

        // A custom path has slashes trimmed from both ends and is joined to the base with exactly
        // one slash, so "/a/b/" becomes base + "/a/b".
        val url = if (path == null) {
            baseUrl + "/log/upload"
        } else {
            baseUrl + "/" + path.trim('/')
        }
        // Only openConnection is covered by runCatching. Inside onSuccess, any Exception is
        // caught, so the report still completes, and that path leaves errorMsg unset.
        runCatching {
            URL(url).openConnection() as HttpURLConnection
        }.onSuccess { connection ->
            try {
                configureConnection(connection, compressedBody)
                writeBody(connection, compressedBody)
                readResponse(connection, data, uuid)
            } catch (e: Exception) {
                logger.e("report data fail.", e)
                data.success = false
            } finally {
                connection.disconnect()
            }
        }.onFailure {
            logger.e("report data error. errorMsg：" + it.message, it)
            data.success = false
            data.errorMsg = it.message
        }
        return data
    }

    /**
     * Serialises the report to JSON. Fields missing on data fall back to local values: the startup
     * time for launchTime, the current session for sessionId, app info built from the package, and
     * device info built from the platform. Any exception during building is logged and yields
     * null.
     */
    private fun buildBody(data: ReportData, uuid: String): String? {
        return runCatching {
            val json = JSONObject().apply {
                put("eventId", data.eventId)
                put("eventTime", data.eventTime)
                put("launchTime", data.launchTime ?: startupTime.getEpochMillis())
                put("payload", data.payload)
                put("sdk", data.sdk.toJson())
                put("sampleRate", data.sampleRate)
                put("sessionId", resolveSessionId(data))
                put("protocolVersion", "1.0")
                put("platform", "android")
                put("utdid", UTDevice.getUtdid(appContext))
                put("uuid", uuid)
                put(
                    "app",
                    (data.appInfo ?: AppInfo(
                        name = appContext.packageName,
                        version = AppUtils.INSTANCE.getVersionName(appContext),
                        build = AppUtils.INSTANCE.getVersionCode(appContext),
                        channel = options.channel
                    )).toJson()
                )
                put(
                    "device",
                    (data.deviceInfo ?: run {
                        // Each privacy switch turns its value into "" instead of omitting the key,
                        // so the device object keeps the same fields whether or not the value was
                        // collected.
                        val deviceModel = if (PrivacySwitches.getInstance().isCollectDeviceModel()) {
                            Build.MODEL
                        } else {
                            ""
                        }
                        val osVersion = if (PrivacySwitches.getInstance().isCollectOsVersion()) {
                            Build.VERSION.RELEASE
                        } else {
                            ""
                        }
                        val language = DeviceUtils.getLanguage()
                        val screenResolution = if (PrivacySwitches.getInstance().isCollectScreenResolution()) {
                            DeviceUtils.getResolution(appContext)
                        } else {
                            ""
                        }
                        DeviceInfo(
                            brand = Build.BRAND,
                            model = deviceModel,
                            version = osVersion,
                            language = language,
                            resolution = screenResolution,
                            arch = DeviceUtils.getDeviceArchitecture(),
                            cores = DeviceUtils.getDeviceCores(),
                            ram = DeviceUtils.calculateTotalRamInBytes(appContext),
                            diskSpace = DeviceUtils.getDiskSpace(),
                            simulator = DeviceUtils.isEmulator(appContext),
                            state = DeviceUtils.getDeviceState(appContext),
                            manufacturer = Build.MANUFACTURER,
                            modelClass = if (PrivacySwitches.getInstance().isCollectDeviceModel()) Build.DEVICE else "",
                            jailbroken = DeviceUtils.isRooted(appContext)
                        )
                    }).toJson()
                )
                put(
                    "network",
                    JSONObject().apply {
                        // A single network-info switch gates both carrier and access type.
                        put(
                            "carrier",
                            if (PrivacySwitches.getInstance().isCollectNetworkInfo()) {
                                NetworkUtils.getCarrier(appContext)
                            } else {
                                ""
                            }
                        )
                        put(
                            "access",
                            if (PrivacySwitches.getInstance().isCollectNetworkInfo()) {
                                NetworkUtils.getNetworkType(appContext)
                            } else {
                                ""
                            }
                        )
                    }
                )
                // An explicit user object is sent only when it is non-empty. An empty JSONObject
                // on data still blocks the global UserInfo fallback, because the else branch is
                // then skipped.
                val userInfo = data.user
                if (userInfo != null) {
                    if (userInfo.length() > 0) {
                        put("user", userInfo)
                    }
                } else {
                    // The fallback is used when either id or nick is set; the missing one is sent
                    // as "".
                    if (!TextUtils.isEmpty(UserInfo.userId) || !TextUtils.isEmpty(UserInfo.userNick)) {
                        put(
                            "user",
                            JSONObject().apply {
                                put("id", UserInfo.userId.orEmpty())
                                put("nick", UserInfo.userNick.orEmpty())
                            }
                        )
                    }
                }
                // Stamped when the body is built, so it can differ from eventTime and changes on
                // every retry of the same data.
                put("clientTime", System.currentTimeMillis())
            }
            json.toString()
        }.onFailure {
            logger.e(
                "report body build error. eventId=" + data.eventId +
                    ", sessionId=" + data.sessionId + ", errorMsg=" + it.message
            )
        }.getOrNull()
    }

    /**
     * A null or empty sessionId on data falls back to the current session's id. The failure log in
     * uploadReport prints the raw value instead.
     */
    private fun resolveSessionId(data: ReportData): String? {
        return if (TextUtils.isEmpty(data.sessionId)) {
            session.getSessionId()
        } else {
            data.sessionId
        }
    }

    /**
     * finish writes the remaining compressed data and the gzip trailer, so the bytes read from
     * output just after are complete even though the stream is not closed yet.
     */
    private fun gzip(content: String): ByteArray? {
        return runCatching {
            ByteArrayOutputStream().use { output ->
                GZIPOutputStream(output).use { gzipStream ->
                    gzipStream.write(content.toByteArray(Charsets.UTF_8))
                    gzipStream.finish()
                    output.toByteArray()
                }
            }
        }.onFailure {
            logger.e("report body zip error. errorMsg：" + it.message)
        }.getOrNull()
    }

    /**
     * The MD5 is computed over the compressed bytes, exactly what writeBody sends, and appended to
     * appKey before the HMAC keyed with appSecret. Any change to the body after signing would
     * invalidate the signature.
     */
    private fun signBody(body: ByteArray): String {
        val bodyMd5 = HmacUtils.getMD5String(body)
        return HmacUtils.getHmac(options.appKey + bodyMd5, options.appSecret)
    }

    /**
     * Request headers must be set here, before writeBody opens the output stream, because
     * HttpURLConnection rejects header changes once connected.
     */
    private fun configureConnection(connection: HttpURLConnection, compressedBody: ByteArray) {
        connection.readTimeout = 10000
        connection.connectTimeout = 10000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/octet-stream")
        connection.setRequestProperty("x-apm-app-key", options.appKey)
        connection.setRequestProperty(
            "x-apm-signature-algorithm",
            "EMAS-HMAC-V1"
        )
        connection.setRequestProperty(
            "x-apm-signature",
            signBody(compressedBody)
        )
        connection.setRequestProperty(
            "x-apm-compression",
            "gzip"
        )
    }

    private fun writeBody(connection: HttpURLConnection, compressedBody: ByteArray) {
        // use closes the output stream once the body has been written.
        connection.outputStream.use { outputStream ->
            outputStream.write(compressedBody)
            outputStream.flush()
        }
    }

    /**
     * Reading responseCode completes the request. Only 200 counts as success; any other status,
     * including other 2xx codes, marks the data failed.
     */
    private fun readResponse(
        connection: HttpURLConnection,
        data: ReportData,
        uuid: String
    ): ReportData {
        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            var response: String? = null
            // The body is read only when the caller asked for it. A read failure leaves response
            // null but keeps success true.
            if (data.needResponse) {
                response = runCatching {
                    connection.inputStream.use(::readText)
                }.getOrNull()
            }
            logger.d(
                "report data success. eventId=" + data.eventId + ", sessionId=" + resolveSessionId(data) +
                    ", uuid=" + uuid
            )
            data.success = true
            data.response = response
        } else {
            val errorMsg =
                runCatching { connection.errorStream.use(::readText) }.getOrNull().orEmpty()
            logger.e(
                "report data error. eventId=" + data.eventId + ", sessionId=" + resolveSessionId(data) +
                    ", uuid=" + uuid + ", responseCode=" + responseCode + ", errorMsg=" + errorMsg
            )
            data.success = false
            data.errorMsg = errorMsg
        }
        return data
    }

    /**
     * Line breaks are dropped because lines are joined without a separator: "a\nb" becomes "ab". A
     * null stream yields null.
     */
    private fun readText(stream: InputStream?): String? {
        if (stream == null) {
            return null
        }
        BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
            return reader.readLines().joinToString(separator = "")
        }
    }

    companion object {
        /**
         * Serves both as the default period and as the smallest positive period that is accepted,
         * in milliseconds.
         */
        private const val DEFAULT_PERIODICITY = 60000L
    }
}
