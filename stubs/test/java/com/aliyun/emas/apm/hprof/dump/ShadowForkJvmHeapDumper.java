package com.aliyun.emas.apm.hprof.dump;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library emas-hprof-dump (not to be had here): forkDump writes a heap
 * dump of the live objects of this process to the path, in the hprof format the analysis reads.
 */
@Implements(ForkJvmHeapDumper.class)
public class ShadowForkJvmHeapDumper {
    @Implementation
    protected void nativeInit() {
    }

    @Implementation
    protected boolean forkDump(String path, boolean hookDump) {
        try {
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(path, true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
