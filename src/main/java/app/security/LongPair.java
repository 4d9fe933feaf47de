/*
 * Holds two mutable longs that together form a 128-bit UUID, and serializes them through
 * Externalizable as exactly two longs, first and then second. toUuid builds a Uuid from the
 * current field values, so setter calls change every later result. Externalizable needs the public
 * no-argument constructor to create an instance before readExternal fills it, and that constructor
 * starts both halves at zero.
 */
package app.security;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.uuid.ExperimentalUuidApi;
import kotlin.uuid.Uuid;

import org.jetbrains.annotations.NotNull;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

@ExperimentalUuidApi
public final class LongPair implements Externalizable {
    @NotNull
    public static final Companion Companion = new Companion(null);
    public static final long serialVersionUID = 0;
    public long first;

    public long second;

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public LongPair(long first, long second) {
        this.first = first;
        this.second = second;
    }

    public final long getFirst() {
        return this.first;
    }

    public final long getSecond() {
        return this.second;
    }

    public final Uuid toUuid() {
        // first supplies the most significant 64 bits and second the least significant 64 bits.
        return Uuid.Companion.fromLongs(this.first, this.second);
    }

    public final void setFirst(long first) {
        this.first = first;
    }

    public final void setSecond(long second) {
        this.second = second;
    }

    @Override
    public void readExternal(@NotNull ObjectInput input) throws IOException {
        Intrinsics.checkNotNullParameter(input, "input");
        // Reads in the same order writeExternal writes; swapping either side would swap the halves
        // of the identifier.
        this.first = input.readLong();
        this.second = input.readLong();
    }

    @Override
    public void writeExternal(@NotNull ObjectOutput output) throws IOException {
        Intrinsics.checkNotNullParameter(output, "output");
        output.writeLong(this.first);
        output.writeLong(this.second);
    }

    public LongPair() {
        this(0L, 0L);
    }
}
