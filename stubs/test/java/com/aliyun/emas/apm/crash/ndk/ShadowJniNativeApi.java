package com.aliyun.emas.apm.crash.ndk;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native crash library crash-analysis (not to be had), as a Robolectric shadow of
 * JniNativeApi's natives. nativeInit arms it with the paths it is given (APK paths, library paths,
 * data folder, the preferDex flag). crash() is the crash it is told of: on the crashing thread it
 * calls JniNativeApi.onNativeCrash with that thread's kernel id, as the library's signal handler
 * does once armed.
 */
@Implements(JniNativeApi.class)
public class ShadowJniNativeApi {
    private static volatile String[] armed;

    @Implementation
    protected boolean nativeInit(String[] params, Object assetManager) {
        armed = params.clone();
        return true;
    }

    /**
     * The paths it was armed with, or null.
     */
    public static String[] armedWith() {
        return armed;
    }

    /**
     * Raises a native crash on the calling thread; false when not armed.
     */
    public static boolean crash() throws IOException {
        if (armed == null) {
            return false;
        }
        Path self = Paths.get("/proc/thread-self").toRealPath();
        JniNativeApi.onNativeCrash(Integer.parseInt(self.getFileName().toString()));
        return true;
    }

    @Resetter
    public static void reset() {
        armed = null;
    }
}
