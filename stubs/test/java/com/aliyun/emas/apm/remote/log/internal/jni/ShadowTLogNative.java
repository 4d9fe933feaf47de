/*
 * Stand-in for the native log engine emas_rlog behind TLogNative, which is not to be had: a plain
 * engine that writes each entry it keeps (those at or below its level, in the engine's order where
 * 0 is error) as a line of text to the day's file in its folder, named prefix_yyyyMMdd_n.log, and
 * starts the day's next file once one reaches the size it is given. Files older than their days
 * are deleted when the engine opens. It lists the files of the recent days, and those whose day
 * meets a time range. The keys it is given are not used: its files are not encrypted.
 */
package com.aliyun.emas.apm.remote.log.internal.jni;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TLogNative.class, isInAndroidSdk = false)
public class ShadowTLogNative {
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Engine> engines = new ConcurrentHashMap<>();

    private static class Engine {
        File dir;
        String prefix;
        long maxFileSize;
        volatile int level;
    }

    @Implementation
    protected static long nativeCreateEngine(String logDir, int maxFileSize, int maxAliveTime, String namePrefix,
            String securityKey, String rc4EncryptSecretyKey, String rsaPublicKeyMd5Value) {
        Engine engine = new Engine();
        engine.dir = new File(logDir);
        engine.prefix = namePrefix;
        engine.maxFileSize = maxFileSize;
        if (!engine.dir.isDirectory() && !engine.dir.mkdirs()) {
            return 0;
        }
        long oldest = startOfDay(new Date().getTime()) - (maxAliveTime - 1) * DAY;
        for (File file : files(engine)) {
            if (dayOf(engine, file) < oldest) {
                file.delete();
            }
        }
        long handle = handles.incrementAndGet();
        engines.put(handle, engine);
        return handle;
    }

    @Implementation
    protected static void nativeDestroyEngine(long handle) {
        engines.remove(handle);
    }

    @Implementation
    protected static void nativeFlush(long handle) {
        // each entry is written as it comes: nothing is held back
    }

    @Implementation
    protected static void nativeSetLogLevel(long handle, int logLevel) {
        engines.get(handle).level = logLevel;
    }

    @Implementation
    protected static void nativeSetJavaLogSink(NativeLogSink sink) {
    }

    @Implementation
    protected static synchronized void nativeWriteLog(long handle, int logLevel, String key, String tag, String message,
            String tid, String pid) throws IOException {
        Engine engine = engines.get(handle);
        if (engine == null || logLevel > engine.level) {
            return;
        }
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File file;
        int index = 0;
        do {
            file = new File(engine.dir, engine.prefix + "_" + day + "_" + index++ + ".log");
        } while (engine.maxFileSize > 0 && file.length() >= engine.maxFileSize);
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(key + " " + logLevel + " " + tag + " [" + tid + "] " + message + "\n");
        }
    }

    @Implementation
    protected static String[] nativeListRecentDaysFiles(long handle, int days) {
        long start = startOfDay(new Date().getTime()) - (days - 1) * DAY;
        return nativeListTimeRangeFiles(handle, start, Long.MAX_VALUE);
    }

    @Implementation
    protected static String[] nativeListTimeRangeFiles(long handle, long startMs, long endMs) {
        Engine engine = engines.get(handle);
        List<String> paths = new ArrayList<>();
        for (File file : files(engine)) {
            long day = dayOf(engine, file);
            if (day <= endMs && day + DAY > startMs) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths.toArray(new String[0]);
    }

    private static List<File> files(Engine engine) {
        File[] files = engine.dir.listFiles((dir, name) -> name.startsWith(engine.prefix + "_") && name.endsWith(".log"));
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort(null);
        return list;
    }

    /** The start of the file's day, from its name; files not so named count as the oldest. */
    private static long dayOf(Engine engine, File file) {
        String name = file.getName().substring(engine.prefix.length() + 1);
        try {
            return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(name.substring(0, Math.min(8, name.length()))).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    private static long startOfDay(long time) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            return format.parse(format.format(new Date(time))).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
