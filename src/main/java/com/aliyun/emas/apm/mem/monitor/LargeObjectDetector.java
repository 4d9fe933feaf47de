package com.aliyun.emas.apm.mem.monitor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

import shark.FilteringLeakingObjectFinder;
import shark.HeapObject;
import shark.ObjectInspector;
import shark.ObjectReporter;

/**
 * Reports heap objects whose size reaches the threshold. A HeapInstance of
 * android.graphics.Bitmap also gets the sizeMap entry keyed by its object id added to its byte size.
 */
public final class LargeObjectDetector implements ObjectInspector, FilteringLeakingObjectFinder.LeakingObjectFilter {
    public static final LargeObjectDetectorCompanion Companion = new LargeObjectDetectorCompanion(null);
    // Extra sizes added to Bitmap instances, looked up per heap object.
    private final Map<Long, Integer> sizeMap;
    private final int threshold;

    public LargeObjectDetector(Map<Long, Integer> sizeMap, int threshold) {
        super();
        Intrinsics.checkNotNullParameter(sizeMap, "sizeMap");
        this.sizeMap = sizeMap;
        this.threshold = threshold;
    }

    // Falls back to 1 MiB when no positive threshold is configured.
    private final int effectiveThreshold() {
        int result;
        if (this.threshold > 0) {
            result = this.threshold;
        } else {
            result = 1048576;
        }

        return result;
    }

    @Override
    public void inspect(ObjectReporter reporter) {
        Intrinsics.checkNotNullParameter(reporter, "reporter");
        HeapObject heapObject = reporter.getHeapObject();
        HeapObject.HeapPrimitiveArray sizedObject = heapObject.getAsPrimitiveArray();
        // A primitive array is measured by its byte size. Otherwise only instances are measured,
        // and other kinds are skipped.
        if (sizedObject != null) {
            if (sizedObject.getByteSize() >= this.effectiveThreshold()) {
                reporter.getLeakingReasons().add("Large object used " + sizedObject.getByteSize() + " bytes");
            }

        } else {
            if (heapObject instanceof HeapObject.HeapInstance) {
                HeapObject.HeapInstance instance = (HeapObject.HeapInstance)heapObject;
                int size = instance.getByteSize();
                if (instance.instanceOf("android.graphics.Bitmap")) {
                    Integer extraSize = this.sizeMap.get(heapObject.getObjectId());
                    int bitmapExtra;
                    if (extraSize != null) {
                        // A missing key adds 0. Example: a byte size of 800000 plus an entry of 300000 gives
                        // 1100000, which is at least 1048576, so it is reported.
                        bitmapExtra = extraSize;
                    } else {
                        bitmapExtra = 0;
                    }

                    size = instance.getByteSize() + bitmapExtra;
                }

                if (size >= this.effectiveThreshold()) {
                    StringBuilder message = new StringBuilder();
                    reporter.getLeakingReasons().add(message.append("Large object used ").append(size).append(" bytes").toString());
                }
            }

        }
    }

    @Override
    public boolean isLeakingObject(HeapObject heapObject) {
        Intrinsics.checkNotNullParameter(heapObject, "heapObject");
        HeapObject.HeapPrimitiveArray sizedObject = heapObject.getAsPrimitiveArray();
        boolean leaking = false;
        if (sizedObject == null) {
            if (heapObject instanceof HeapObject.HeapInstance) {
                HeapObject.HeapInstance instance = (HeapObject.HeapInstance)heapObject;
                if (instance.instanceOf("android.graphics.Bitmap")) {
                    Integer extraSize = this.sizeMap.get(heapObject.getObjectId());
                    int bitmapExtra;
                    if (extraSize != null) {
                        bitmapExtra = extraSize;
                    } else {
                        bitmapExtra = 0;
                    }

                    if (instance.getByteSize() + bitmapExtra >= this.effectiveThreshold()) {
                        leaking = true;
                    }

                    return leaking;
                }

                if (instance.getByteSize() >= this.effectiveThreshold()) {
                    leaking = true;
                }

                return leaking;
            } else {
                return false;
            }
        } else {
            if (sizedObject.getByteSize() >= this.effectiveThreshold()) {
                leaking = true;
            }

            return leaking;
        }
    }

    public static final class LargeObjectDetectorCompanion {
        private LargeObjectDetectorCompanion() {
        }

        public LargeObjectDetectorCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
