/*
 * Holds one stack frame as read-only values built through the nested Builder. Chained setters fill
 * the builder, and build() passes it to the private constructor, which copies each field.
 * ExceptionModel carries a list of these frames.
 */
package com.aliyun.emas.apm.crash;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One frame of an exception's stack: its address, symbol, file, line and library. Unset strings
 * are empty (symbol) or null (file, library).
 */
public class StackFrame {
    private final long address;
    private final String symbol;
    private final String file;
    private final int line;
    private final String library;

    private StackFrame(Builder builder) {
        address = builder.address;
        symbol = builder.symbol;
        file = builder.file;
        line = builder.line;
        library = builder.library;
    }

    public long getAddress() {
        return address;
    }

    @NonNull
    public String getSymbol() {
        return symbol;
    }

    @Nullable
    public String getFile() {
        return file;
    }

    public int getLine() {
        return line;
    }

    @Nullable
    public String getLibrary() {
        return library;
    }

    public static class Builder {
        private long address;
        private String symbol = "";
        private String file;
        private int line;
        private String library;

        @NonNull
        public Builder setAddress(long address) {
            this.address = address;
            return this;
        }

        @NonNull
        public Builder setSymbol(@NonNull String symbol) {
            this.symbol = symbol;
            return this;
        }

        @NonNull
        public Builder setFile(@NonNull String file) {
            this.file = file;
            return this;
        }

        @NonNull
        public Builder setLine(int line) {
            this.line = line;
            return this;
        }

        @NonNull
        public Builder setLibrary(@NonNull String library) {
            this.library = library;
            return this;
        }

        @NonNull
        public StackFrame build() {
            // Each call makes a new frame from the builder's current fields, so one builder can
            // produce several frames, each holding the values set so far.
            return new StackFrame(this);
        }
    }
}
