package com.aliyun.emas.apm.mem.monitor;

import android.content.Context;

import androidx.annotation.NonNull;

import com.aliyun.emas.apm.SessionStore;

import java.io.File;

/**
 * The memory monitor's session store: a folder a session for its heap dump and side files, and
 * beside them the folder of the leak reports waiting for upload.
 */
public class FileStore extends SessionStore {

    public FileStore(@NonNull Context context) {
        super(context, ".mem");
    }

    @NonNull
    public File getSessionDir(@NonNull String sessionId) {
        return getSessionFile(sessionId);
    }

    @NonNull
    public File getSessionFile(@NonNull String sessionId, @NonNull String name) {
        return new File(getSessionFile(sessionId), name);
    }

    @NonNull
    public File getJavaLeakReportDir() {
        return getReportsDir();
    }
}
