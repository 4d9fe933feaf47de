/*
 * Bridges the app to the crash-analysis native library. initialize stores the data path, builds
 * the APK and library search paths for the device ABI, loads the library once and passes the paths
 * to nativeInit. When the native side calls onNativeCrash, a memory-info JSON and a JSON of the
 * crashing thread's Java stack are written into the data path, then the registered handler is
 * told. All state sits in static volatile fields, so the latest context and data path apply
 * everywhere. Crash-time writes log failures instead of throwing.
 */
package com.aliyun.emas.apm.crash.ndk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.aliyun.emas.apm.crash.internal.CrashAnalysisNativeHandler;
import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.util.MemInfoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JNI 层的 Native 能力包装类，负责加载 native 库并桥接 native 崩溃回调。
 */
class JniNativeApi implements NativeApi {

    /**
     * native 库是否加载成功。
     */
    public static volatile boolean libraryLoaded;
    /**
     * 加载检查是否已经执行。
     */
    public static volatile boolean libraryChecked;

    /**
     * Read in onNativeCrash. While it is null, a crash is still written to disk, but no handler is
     * notified.
     */
    public static volatile CrashAnalysisNativeHandler nativeHandler;

    /**
     * Set by initialize. Until then getWritableDataDir sees it as empty, and crash-time writes are
     * skipped.
     */
    public static volatile String dataPath;

    public static volatile Context appContext;

