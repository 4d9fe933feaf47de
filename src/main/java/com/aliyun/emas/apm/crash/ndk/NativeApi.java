package com.aliyun.emas.apm.crash.ndk;

import android.content.Context;
import android.content.res.AssetManager;

import com.aliyun.emas.apm.crash.internal.CrashAnalysisNativeHandler;

/**
 * The native crash handler: armed by initialize, it writes its files into dataPath and tells the
 * handler of a native crash.
 */
public interface NativeApi {
    static NativeApi create(Context context) {
        return new JniNativeApi(context);
    }

    void setNativeHandler(CrashAnalysisNativeHandler handler);

    /**
     * False when the native library is not to be had.
     */
    boolean initialize(String dataPath, AssetManager assetManager, boolean preferDex);
}
