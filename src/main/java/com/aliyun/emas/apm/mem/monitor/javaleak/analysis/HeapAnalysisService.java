/*
 * Turns a session's heap dumps into leak reports on a thread of its own. For each .hprof file in
 * the session folder, findLeaks opens the heap graph, lets LargeObjectDetector pick the leaking
 * objects, and converts each leak trace into JavaLeak and ReferencePath values. analyze then
 * merges these with the .sdk, .app and side files that share the dump's name prefix into one JSON
 * report. Any exception skips the remaining dumps and the enqueue. The session folder is deleted
 * either way.
 */
package com.aliyun.emas.apm.mem.monitor.javaleak.analysis;

import android.content.Context;

import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.mem.monitor.AnalysisConfig;
import com.aliyun.emas.apm.mem.monitor.FileStore;
import com.aliyun.emas.apm.mem.monitor.JavaLeak;
import com.aliyun.emas.apm.mem.monitor.JavaMemMonitor;
import com.aliyun.emas.apm.mem.monitor.LargeObjectDetector;
import com.aliyun.emas.apm.mem.monitor.Payload;
import com.aliyun.emas.apm.mem.monitor.ReferencePath;
import com.aliyun.emas.apm.mem.monitor.javaleak.send.JavaLeakService;
import com.aliyun.emas.apm.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import shark.CloseableHeapGraph;
import shark.FilteringLeakingObjectFinder;
import shark.HeapAnalysis;
import shark.HeapAnalysisSuccess;
import shark.HeapAnalyzer;
import shark.HprofHeapGraph;
import shark.HprofIndex;
import shark.LeakTrace;
import shark.LeakTraceReference;
import shark.MetadataExtractor;
import shark.OnAnalysisProgressListener;
import shark.ApplicationLeak;
import shark.internal.AndroidNativeSizeMapper;

/**
 * Analyses a session's heap dump: each object from the rule's largeObjectSize up is a leak, with
 * its path from a GC root. The leaks, with the dump's side files, become the session's leak report
 * (a file named after the session, its extension the event id), which JavaLeakService uploads.
 * The session's folder is deleted afterwards.
 */
public final class HeapAnalysisService {
    public static final Launcher launcher = new Launcher();

    /**
     * Suffixes of the per-dump files copied into the payload under the same key. Each is parsed as
     * any JSON value, object or array.
     */
    private static final String[] SIDE_FILES = {"device", "custom-keys", "internal-keys", "user", "network", "mem"};

    private HeapAnalysisService() {
    }

    public static final class Launcher {
        /**
         * Analyses on a thread of its own; sendOld goes on to JavaLeakService.
         */
        public void start(Context context, AnalysisConfig config, String sessionId, boolean sendOld) {
            // analyze runs wholly on the new thread, so start returns before any file is read.
            new Thread(() -> analyze(context, config, sessionId, sendOld), "ApmHeapAnalysis").start();
        }
    }

    static void analyze(Context context, AnalysisConfig config, String sessionId, boolean sendOld) {
        Logger logger = JavaMemMonitor.getInstance().getLogger();
        FileStore store = new FileStore(context);
        File dir = store.getSessionDir(sessionId);
        try {
            // listFiles returns null when the folder is missing. Iterating that null throws, which
            // lands in the catch, so nothing is enqueued and the delete below still runs.
            for (File hprof : dir.listFiles((folder, name) -> name.endsWith(".hprof"))) {
                // The dump's name without .hprof must parse as a long; otherwise the catch ends
                // the analysis. The same prefix finds its side files, e.g. 123.hprof pairs with
                // 123.sdk, 123.app and 123.device.
                String prefix = FilesKt.getNameWithoutExtension(hprof);
                Payload payload = new Payload("java", Long.parseLong(prefix), findLeaks(hprof, config), "mem_leak");
                JSONObject payloadJson = Payload.Companion.toJson(payload);
                // The .sdk and .app files are required: if one is missing, readText throws and the
                // whole analysis ends in the catch.
                JSONObject report = new JSONObject()
                        .put("payload", payloadJson)
                        .put("eventTime", payload.getStartAt())
                        .put("sampleRate", config.getSampleRate())
                        .put("sdk", new JSONObject(read(dir, prefix + ".sdk")))
                        .put("app", new JSONObject(read(dir, prefix + ".app")));
                // Side files are added to payloadJson after it was put into report. The report
                // holds that same object, so they still appear in the written text.
                for (String side : SIDE_FILES) {
                    if (new File(dir, prefix + "." + side).exists()) {
                        payloadJson.put(side, new JSONTokener(read(dir, prefix + "." + side)).nextValue());
                    }
                }
                // getJSONArray throws when no internal-keys file was present, so that file is in
                // effect required as well.
                JSONArray internalKeys = payloadJson.getJSONArray("internal-keys");
                for (int i = 0; i < internalKeys.length(); i++) {
                    // The string value of a launchTime entry is copied to the report's top level
                    // as a number. If several entries match, the last one wins.
                    if (internalKeys.getJSONObject(i).getString("key").equals("launchTime")) {
                        report.put("launchTime", Long.parseLong(internalKeys.getJSONObject(i).getString("value")));
                    }
                }
                File reportFile = new File(store.getJavaLeakReportDir(), sessionId + "." + payload.getEventType());
                FilesKt.writeText(reportFile, report.toString(), Charsets.UTF_8);
                logger.d("heap analysis found " + payload.getLeaks().size() + " leaks for session=" + sessionId);
            }
            // Reached only if every dump was analysed without an exception. sendOld is passed
            // through unchanged.
            JavaLeakService.Companion.enqueue(context, sessionId, sendOld);
        } catch (Exception e) {
            logger.e("analysis heap failed for session=" + sessionId, e);
        } finally {
            // Runs on success and failure alike, so a dump whose analysis failed is gone and
            // cannot be analysed again.
            FileUtils.INSTANCE.delete(dir);
        }
    }

