/*
 * Bridges Java log calls to a native log engine from the emas_rlog library, reached through a
 * handle that appenderOpen creates and appenderClose destroys. dispatch sends each line straight
 * to the engine once ApmLogger reports init state 2. Before that, it keeps up to 100 lines in a
 * cache that flushInitCache replays in order. Lines the native side emits come back through a sink
 * that forwards them to ApmLogger at warning level.
 */
package com.aliyun.emas.apm.remote.log.internal.jni;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.aliyun.emas.apm.remote.log.KeyManager;
import com.aliyun.emas.apm.remote.log.LogLevel;
import com.aliyun.emas.apm.remote.log.ApmLogger;

import java.util.ArrayList;
import java.util.List;

@Keep
public class TLogNative {
    /**
     * Once the cache holds this many entries, each further pre-init line evicts the oldest, so the
     * cache keeps the most recent 100.
     */
    private static final int MAX_CACHE_CAPACITY = 100;
    /**
     * Guards sInitCache and sInitCacheDropCount; being separate from the class monitor, queueing a
     * line never waits on a native call in progress.
     */
    private static final Object INIT_CACHE_LOCK = new Object();

    private static final List<LogEntry> sInitCache = new ArrayList<>();

    /**
     * True only while the default sink is inside ApmLogger.log on this thread; a nested native
     * callback in that window goes to Android Log instead of looping.
     */
    private static final ThreadLocal<Boolean> IN_NATIVE_LOG_CALLBACK = new ThreadLocal<>();
    private static final NativeLogSink DEFAULT_NATIVE_LOG_SINK = new NativeLogSink() {
        @Override
        public void onNativeLog(String formattedLog) {
            if (formattedLog == null) {
                return;
            }
            if (Boolean.TRUE.equals(IN_NATIVE_LOG_CALLBACK.get())) {
                // Avoid recursion when logger itself writes to native.
                Log.w("Apm-RemoteLog", formattedLog);
                return;
            }
            IN_NATIVE_LOG_CALLBACK.set(true);
            try {
                ApmLogger.getInstance().log(LogLevel.W, formattedLog);
            } finally {
                // Removed in finally so a throwing log call cannot leave the thread diverted to
                // Android Log for good.
                IN_NATIVE_LOG_CALLBACK.remove();
            }
        }
    };

    /**
     * Changed only under INIT_CACHE_LOCK and never reset, so the warning cadence counts drops
     * across every time the cache fills.
     */
    private static int sInitCacheDropCount = 0; // count num of abandon logs

    /**
     * Assigned only inside synchronized appenderOpen and appenderClose. Readers that pass it to
     * native code are synchronized too, so appenderClose cannot destroy the engine between their
     * check and their native call.
     */
    private static long sNativeHandle = 0; // native engine handle, 0 while not opened


    /**
     * One cached dispatch call; its fields are handed back to logWrite unchanged.
     */
    public static class LogEntry {
        public int level;
        public String tag;
        public String message;
        public String date;
        public String source;
    }

    /**
     * The sink is detached before the engine is destroyed. If either native call throws, the
     * handle stays non-zero and the error is only logged, so a later call tries again.
     */
    public static synchronized void appenderClose() {
        if (sNativeHandle == 0) {
            return;
        }

        try {
            nativeSetJavaLogSink(null);
            nativeDestroyEngine(sNativeHandle);
            sNativeHandle = 0;
        } catch (Throwable exception) {
            ApmLogger.getInstance().log(LogLevel.E, "appenderClose failure", exception);
        }
    }

    public static synchronized void appenderFlushData() {
        long target = sNativeHandle;
        if (target == 0) {
            return;
        }

        try {
            nativeFlush(target);
        } catch (UnsatisfiedLinkError error) {
            ApmLogger.getInstance().log(LogLevel.E, "appenderFlushData failure, unsatisfied link error", error);
        } catch (Exception exception) {
            ApmLogger.getInstance().log(LogLevel.E, "appenderFlushData failure", exception);
        }
    }

