/*
 * Describes one step in a leak's reference chain: the class declaring the reference, the reference
 * and its type, the object's type name, an optional leaking status with its reason, and optional
 * retained byte size and object count. Equality and hashing cover all eight fields. The nested
 * serializer writes a flat JSONObject, which JavaLeak's serializer collects into its referencePath
 * array. Four strings are checked non-null in the constructor; the other four fields are nullable,
 * each treated as 0 in hashCode and omitted from the JSON when null.
 */
package com.aliyun.emas.apm.mem.monitor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import shark.LeakTraceObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReferencePath {
    /**
     * Single stateless serializer instance shared by every toJson call.
     */
    public static final ReferencePathSerializer Companion = new ReferencePathSerializer(null);
    private String declaredClass;
    private final String reference;
    private final String referenceType;
    /**
     * Nullable, unlike the four checked strings; its type is shark's LeakTraceObject.LeakingStatus
     * enum.
     */
    private final LeakTraceObject.LeakingStatus leakingStatus;
    private final String leakingStatusReason;
    private final String typeName;
    private final Integer retainedHeapByteSize;
    private final Integer retainedObjectCount;

    public ReferencePath(String declaredClass, String reference, String referenceType, LeakTraceObject.LeakingStatus leakingStatus, String leakingStatusReason, String typeName, Integer retainedHeapByteSize, Integer retainedObjectCount) {
        super();
        Intrinsics.checkNotNullParameter(declaredClass, "declaredClass");
        Intrinsics.checkNotNullParameter(reference, "reference");
        Intrinsics.checkNotNullParameter(referenceType, "referenceType");
        // Only these four are checked. Null is allowed for leakingStatus, leakingStatusReason and
        // either Integer, and flows through to equals, hashCode and toJson.
        Intrinsics.checkNotNullParameter(typeName, "typeName");
        this.declaredClass = declaredClass;
        this.reference = reference;
        this.referenceType = referenceType;
        this.leakingStatus = leakingStatus;
        this.leakingStatusReason = leakingStatusReason;
        this.typeName = typeName;
        this.retainedHeapByteSize = retainedHeapByteSize;
        this.retainedObjectCount = retainedObjectCount;
    }

    public final String getDeclaredClass() {
        return this.declaredClass;
    }

    public final LeakTraceObject.LeakingStatus getLeakingStatus() {
        return this.leakingStatus;
    }

    public final String getLeakingStatusReason() {
        return this.leakingStatusReason;
    }

    public final String getReference() {
        return this.reference;
    }

    public final String getReferenceType() {
        return this.referenceType;
    }

    public final Integer getRetainedHeapByteSize() {
        return this.retainedHeapByteSize;
    }

    public final Integer getRetainedObjectCount() {
        return this.retainedObjectCount;
    }

    public final String getTypeName() {
        return this.typeName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ReferencePath)) {
            return false;
        } else {
            ReferencePath path = (ReferencePath)other;
            if (!Intrinsics.areEqual(this.declaredClass, path.declaredClass)) {
                return false;
            } else if (!Intrinsics.areEqual(this.reference, path.reference)) {
                return false;
            } else if (!Intrinsics.areEqual(this.referenceType, path.referenceType)) {
                return false;
            } else if (this.leakingStatus != path.leakingStatus) {
                return false;
            } else if (!Intrinsics.areEqual(this.leakingStatusReason, path.leakingStatusReason)) {
                return false;
            } else if (!Intrinsics.areEqual(this.typeName, path.typeName)) {
                return false;
            } else if (!Intrinsics.areEqual(this.retainedHeapByteSize, path.retainedHeapByteSize)) {
                return false;
            } else if (!Intrinsics.areEqual(this.retainedObjectCount, path.retainedObjectCount)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        int declaredClassHash = this.declaredClass.hashCode();
        int referenceHash = this.reference.hashCode();
        int referenceTypeHash = this.referenceType.hashCode();
        int leakingStatusHash;
        // Null maps to 0 here and in the later nullable fields, matching equals, which treats two
        // nulls as equal.
        if (this.leakingStatus == null) {
            leakingStatusHash = 0;
        } else {
            leakingStatusHash = this.leakingStatus.hashCode();
        }
        int leakingStatusReasonHash = 0;
        if (this.leakingStatusReason != null) {
            leakingStatusReasonHash = this.leakingStatusReason.hashCode();
        }
        int typeNameHash = this.typeName.hashCode();
        int retainedObjectCountHash = 0;
        int retainedHeapByteSizeHash;
        if (this.retainedHeapByteSize == null) {
            retainedHeapByteSizeHash = 0;
        } else {
            retainedHeapByteSizeHash = this.retainedHeapByteSize.hashCode();
        }
        if (this.retainedObjectCount != null) {
            retainedObjectCountHash = this.retainedObjectCount.hashCode();
        }
        // The same 31-multiplier fold as the other model classes, with eight terms in field order;
        // overflow wraps silently. Swapping two fields' values generally changes the hash, because
        // each term is weighted by a different power of 31.
        return ((((((((declaredClassHash * 31 + referenceHash) * 31 + referenceTypeHash) * 31 + leakingStatusHash) * 31 + leakingStatusReasonHash) * 31 + typeNameHash) * 31 + retainedHeapByteSizeHash) * 31 + retainedObjectCountHash));
    }

    @Override
    public String toString() {
        return "ReferencePath(declaredClass=" + declaredClass + ", reference=" + reference + ", referenceType=" + referenceType + ", leakingStatus=" + leakingStatus + ", leakingStatusReason=" + leakingStatusReason + ", typeName=" + typeName + ", retainedHeapByteSize=" + retainedHeapByteSize + ", retainedObjectCount=" + retainedObjectCount + ")";
    }

    public static final class ReferencePathSerializer {
        private ReferencePathSerializer() {
        }

        /**
         * Writes the four required strings every time and each nullable field only when non-null.
         * A step with no status and no counts gives exactly four keys: declaredClass, reference,
         * referenceType and typeName.
         */
        public final JSONObject toJson(ReferencePath referencePath) {
            Intrinsics.checkNotNullParameter(referencePath, "referencePath");
            JSONObject json = new JSONObject();

            try {
                json.put("declaredClass", referencePath.getDeclaredClass());
                json.put("reference", referencePath.getReference());
                json.put("referenceType", referencePath.getReferenceType());
                LeakTraceObject.LeakingStatus leakingStatus = referencePath.getLeakingStatus();
                if (leakingStatus != null) {
                    // Stored as the constant's name string rather than the enum object, so the
                    // JSON holds plain text.
                    json.put("leakingStatus", leakingStatus.name());
                }

                String leakingStatusReason = referencePath.getLeakingStatusReason();
                if (leakingStatusReason != null) {
                    json.put("leakingStatusReason", leakingStatusReason);
                }

                json.put("typeName", referencePath.getTypeName());
                Integer value = referencePath.getRetainedHeapByteSize();
                if (value != null) {
                    // Unboxed before put, so the value is written as a JSON number.
                    json.put("retainedHeapByteSize", value.intValue());
                }

                value = referencePath.getRetainedObjectCount();
                if (value != null) {
                    json.put("retainedObjectCount", value.intValue());
                }

                return json;
            } catch (JSONException e) {
                // Returns null on failure; JavaLeak's serializer passes that null straight to its
                // path array.
                return null;
            }
        }

        public ReferencePathSerializer(DefaultConstructorMarker marker) {
            this();
        }
    }
}
