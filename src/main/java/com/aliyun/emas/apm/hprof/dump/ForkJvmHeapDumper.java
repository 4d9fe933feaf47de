/*
 * Asks a native library to write a memory snapshot to a given path, through one shared instance.
 * The dump method is synchronized, so the lazy library load and the nativeInit call that follows
 * it run for one caller at a time. It returns false when the library cannot be loaded or the path
 * is empty; otherwise it returns the result of the native forkDump, with hookDump set to true.
 */
package com.aliyun.emas.apm.hprof.dump;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * 单例模式，支持apm的内存快照能力。
 */
public class ForkJvmHeapDumper {

    private boolean loaded;

    /**
     * If loading fails, loaded stays false, so the next dump call tries to load again. nativeInit
     * runs only after a successful load.
     */
    private void loadNativeLibrary() {
        if (!loaded) {
            try {
                System.loadLibrary("emas-hprof-dump");
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                Log.e("Apm", "load emas-hprof-dump failed", e);
            }

            if (loaded) {
                nativeInit();
            }
        }
    }

    @NonNull
    public static ForkJvmHeapDumper getInstance() {
        return SingletonHolder.getInstance();
    }

    private ForkJvmHeapDumper() {
    }

    public synchronized boolean dump(@NonNull String path) {
        loadNativeLibrary();
        if (!loaded) {
            return false;
        }
        if (TextUtils.isEmpty(path)) {
            return  false;
        }

        return forkDump(path, true);
    }

    private native boolean forkDump(@NonNull String path, boolean hookDump);

    private native void nativeInit();

    public static abstract class SingletonHolder {
        private static final ForkJvmHeapDumper instance = new ForkJvmHeapDumper();

        public static ForkJvmHeapDumper getInstance() {
            return instance;
        }
    }
}