    /**
     * Matches by lowercased suffix, so both app.apk and APP.APK pass.
     */
    public static final FilenameFilter apkFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.toLowerCase().endsWith(".apk");
        }
    };

    /**
     * 初始化一个 JniNativeApi 对象，优先保存 ApplicationContext。
     */
    public JniNativeApi(Context context) {
        Context applicationContext = null;
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
        // Uses the given context when getApplicationContext returns null. Because the field is
        // static, each new instance replaces the context every caller sees.
        appContext = applicationContext != null ? applicationContext : context;
    }

    /**
     * 获取可写入且非空的 dataPath 目录。
     */
    public static File getWritableDataDir(String label) {
        String dataPathVar = dataPath;
        // Null and empty paths are both rejected, and each rejection logs the label so the two
        // writers can be told apart.
        if (TextUtils.isEmpty(dataPathVar)) {
            Logger.getLogger().d("Empty dataPath for " + label);
            return null;
        }

        File dataDir = new File(dataPathVar);
        if (!dataDir.exists() || !dataDir.isDirectory()) {
            Logger.getLogger().d("DataPath not found or not a directory for " + label + " -> " + dataPathVar);
            return null;
        }

        if (!dataDir.canWrite()) {
            Logger.getLogger().d("DataPath not writable for " + label + " -> " + dataPathVar);
            return null;
        }
        return dataDir;
    }

    /**
     * getPackageInfo 使用的标志位。
     */
    public static int getPackageInfoFlags() {
        return 9*1024;
    }

    /**
     * 是否加入 split APK 与动态功能模块的 APK。
     */
    public static boolean includeDynamicFeatures() {
        return true;
    }

    /**
     * 抓当前进程 meminfo。
     */
    public static void writeMemInfo() {
        final File dir = getWritableDataDir("meminfo");
        if (dir == null) {
            return;
        }
        // Starts as an empty JSON object, so a failed collection still produces a memory_info
        // file.
        String json = "{}";

        try {
            json = new MemInfoUtils().getMemInfoJson().toString();
        } catch (Throwable t) {
            // 不影响其他步骤
            Logger.getLogger().d("Collection failed in native crash; writing empty JSON", t);
        }
        writeFile(new File(dir, "memory_info"), json, "meminfo");
    }

    /**
     * Native 层捕获到 crash 后会回调该方法。
     */
    @Keep
    public static void onNativeCrash(int tid) {
        Logger.getLogger().d("Handling native crash via JNI native bridge. tid=" + tid);
        // Memory info is written before the Java stack, and the handler is notified only after
        // both write attempts have ended.
        writeMemInfo();
        writeJavaStack(tid);
        if (nativeHandler != null) {
            nativeHandler.onNativeCaught();
        }
    }

    @Override
    public void setNativeHandler(CrashAnalysisNativeHandler handler) {
        nativeHandler = handler;
    }

    /**
     * 加载动态库 crash-analysis，可能会触发 UnsatisfiedLinkError。
     *
     * @return 加载是否成功。
     */
    public static boolean loadNativeLibrary() {
        // Fast path without the lock. libraryLoaded is written before libraryChecked, and both are
        // volatile, so a true libraryChecked guarantees the loaded flag is already visible.
        if (libraryChecked) {
            return libraryLoaded;
        }

        synchronized (JniNativeApi.class) {
            // Rechecked under the class lock so concurrent first callers load only once. A failed
            // load is cached as well and never retried.
            if (!libraryChecked) {
                try {
                    System.loadLibrary("crash-analysis");
                    libraryLoaded = true;
                } catch (UnsatisfiedLinkError e) {
                    Logger.getLogger().e("libcrash-analysis could not be loaded. This APK may not have been compiled for this device's architecture. NDK crashes will not be reported to ApmCrashAnalysis:\n"+ e.getLocalizedMessage());
                    libraryLoaded = false;
                }
                libraryChecked = true;
            }
            return libraryLoaded;
        }
    }

    /**
     * 采集 tid 对应的 Java 线程堆栈并写入 dataPath。
     */
    public static void writeJavaStack(int tid) {
        // Zero and negative ids are rejected before any file work.
        if (tid <= 0) {
            Logger.getLogger().d("Invalid tid for java stack capture: " + tid);
            return;
        }
        final File dir = getWritableDataDir("javastack");
        if (dir == null) {
            return;
        }
        final String json = buildThreadStackJson(tid);
        // Null here stands for every failure in buildThreadStackJson: no threads, no matching
        // thread, an empty stack or a JSON error.
        if (TextUtils.isEmpty(json)) {
            Logger.getLogger().d("No Java stack captured for tid=" + tid);
            return;
        }
        writeFile(new File(dir, ".javastack"), json, "javastack");
    }

    /**
     * 组装 APK 路径列表与 native 库搜索路径列表。
     *
     * @param abi 目标 ABI
     */
    public String[] composeLibraryPaths(String abi) {
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), getPackageInfoFlags());

            // 应用自身、split 与共享库的 APK
            List<String> systemApks = new ArrayList<String>(10);
            // The base APK comes first, then split and dynamic-feature APKs, then shared library
            // files; this order is kept in the first returned string.
            systemApks.add(packageInfo.applicationInfo.sourceDir);
            if (includeDynamicFeatures()) {
                addSplitApks(systemApks, packageInfo);
            }
            String[] sharedLibraryFiles = packageInfo.applicationInfo.sharedLibraryFiles;
            if (sharedLibraryFiles != null) {
                Collections.addAll(systemApks, sharedLibraryFiles);
            }

            // native 库搜索路径
            List<String> libraryRootList = new ArrayList<String>(10);
            File nativeLibraryDir = new File(packageInfo.applicationInfo.nativeLibraryDir);
            File parentDir = nativeLibraryDir.getParentFile();
            if (parentDir != null) {
                // Roots derive from the parent of nativeLibraryDir. With nativeLibraryDir
                // /data/app/x/lib/arm64 and abi arm64-v8a, this adds /data/app/x/lib/arm64-v8a and
                // then /data/app/x/lib/arm64.
                libraryRootList.add(new File(parentDir, abi).getPath());
                // arm64 is tested first because arm64 ABIs also start with arm. armeabi-v7a adds
                // the arm directory, and x86 adds no extra entry.
                if (abi.startsWith("arm64")) {
                    libraryRootList.add(new File(parentDir, "arm64").getPath());
                } else if (abi.startsWith("arm")) {
                    libraryRootList.add(new File(parentDir, "arm").getPath());
                }
            }

            for (String apkPath : systemApks) {
                // Only entries ending in .apk get the in-archive form, e.g.
                // base.apk!/lib/arm64-v8a.
                if (apkPath.endsWith(".apk")) {
                    libraryRootList.add(apkPath + "!/lib/" + abi);
                }
            }

            // java.library.path and nativeLibraryDir come last in the root list, after the ABI
            // directories and in-APK paths.
            libraryRootList.add(System.getProperty("java.library.path"));
            libraryRootList.add(packageInfo.applicationInfo.nativeLibraryDir);

            final String splitDelimiter = File.pathSeparator;
            // Returns exactly two strings, the APK paths and then the library roots, each joined
            // with File.pathSeparator.
            return new String[]{TextUtils.join(splitDelimiter, systemApks), TextUtils.join(splitDelimiter, libraryRootList)};
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getLogger().e("Unable to compose package paths", e);
            // A missing package is rethrown unchecked, so initialize throws instead of returning
            // false.
            throw new RuntimeException(e);
        }
    }

    /**
     * 将目标名称与当前包名做相等或后缀匹配判定。
     */
    public static boolean matchesPackageName(String packageName) {
        if (TextUtils.isEmpty(packageName) || appContext == null) {
            return false;
        }
        String myPkgName = appContext.getPackageName();
        if (TextUtils.isEmpty(myPkgName)) {
            return false;
        }
        if (myPkgName.equals(packageName)) {
            return true;
        }
        // Besides exact equality, either name may be a suffix of the other: package
        // com.example.app matches ample.app, and ample.app matches com.example.app.
        return myPkgName.endsWith(packageName) || packageName.endsWith(myPkgName);
    }

    @Override
    public boolean initialize(final String dataPath, final AssetManager assetManager, final boolean preferDex) {
        // Stored statically first; this is the directory that later crash-time writes use.
        JniNativeApi.dataPath = dataPath;
        final String[] packages = composeLibraryPaths(Build.CPU_ABI);
        if (packages.length < 2) {
            return false;
        } else {
            final String pkgPath = packages[0];
            final String libPath = packages[1];
            final boolean nativeLoaded = loadNativeLibrary();
            // nativeInit runs only when the library loaded. Its parameters are, in order, pkgPath,
            // libPath, dataPath and "1" or "0" for preferDex.
            return nativeLoaded && nativeInit(new String[]{pkgPath, libPath, dataPath, preferDex ? "1" : "0"}, assetManager);
        }
    }

    public static void writeFile(final File file, final String content, final String label) {
        FileOutputStream out = null;
        try {
            // Opened in overwrite mode, so a later crash replaces the previous file.
            out = new FileOutputStream(file, false);
            out.write(content.getBytes("UTF-8"));
            out.write('\n');
            // The content gets a trailing newline, and the descriptor is synced so the bytes reach
            // storage before onNativeCrash notifies the handler.
            out.getFD().sync();
        } catch (Throwable t) {
            Logger.getLogger().d("Write failed in native crash for " + label, t);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
        }
    }

    public static String buildThreadStackJson(int tid) {
        Map<Thread, StackTraceElement[]> allStacks = Thread.getAllStackTraces();
        if (allStacks == null || allStacks.isEmpty()) {
            return null;
        }
        // The Java thread is found by the name read from the kernel's comm entry for tid, not by
        // any id.
        String threadName = readThreadName(tid);
        Thread targetThread = findThread(allStacks, tid, threadName);
        if (targetThread == null) {
            Logger.getLogger().d("Unable to find Java thread for tid=" + tid + " name=" + threadName);
            return null;
        }
        StackTraceElement[] frames = allStacks.get(targetThread);
        if (frames == null || frames.length == 0) {
            Logger.getLogger().d("Empty Java stack for thread " + targetThread.getName());
            return null;
        }
        try {
            JSONObject root = new JSONObject();
            root.put("name", targetThread.getName());
            JSONArray frameArray = new JSONArray();
            for (StackTraceElement frame : frames) {
                frameArray.put(toJsonFrame(frame));
            }
            root.put("frames", frameArray);
            return root.toString();
        } catch (JSONException exception) {
            Logger.getLogger().d("Failed to serialize Java stack JSON", exception);
            return null;
        }
    }

    public static Thread findThread(Map<Thread, StackTraceElement[]> stacks, int tid, String threadName) {
        if (!TextUtils.isEmpty(threadName)) {
            // Exact name matches win over prefix matches. With threads worker-1 and worker-10, the
            // target worker-1 picks worker-1 even if worker-10 is seen first.
            for (Thread thread : stacks.keySet()) {
                if (threadName.equals(thread.getName())) {
                    return thread;
                }
            }
            for (Thread thread : stacks.keySet()) {
                String name = thread.getName();
                if (name != null && name.startsWith(threadName)) {
                    return thread;
                }
            }
        }
        // With no name or no match, the main thread is returned only when tid equals the process
        // id or the name matches the package; otherwise the result is null.
        return findMainThreadForTid(tid, threadName);
    }

    public static JSONObject toJsonFrame(StackTraceElement element) throws JSONException {
        JSONObject frame = new JSONObject();
        frame.put("pc", 0); // 占位符
        frame.put("symbol", formatFrameSymbol(element));
        frame.put("file", nullToEmpty(element.getFileName()));
        // Negative line numbers, such as those reported for native methods, are stored as 0.
        frame.put("offset", Math.max(0, element.getLineNumber()));
        frame.put("importance", 4);
        return frame;
    }

    public static String formatFrameSymbol(StackTraceElement element) {
        String className = element.getClassName();
        String methodName = element.getMethodName();
        if (TextUtils.isEmpty(className)) {
            // With no class name only the method name is used, with null turned into empty;
            // otherwise the form is Class.method, e.g. java.lang.Thread.sleep.
            return nullToEmpty(methodName);
        }
        if (TextUtils.isEmpty(methodName)) {
            return className;
        }
        return className + "." + methodName;
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String readThreadName(int tid) {
        // Reads the kernel name of thread tid in this process. A missing task or a read error
        // yields null.
        File commFile = new File("/proc/self/task/" + tid + "/comm");
        try (BufferedReader reader = new BufferedReader(new FileReader(commFile))) {
            String line = reader.readLine();
            return line != null ? line.trim() : null;
        } catch (IOException ignore) {
            return null;
        }
    }

    public static Thread findMainThreadForTid(int tid, String threadName) {
        Thread main = getMainThread();
        if (main == null) {
            return null;
        }
        // On Linux the main thread's tid equals the process id, so a crash with tid equal to the
        // pid maps to the main thread.
        if (tid == android.os.Process.myPid()) {
            return main;
        }
        if (!TextUtils.isEmpty(threadName) && matchesPackageName(threadName)) {
            return main;
        }
        return null;
    }

    public static Thread getMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        return mainLooper != null ? mainLooper.getThread() : null;
    }

    public static void addSplitApks(List<String> apkList, PackageInfo packageInfo) {
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        if (splitSourceDirs != null) {
            Collections.addAll(apkList, splitSourceDirs);
        }

        final String formatString = "files/splitcompat/%s/verified-splits";
        // Dynamic feature APKs are looked for under
        // dataDir/files/splitcompat/<version>/verified-splits; version code 42 gives
        // files/splitcompat/42/verified-splits.
        File verifiedSplits = new File(applicationInfo.dataDir, String.format(formatString, getVersionString(packageInfo)));
        if (!verifiedSplits.exists()) {
            Logger.getLogger().d("No dynamic features found at " + verifiedSplits.getAbsolutePath());
            return;
        }

        File[] dynamicFeatures = verifiedSplits.listFiles(apkFilter);
        // listFiles returns null on an I/O error or when the path is not a directory. That case is
        // treated as an empty array, so the log reads Found 0 APKs.
        if (dynamicFeatures == null) {
            dynamicFeatures = new File[0];
        }

        Logger.getLogger().d("Found " + dynamicFeatures.length + " APKs in " + verifiedSplits.getAbsolutePath());
        for (File apk : dynamicFeatures) {
            Logger.getLogger().d("Adding " + apk.getName() + " to classpath.");
            apkList.add(apk.getAbsolutePath());
        }
    }

    public static String getVersionString(PackageInfo packageInfo) {
        // From Android P the long version code is used, which also carries the major version bits;
        // earlier releases use the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Long.toString(packageInfo.getLongVersionCode()) : Integer.toString(packageInfo.versionCode);
    }

    /**
     * Native 初始化入口。
     */
    private native boolean nativeInit(String[] params, Object assetManager);

}