    private static String read(File dir, String name) {
        return FilesKt.readText(new File(dir, name), Charsets.UTF_8);
    }

    private static List<JavaLeak> findLeaks(File hprof, AnalysisConfig config) throws Exception {
        // Indexes the default GC root tags. Try-with-resources closes the graph on return and on
        // any exception.
        try (CloseableHeapGraph graph = HprofHeapGraph.Companion.openHeapGraph(hprof, null,
                HprofIndex.Companion.defaultIndexedGcRootTags())) {
            // native sizes by object id, which the detector adds to Bitmap instances
            LargeObjectDetector detector = new LargeObjectDetector(new AndroidNativeSizeMapper(graph).mapNativeSizes(),
                    config.getLargeObjectSize());
            // The detector serves both as the leaking-object finder and as the object inspector.
            // The reference matcher list is empty, so no reference is ignored, and true makes the
            // traces carry retained sizes.
            HeapAnalysis analysis = new HeapAnalyzer(OnAnalysisProgressListener.Companion.getNO_OP()).analyze(hprof, graph,
                    new FilteringLeakingObjectFinder(Collections.singletonList(detector)), Collections.emptyList(), true,
                    Collections.singletonList(detector), MetadataExtractor.Companion.getNO_OP());
            // A failed analysis is turned into an exception, so analyze logs it and writes no
            // report for this dump or any later one.
            if (!(analysis instanceof HeapAnalysisSuccess)) {
                throw new Exception("heap analysis failed: " + analysis);
            }
            List<JavaLeak> leaks = new ArrayList<>();
            // Only application leaks are read. Library leaks need reference matchers, and none
            // were passed.
            for (ApplicationLeak leak : ((HeapAnalysisSuccess) analysis).getApplicationLeaks()) {
                for (LeakTrace trace : leak.getLeakTraces()) {
                    List<ReferencePath> path = new ArrayList<>();
                    // One ReferencePath per step from the GC root toward the leaking object, in
                    // trace order, each describing the object that holds the reference.
                    for (LeakTraceReference reference : trace.getReferencePath()) {
                        path.add(new ReferencePath(reference.getOwningClassName(), reference.getReferenceDisplayName(),
                                reference.getReferenceType().name(), reference.getOriginObject().getLeakingStatus(),
                                reference.getOriginObject().getLeakingStatusReason(), reference.getOriginObject().getTypeName(),
                                reference.getOriginObject().getRetainedHeapByteSize(),
                                reference.getOriginObject().getRetainedObjectCount()));
                    }
                    // One JavaLeak per trace, so an ApplicationLeak that groups several traces
                    // yields several entries with the same description.
                    leaks.add(new JavaLeak(trace.getGcRootType().getDescription(), leak.getShortDescription(),
                            trace.getLeakingObject().getLeakingStatusReason(), trace.getLeakingObject().getClassName(),
                            trace.getRetainedHeapByteSize(), trace.getRetainedObjectCount(), trace.getSignature(), path));
                }
            }
            return leaks;
        }
    }
}
