/*
 * Forwards crash-analysis calls from Dart to the ApmCrashAnalysis singleton: log messages pass
 * straight through, and recorded exceptions are rebuilt from the Pigeon message into the SDK's
 * ExceptionModel with a list of StackFrame objects. Only exceptions tagged as Dart are recorded,
 * and internal properties are ignored.
 */
package com.aliyun.emas.apm.flutter;

import com.aliyun.emas.apm.crash.ApmCrashAnalysis;
import com.aliyun.emas.apm.crash.ExceptionModel;
import com.aliyun.emas.apm.crash.SourceLanguage;
import com.aliyun.emas.apm.crash.StackFrame;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.annotation.NonNull;

public class CrashAnalysisPlatformApiImpl implements GeneratedCrashAnalysisPlatformApi.CrashAnalysisPlatformApi {

    /**
     * Copies each non-null field of the frame message onto a StackFrame builder, leaving absent
     * fields at the builder's defaults; the line number is narrowed to int with intValue.
     */
    @NonNull
    private StackFrame getStackFrame(GeneratedCrashAnalysisPlatformApi.StackFrameMessage stackFrameMessage) {
        StackFrame.Builder builder = new StackFrame.Builder();
        if (stackFrameMessage.getAddress() != null) {
            builder.setAddress(stackFrameMessage.getAddress());
        }
        if (stackFrameMessage.getFile() != null) {
            builder.setFile(stackFrameMessage.getFile());
        }
        if (stackFrameMessage.getLibrary() != null) {
            builder.setLibrary(stackFrameMessage.getLibrary());
        }
        if (stackFrameMessage.getLine() != null) {
            builder.setLine(stackFrameMessage.getLine().intValue());
        }
        if (stackFrameMessage.getSymbol() != null) {
            builder.setSymbol(stackFrameMessage.getSymbol());
        }
        return builder.build();
    }

    @Override
    public void recordInternalProperty(@NonNull String key, @NonNull Object value) {
        // Intentionally a no-op.
    }

    @Override
    public void log(@NonNull String message) {
        ApmCrashAnalysis.getInstance().log(message);
    }

    @Override
    public void recordException(@NonNull GeneratedCrashAnalysisPlatformApi.ExceptionModelMessage exceptionModelMessage) {
        // A message whose language is null or anything other than DART is dropped with no SDK call
        // and no error.
        if (exceptionModelMessage.getLanguage() != null
                && exceptionModelMessage.getLanguage() == GeneratedCrashAnalysisPlatformApi.FlutterSourceLanguage.DART) {
            // Frames are added in the same order as the incoming stack trace.
            List<StackFrame> stackFrames = new ArrayList<StackFrame>();
            if (exceptionModelMessage.getStackTrace() != null) {
                Iterator<GeneratedCrashAnalysisPlatformApi.StackFrameMessage> iterator = exceptionModelMessage.getStackTrace().iterator();
                while (iterator.hasNext()) {
                    GeneratedCrashAnalysisPlatformApi.StackFrameMessage stackFrame = iterator.next();
                    stackFrames.add(getStackFrame(stackFrame));
                }
            }
            // Boolean.TRUE.equals turns a null flag into false, so custom, quitApp and urgent
            // default to false; name and reason are passed as received, null included.
            ExceptionModel.Builder builder = new ExceptionModel.Builder()
                .setName(exceptionModelMessage.getName())
                .setReason(exceptionModelMessage.getReason())
                .setCustom(Boolean.TRUE.equals(exceptionModelMessage.getCustom()))
                .setQuitApp(Boolean.TRUE.equals(exceptionModelMessage.getQuitApp()))
                .setUrgent(Boolean.TRUE.equals(exceptionModelMessage.getUrgent()))
                .setSourceLanguage(SourceLanguage.Dart);
            // A missing or empty stack trace leaves the builder's stack trace unset instead of
            // passing an empty list.
            if (!stackFrames.isEmpty()) {
                builder.setStackTrace(stackFrames);
            }
            ExceptionModel exceptionModel = builder.build();
            ApmCrashAnalysis.getInstance().recordException(exceptionModel);
        }
    }
}