    /**
     * Opens at most one engine. It returns with the handle still 0 when an engine is already open,
     * the library fails to load, any of the three key strings is empty, creation returns 0, or
     * anything throws. Null directory and prefix become empty strings, and a failed sink
     * registration still leaves the engine open.
     */
    public static synchronized void appenderOpen(int level, String logDir, String namePrefix, long maxFileDay, int maxFileSize) {
        // ensure no duplicate open
        if (sNativeHandle != 0) {
            ApmLogger.getInstance().log(LogLevel.W, "appenderOpen called but engine is already initialized. Ignoring.");
            return;
        }

        try {
            System.loadLibrary("emas_rlog");
        } catch (Throwable t) {
            ApmLogger.getInstance().log(LogLevel.E, "load emas_rlog library failed", t);
            return;
        }

        try {
            // secret keys
            String securityKey = getSecurityKey();
            String rc4EncryptSecretyKeyValue = getRc4EncryptSecretyKeyValue();
            String rsaPublicKeyMd5Value = getRsaPublicKeyMd5Value();

            if (TextUtils.isEmpty(securityKey) || TextUtils.isEmpty(rc4EncryptSecretyKeyValue)
                    || TextUtils.isEmpty(rsaPublicKeyMd5Value)) {
                ApmLogger.getInstance().log(LogLevel.E, "appenderOpen failed: missing critical secret keys.");
                return;
            }

            String safeLogDir = (logDir == null) ? "" : logDir;
            String safeNamePrefix = (namePrefix == null) ? "" : namePrefix;

            // create engine
            long target = nativeCreateEngine(safeLogDir, maxFileSize, (int) maxFileDay, safeNamePrefix, securityKey, rc4EncryptSecretyKeyValue, rsaPublicKeyMd5Value);
            if (target != 0) { // avoid storing a handle if the create method failed internally
                sNativeHandle = target;

                try {
                    nativeSetJavaLogSink(DEFAULT_NATIVE_LOG_SINK);
                } catch (Throwable t) {
                    ApmLogger.getInstance().log(LogLevel.W, "register native log sink failed", t);
                }

                // Runs after the handle is stored because setLogLevel returns early while it is 0;
                // an exception here is caught below with the engine left open.
                setLogLevel(level);
            } else {
                ApmLogger.getInstance().log(LogLevel.E, "nativeCreateEngine returned 0 handle");
            }

        } catch (Throwable e) {
            ApmLogger.getInstance().log(LogLevel.E, "appenderOpen exception", e);
        }
    }

