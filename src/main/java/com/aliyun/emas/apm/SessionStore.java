package com.aliyun.emas.apm;

import android.content.Context;

import androidx.annotation.NonNull;

import com.aliyun.emas.apm.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * One store of sessions under the app's files: a folder a session, named by its id, and beside
 * them the folder of the reports the finished sessions became.
 */
public class SessionStore {
    private final File sessionsDir;
    private final File reportsDir;

    public SessionStore(@NonNull Context context, @NonNull String name) {
        File root = new File(context.getFilesDir(), "emas-apm" + name);
        sessionsDir = new File(root, "sessions");
        reportsDir = new File(root, "reports");
    }

    /**
     * The session's folder, made when it does not exist yet.
     */
    @NonNull
    public File getSessionFile(@NonNull String sessionId) {
        File file = new File(sessionsDir, sessionId);
        file.mkdirs();
        return file;
    }

    @NonNull
    public Set<String> getSessionIds() {
        String[] names = sessionsDir.list();
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }

    public void deleteSession(@NonNull String sessionId) {
        FileUtils.INSTANCE.delete(new File(sessionsDir, sessionId));
    }

    @NonNull
    public File getReportsDir() {
        reportsDir.mkdirs();
        return reportsDir;
    }
}
