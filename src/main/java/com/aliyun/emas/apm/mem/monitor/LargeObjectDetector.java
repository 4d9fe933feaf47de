package com.aliyun.emas.apm.mem.monitor;

import fl.DefaultConstructorMarker;
import fl.Intrinsics;

import java.util.Map;

import np.c1_2;
import np.e1_2;
import np.z_2;

/**
 * Reports heap objects whose size reaches the threshold. A z_2.c instance of
 * android.graphics.Bitmap also gets the sizeMap entry keyed by h() added to p().
 */
public final class LargeObjectDetector implements c1_2, np.o_2.a_2 {
    public static final LargeObjectDetectorCompanion Companion = new LargeObjectDetectorCompanion(null);
    // Extra sizes added to Bitmap instances, looked up per heap object.
    private final Map sizeMap;
    private final int threshold;

    public LargeObjectDetector(Map sizeMap, int threshold) {
        super();
        Intrinsics.p(sizeMap, "sizeMap");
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
    public void inspect(e1_2 reporter) {
        Intrinsics.p(reporter, "reporter");
        z_2 heapObject = reporter.a();
        z_2.e_2 sizedObject = heapObject.f();
        // When f() is non-null its o() is the size. Otherwise only z_2.c instances are measured,
        // and other kinds are skipped.
        if (sizedObject != null) {
            if (sizedObject.o() >= this.effectiveThreshold()) {
                reporter.c().add("Large object used " + sizedObject.o() + " bytes");
            }

        } else {
            if (heapObject instanceof z_2.c) {
                z_2.c instance = (z_2.c)heapObject;
                int size = instance.p();
                if (instance.v("android.graphics.Bitmap")) {
                    Integer extraSize = (Integer)this.sizeMap.get(heapObject.h());
                    int bitmapExtra;
                    if (extraSize != null) {
                        // A missing key adds 0. Example: p() 800000 plus an entry of 300000 gives
                        // 1100000, which is at least 1048576, so it is reported.
                        bitmapExtra = extraSize;
                    } else {
                        bitmapExtra = 0;
                    }

                    size = instance.p() + bitmapExtra;
                }

                if (size >= this.effectiveThreshold()) {
                    StringBuilder message = new StringBuilder();
                    reporter.c().add(message.append("Large object used ").append(size).append(" bytes").toString());
                }
            }

        }
    }

    @Override
    public boolean isLeakingObject(z_2 heapObject) {
        Intrinsics.p(heapObject, "heapObject");
        z_2.e_2 sizedObject = heapObject.f();
        boolean leaking = false;
        if (sizedObject == null) {
            if (heapObject instanceof z_2.c) {
                z_2.c instance = (z_2.c)heapObject;
                if (instance.v("android.graphics.Bitmap")) {
                    Integer extraSize = (Integer)this.sizeMap.get(heapObject.h());
                    int bitmapExtra;
                    if (extraSize != null) {
                        bitmapExtra = extraSize;
                    } else {
                        bitmapExtra = 0;
                    }

                    if (instance.p() + bitmapExtra >= this.effectiveThreshold()) {
                        leaking = true;
                    }

                    return leaking;
                }

                if (instance.p() >= this.effectiveThreshold()) {
                    leaking = true;
                }

                return leaking;
            } else {
                return false;
            }
        } else {
            if (sizedObject.o() >= this.effectiveThreshold()) {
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