    /**
     * In state 2 the cache is drained before the new line, so cached lines are written first. If
     * no engine is open then, logWrite drops both the drained lines and the new one. In any other
     * state the line is only cached.
     */
    public static void dispatch(int level, String tag, String content, String date, String source) {
        if (ApmLogger.getInstance().getInitState() == 2) {
            flushInitCache();

            logWrite(level, tag, content, date, source);
        } else {
            synchronized (INIT_CACHE_LOCK) {
                List<LogEntry> cache = sInitCache;

                // Removing index 0 shifts the remaining 99 entries. For example, the 101st
                // pre-init line evicts the first, and warnings appear at drop counts 1, 100, 200
                // and so on.
                if (cache.size() >= MAX_CACHE_CAPACITY) {
                    try {
                        cache.remove(0); // drop oldest log

                        sInitCacheDropCount++;

                        // output info on the first drop and every 100 drops
                        if (sInitCacheDropCount == 1 || (sInitCacheDropCount % 100 == 0)) {
                            String dropLog = "init cache full, dropping oldest log. droppedCount="
                                    + sInitCacheDropCount;
                            ApmLogger.getInstance().log(LogLevel.W, dropLog);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                LogEntry entry = new LogEntry();
                entry.level = level;
                entry.tag = tag;
                entry.message = content;
                entry.date = date;
                entry.source = source;
                cache.add(entry);
            }
        }
    }


    /**
     * The cache is copied and cleared under the lock, then written outside it, so dispatch callers
     * are not held up by native writes; lines cached after the copy wait for the next flush.
     */
    public static void flushInitCache() {
        java.util.List<LogEntry> snapshot = null;

        synchronized (INIT_CACHE_LOCK) {
            List<LogEntry> cache = sInitCache;

            if (!cache.isEmpty()) {
                snapshot = new java.util.ArrayList<>(cache);
                cache.clear();
            }
        }

        if (snapshot != null) {
            ApmLogger.getInstance().log(LogLevel.D, "start flush log cache");

            for (LogEntry entry : snapshot) {
                logWrite(entry.level, entry.tag, entry.message, entry.date, entry.source);
            }
        }
    }

    /**
     * Encrypts ApmLogger's security key with KeyManager; any exception is logged and yields null,
     * which appenderOpen treats as a missing key.
     */
    public static String getRc4EncryptSecretyKeyValue() {
        String rc4EncryptSecretyKeyValue = null;

        try {
            rc4EncryptSecretyKeyValue = KeyManager.getInstance().encrypt(ApmLogger.getInstance().getSecurityKey());
        } catch (Exception e) {
            ApmLogger.getInstance().log(LogLevel.E, "please check rsa key", e);
        }

        return rc4EncryptSecretyKeyValue;
    }

    public static String getRsaPublicKeyMd5Value() {
        return KeyManager.getInstance().getPublicKeyMd5();
    }

    public static String getSecurityKey() {
        return ApmLogger.getInstance().getSecurityKey();
    }

    public static boolean isSoOpen() {
        return sNativeHandle != 0;
    }

    /**
     * Returns an empty array, never null, when no engine is open, days is 0 or negative, or the
     * native call gives null.
     */
    public static synchronized String[] listRecentDaysFiles(int days) {
        long target = sNativeHandle;
        if (target == 0 || days <= 0) {
            return new String[0];  // avoid return null
        }

        String[] resultArray = nativeListRecentDaysFiles(target, days);
        return (resultArray != null) ? resultArray : new String[0];
    }

    public static synchronized String[] listTimeRangeFiles(long start, long end) {
        long target = sNativeHandle;
        if (target == 0 || start > end) {
            return new String[0];  // avoid return null
        }

        String[] resultArray = nativeListTimeRangeFiles(target, start, end);
        return (resultArray != null) ? resultArray : new String[0];
    }

    /**
     * The date goes in the native key argument, the source in tid, and pid is always empty. Errors
     * are printed to the stack trace rather than sent through ApmLogger.
     */
    private static synchronized void logWrite(int level, String tag, String content, String date, String source) {
        long target = sNativeHandle;
        if (target == 0) {
            return;
        }

        try {
            int engineLevel = toEngineLogLevel(level);
            nativeWriteLog(target, engineLevel, date, tag, content, source, "");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike logWrite, native errors reach the caller; inside appenderOpen they are caught by its
     * outer handler.
     */
    public static synchronized void setLogLevel(int level) {
        long target = sNativeHandle;
        if (target == 0) {
            return;
        }

        int engineLevel = toEngineLogLevel(level);
        nativeSetLogLevel(target, engineLevel);
    }

    /*
     * JNI related functions
     */

    private static native long nativeCreateEngine(
            String logDir,
            int maxFileSize,
            int maxAliveTime,
            String namePrefix,
            String securityKey,
            String rc4EncryptSecretyKey,
            String rsaPublicKeyMd5Value
    );

    private static native void nativeDestroyEngine(long handle);

    private static native void nativeFlush(long handle);

    private static native void nativeSetLogLevel(long handle, int logLevel);

    /**
     * appenderClose passes null here to detach the sink.
     */
    private static native void nativeSetJavaLogSink(NativeLogSink sink);

    private static native void nativeWriteLog(
            long handle,
            int logLevel,
            String key,
            String tag,
            String message,
            String tid,
            String pid
    );

    // for retrieving metadata
    private static native String[] nativeListRecentDaysFiles(long handle, int days);

    private static native String[] nativeListTimeRangeFiles(long handle, long startMs, long endMs);

    /**
     * Engine numbers fall as severity rises, the reverse of Android's order: Log.DEBUG (3) becomes
     * 2 and Log.ERROR (6) becomes 0, while Log.ASSERT (7) falls to the default 4.
     */
    private static int toEngineLogLevel(int level) {
        // Java level: 2(VERBOSE) 3(DEBUG) 4(INFO) 5(WARN) 6(ERROR) -> engine level
        // Java INFO/WARN share one engine level, unknown levels map to 4
        switch (level) {
            case Log.VERBOSE:
                return 3;
            case Log.DEBUG:
                return 2;
            case Log.INFO:
            case Log.WARN:
                return 1;
            case Log.ERROR:
                return 0;
            default:
                return 4;
        }
    }
}
