/*
 * Reads the app's own version code and version name from the package manager through a shared
 * instance; any lookup failure is rethrown as is rather than wrapped.
 */
package com.aliyun.emas.apm.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * util class of app
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * get app version code
     *
     */
    public int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int code;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the long code is cast to int, which keeps only its low 32 bits and
                // drops any major version held in the upper bits.
                code = (int) packageInfo.getLongVersionCode();
            } else {
                code = packageInfo.versionCode;
            }
            return code;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * get app version name
     *
     */
    public String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Falls back to "0.0" when the package declares no version name.
            String name = "0.0";
            if (packageInfo.versionName != null) {
                name = packageInfo.versionName;
            }
            return name;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * rethrows the given throwable unchanged without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so checked exceptions propagate undeclared; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }

    public static final AppUtils INSTANCE = new AppUtils();
}
