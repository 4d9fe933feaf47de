/*
 * Holds one recorded exception as read-only values that can only be made through the nested
 * Builder. Callers chain setters in any order and then call build(), which hands the builder to
 * the private constructor. That constructor copies each builder field across, so the model has no
 * setters of its own. The stack is a list of StackFrame values, and SourceLanguage tags where the
 * exception came from.
 */
package com.aliyun.emas.apm.crash;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * An exception to record: its name (type), reason, stack, language and flags. The name is empty,
 * the stack empty and the flags false unless set.
 */
public class ExceptionModel {
    private final String name;
    private final String reason;
    private final boolean custom;
    private final boolean quitApp;
    private final boolean urgent;
    private final SourceLanguage sourceLanguage;
    private final List<StackFrame> stackTrace;

    /**
     * Reads the builder's fields at the moment build() runs. The stack list is taken by reference,
     * not copied, so two builds from one builder share it.
     */
    private ExceptionModel(Builder builder) {
        name = builder.name;
        reason = builder.reason;
        custom = builder.custom;
        quitApp = builder.quitApp;
        urgent = builder.urgent;
        sourceLanguage = builder.sourceLanguage;
        stackTrace = builder.stackTrace;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getReason() {
        return reason;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isQuitApp() {
        return quitApp;
    }

    public boolean isUrgent() {
        return urgent;
    }

    @Nullable
    public SourceLanguage getSourceLanguage() {
        return sourceLanguage;
    }

    @NonNull
    public List<StackFrame> getStackTrace() {
        return stackTrace;
    }

    public static class Builder {
        /**
         * Starts as the empty string, and setName maps null back to it, which keeps getName
         * non-null as its annotation states.
         */
        private String name = "";
        private String reason;
        private boolean custom;
        private boolean quitApp;
        private boolean urgent;
        private SourceLanguage sourceLanguage;
        /**
         * Defaults to the shared immutable list from Collections.emptyList(), so getStackTrace
         * returns an empty list rather than null when no stack is set.
         */
        private List<StackFrame> stackTrace = Collections.emptyList();

        @NonNull
        public Builder setName(@Nullable String name) {
            this.name = name == null ? "" : name;
            return this;
        }

        @NonNull
        public Builder setReason(@Nullable String reason) {
            this.reason = reason;
            return this;
        }

        @NonNull
        public Builder setCustom(boolean custom) {
            this.custom = custom;
            return this;
        }

        @NonNull
        public Builder setQuitApp(boolean quitApp) {
            this.quitApp = quitApp;
            return this;
        }

        @NonNull
        public Builder setUrgent(boolean urgent) {
            this.urgent = urgent;
            return this;
        }

        @NonNull
        public Builder setSourceLanguage(@NonNull SourceLanguage sourceLanguage) {
            this.sourceLanguage = sourceLanguage;
            return this;
        }

        @NonNull
        public Builder setStackTrace(@NonNull List<StackFrame> stackTrace) {
            this.stackTrace = stackTrace;
            return this;
        }

        @NonNull
        public ExceptionModel build() {
            return new ExceptionModel(this);
        }
    }
}
