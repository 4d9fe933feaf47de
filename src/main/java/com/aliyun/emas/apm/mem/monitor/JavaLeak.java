/*
 * Holds one reported memory leak: the root, descriptions, leaking class, optional retained size
 * and object count, a signature, and an ordered list of ReferencePath steps. Equality covers all
 * eight fields. The nested serializer turns an instance into a JSONObject and hands each path step
 * to ReferencePath's serializer; Payload's serializer calls it once for every leak it holds.
 * Required strings and the path list are checked non-null at construction. Only the two Integer
 * counts may be null, and that shapes hashCode and which JSON keys appear.
 */
package com.aliyun.emas.apm.mem.monitor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JavaLeak {
    /**
     * Single shared serializer; it holds no state, so one instance serves every call to toJson.
     */
    public static final JavaLeakSerializer Companion = new JavaLeakSerializer(null);
    private final String gcRoot;
    private final String shortDescription;
    private final String leakReason;
    private final String leakClass;
    /**
     * Nullable, unlike the string fields; when null it is left out of the JSON rather than written
     * as a number.
     */
    private final Integer retainedSize;
    private final Integer retainedObjectCount;
    private final String signature;
    /**
     * Ordered steps of type ReferencePath. toJson casts each element to that type, so any other
     * element type fails there with a ClassCastException, which the JSONException handler does not
     * catch.
     */
    private List referencePath;

    public JavaLeak(String gcRoot, String shortDescription, String leakReason, String leakClass, Integer retainedSize, Integer retainedObjectCount, String signature, List referencePath) {
        super();
        Intrinsics.checkNotNullParameter(gcRoot, "gcRoot");
        Intrinsics.checkNotNullParameter(shortDescription, "shortDescription");
        Intrinsics.checkNotNullParameter(leakReason, "leakReason");
        Intrinsics.checkNotNullParameter(leakClass, "leakClass");
        Intrinsics.checkNotNullParameter(signature, "signature");
        // These checks throw before any field is assigned, so a half-built instance never exists;
        // retainedSize and retainedObjectCount are the only parameters left unchecked.
        Intrinsics.checkNotNullParameter(referencePath, "referencePath");
        this.gcRoot = gcRoot;
        this.shortDescription = shortDescription;
        this.leakReason = leakReason;
        this.leakClass = leakClass;
        this.retainedSize = retainedSize;
        this.retainedObjectCount = retainedObjectCount;
        this.signature = signature;
        this.referencePath = referencePath;
    }

    public final String getGcRoot() {
        return this.gcRoot;
    }

    public final String getLeakClass() {
        return this.leakClass;
    }

    public final String getLeakReason() {
        return this.leakReason;
    }

    public final List getReferencePath() {
        return this.referencePath;
    }

    public final Integer getRetainedObjectCount() {
        return this.retainedObjectCount;
    }

    public final Integer getRetainedSize() {
        return this.retainedSize;
    }

    public final String getShortDescription() {
        return this.shortDescription;
    }

    public final String getSignature() {
        return this.signature;
    }

    // Default-argument constructor: bit 7 of the mask replaces the reference path with an empty list.
    public JavaLeak(String gcRoot, String shortDescription, String leakReason, String leakClass, Integer retainedSize, Integer retainedObjectCount, String signature, List referencePath, int mask, DefaultConstructorMarker marker) {
        // Only bit 128 is read: a mask of 0 keeps the passed list, while a mask of 128 or 129
        // substitutes a new ArrayList even if a list was passed.
        this(gcRoot, shortDescription, leakReason, leakClass, retainedSize, retainedObjectCount, signature, (mask & 128) != 0 ? new ArrayList() : referencePath);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof JavaLeak)) {
            return false;
        } else {
            JavaLeak leak = (JavaLeak)other;
            // Intrinsics.areEqual is a null-tolerant equals, so two null retainedSize values
            // compare equal; the order of checks only affects how soon a mismatch returns.
            if (!Intrinsics.areEqual(this.gcRoot, leak.gcRoot)) {
                return false;
            } else if (!Intrinsics.areEqual(this.shortDescription, leak.shortDescription)) {
                return false;
            } else if (!Intrinsics.areEqual(this.leakReason, leak.leakReason)) {
                return false;
            } else if (!Intrinsics.areEqual(this.leakClass, leak.leakClass)) {
                return false;
            } else if (!Intrinsics.areEqual(this.retainedSize, leak.retainedSize)) {
                return false;
            } else if (!Intrinsics.areEqual(this.retainedObjectCount, leak.retainedObjectCount)) {
                return false;
            } else if (!Intrinsics.areEqual(this.signature, leak.signature)) {
                return false;
            } else {
                // The path lists compare through List.equals, so two leaks with the same steps in
                // a different order are not equal.
                return Intrinsics.areEqual(this.referencePath, leak.referencePath);
            }
        }
    }

    @Override
    public int hashCode() {
        int gcRootHash = this.gcRoot.hashCode();
        int shortDescriptionHash = this.shortDescription.hashCode();
        int leakReasonHash = this.leakReason.hashCode();
        int leakClassHash = this.leakClass.hashCode();
        // A null count hashes as 0, matching areEqual in equals, so equal objects keep equal
        // hashes.
        int retainedObjectCountHash = 0;
        int retainedSizeHash;
        if (this.retainedSize == null) {
            retainedSizeHash = 0;
        } else {
            retainedSizeHash = this.retainedSize.hashCode();
        }

        if (this.retainedObjectCount != null) {
            retainedObjectCountHash = this.retainedObjectCount.hashCode();
        }

        int signatureHash = this.signature.hashCode();
        int referencePathHash = this.referencePath.hashCode();
        // Standard 31-multiplier fold in declaration order, and int overflow simply wraps. With
        // only two terms, hashes 1 and 2 give 1*31+2 = 33 before the next term is folded in.
        return ((((((gcRootHash * 31 + shortDescriptionHash) * 31 + leakReasonHash) * 31 + leakClassHash) * 31 + retainedSizeHash) * 31 + retainedObjectCountHash) * 31 + signatureHash) * 31 + referencePathHash;
    }

    @Override
    public String toString() {
        return "JavaLeak(gcRoot=" + gcRoot + ", shortDescription=" + shortDescription + ", leakReason=" + leakReason + ", leakClass=" + leakClass + ", retainedSize=" + retainedSize + ", retainedObjectCount=" + retainedObjectCount + ", signature=" + signature + ", referencePath=" + referencePath + ")";
    }

    public static final class JavaLeakSerializer {
        private JavaLeakSerializer() {
        }

        /**
         * Builds one flat JSON object per leak. Any JSONException from a put abandons the whole
         * object and returns null instead of a partial result.
         */
        public final JSONObject toJson(JavaLeak javaLeak) {
            Intrinsics.checkNotNullParameter(javaLeak, "javaLeak");
            JSONObject json = new JSONObject();

            try {
                json.put("gcRoot", javaLeak.getGcRoot());
                json.put("shortDescription", javaLeak.getShortDescription());
                json.put("leakReason", javaLeak.getLeakReason());
                json.put("leakClass", javaLeak.getLeakClass());
                Integer value = javaLeak.getRetainedSize();
                // The key is present only when the size is known, so readers must treat a missing
                // retainedSize as unknown, not zero.
                if (value != null) {
                    json.put("retainedSize", value.intValue());
                }

                value = javaLeak.getRetainedObjectCount();
                if (value != null) {
                    json.put("retainedObjectCount", value.intValue());
                }

                json.put("signature", javaLeak.getSignature());
                JSONArray pathArray = new JSONArray();
                Iterator iterator = javaLeak.getReferencePath().iterator();

                while (iterator.hasNext()) {
                    ReferencePath path = (ReferencePath)iterator.next();
                    // Each step is serialized separately. A step whose serializer returned null is
                    // passed to put unchanged, whereas Payload's serializer filters out null leak
                    // objects.
                    pathArray.put(ReferencePath.Companion.toJson(path));
                }

                json.put("referencePath", pathArray);
                return json;
            } catch (JSONException e) {
                return null;
            }
        }

        public JavaLeakSerializer(DefaultConstructorMarker marker) {
            this();
        }
    }
}
