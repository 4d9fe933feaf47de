/*
 * Runs one screen-capture attempt at a time and serializes every state change on a dedicated
 * control thread, where a session object with a generation number decides which late callbacks
 * still count. Internal capture binds a lifecycle bridge and gets projection authorization from a
 * supplied intent or an assistant activity. It then starts a foreground service and builds a
 * control that pushes frame textures to the engine; external capture is marked started at once.
 * Session states are mapped to engine state codes and delivered on the main thread, and each stage
 * is logged and reported to the engine with generation, mode and elapsed time.
 */
package com.alibaba.aoq.clientsdk.screenshare;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientEngineImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.webrtc.aoq.utils.AlivcLog;

/** Owns screen-share state, the control thread, and native start/stop submission. */
public final class AoqScreenShareManager {
    /**
     * Volatile because it is read on caller and main threads but written on the control thread
     * inside close.
     */
    volatile boolean closed;
    /**
     * Session, config and control are only touched from tasks run on this thread's looper.
     */
    private final HandlerThread controlThread = new HandlerThread("AoqScreenControl");
    private final Handler controlHandler;
    /**
     * State callbacks to the engine are delivered on the main looper, never on the control thread.
     */
    final Handler callbackHandler = new Handler(Looper.getMainLooper());
    final Context appContext;
    final AoqClientEngineImpl engineImpl;
    private final AoqScreenCaptureSession session;
    @Nullable
    AoqClientEngine.AoqScreenCaptureConfig currentConfig;
    @Nullable
    AoqScreenShareControl control;
    /**
     * Mode and start time are overwritten by each start and stamped onto every diagnostic record.
     */
    private String captureMode = "internal";
    private long captureStartedAt;

    public AoqScreenShareManager(
            @NonNull Context context,
            @NonNull AoqClientEngineImpl engineImpl) {
        // The thread must be running before its looper is read, or getLooper has no looper to
        // return.
        controlThread.start();
        controlHandler = new Handler(controlThread.getLooper());
        this.appContext = context;
        this.engineImpl = engineImpl;
        // The session drives capture through this delegate; these callbacks run wherever the
        // session invokes them.
        session = new AoqScreenCaptureSession(new AoqScreenCaptureSession.Delegate() {

            @Override
            public void onState(
                    @NonNull AoqScreenCaptureSession.State state,
                    int code) {
                // Only the four known states map directly; any other state is reported as
                // AoqScreenCaptureFail.
                final AoqClientEngine.AoqScreenCaptureStateCode output;
                switch (state) {
                    case STARTING -> output = AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureStarting;
                    case STARTED -> output = AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureStarted;
                    case STOPPING -> output = AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureStopping;
                    case STOPPED -> output = AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureStopped;
                    default -> output = AoqClientEngine.AoqScreenCaptureStateCode.AoqScreenCaptureFail;
                }
                record("state." + state.name(), code, "state=" + output.getValue());
                // closed is checked when the post runs, so a close between posting and delivery
                // suppresses the callback.
                callbackHandler.post(() -> {
                    if (!closed) {
                        engineImpl.onScreenCaptureState(output, code);
                    }
                });
            }

            @Override
            public int releaseCapture() {
                // Teardown order is bridge unbind, control dispose, foreground service stop, then
                // config clear; the result is AoqECScreen if dispose returns false or throws, else
                // 0.
                AoqScreenShareLifecycleBridge.unbind(AoqScreenShareManager.this);
                int result = 0;
                if (control != null) {
                    try {
                        if (!control.dispose()) {
                            result = AoqClientEngine.AoqErrorCode.AoqECScreen.getValue();
                        }
                    } catch (RuntimeException e) {
                        record("cleanup_unconfirmed", AoqClientEngine.AoqErrorCode.AoqECScreen.getValue(), Log.getStackTraceString(e));
                        result = AoqClientEngine.AoqErrorCode.AoqECScreen.getValue();
                    }
                    // Cleared even when dispose failed, so a later release never disposes the same
                    // control twice.
                    control = null;
                }
                AoqScreenShareForegroundService.stop(appContext, (phase, error) ->
                        record(phase, 0, Log.getStackTraceString(error)));
                currentConfig = null;
                return result;
            }

            @Override
            public int startInput() {
                try {
                    // The returned code only reflects submission; completion arrives later through
                    // onScreenCaptureInputResult.
                    final int result = engineImpl.startScreenCaptureInput();
                    record("native_start_submit", result, "input start submission result");
                    return result;
                } catch (RuntimeException e) {
                    record("native_start_submit", AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue(), Log.getStackTraceString(e));
                    return AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue();
                }
            }

            @Override
            public int stopInput() {
                try {
                    final int result = engineImpl.stopScreenCaptureInput();
                    record("native_stop_submit", result, "input stop submission result");
                    return result;
                } catch (RuntimeException e) {
                    // Stop failures use the generic AoqECScreen code, while start failures use
                    // AoqECScreenStartFailed.
                    record("native_stop_submit", AoqClientEngine.AoqErrorCode.AoqECScreen.getValue(), Log.getStackTraceString(e));
                    return AoqClientEngine.AoqErrorCode.AoqECScreen.getValue();
                }
            }
        });
    }

    private void fail(long generation, int code, String reason) {
        // Callbacks for an old generation are dropped so they cannot end a newer capture.
        if (!session.accepts(generation)) {
            return;
        }
        String phase = session.isStarted() ? "running" : "starting";
        record("failure", code, "phase=" + phase + " " + reason);
        session.finish(generation, code);
    }

    /** Runs the action on the control thread and waits for its result. */
    private int onControl(Callable<Integer> action) {
        FutureTask<Integer> task = new FutureTask<>(action);
        // Already on the control thread, the task runs inline; posting it and then blocking on get
        // would deadlock the thread waiting on its own queue.
        if (Looper.myLooper() == controlHandler.getLooper()) {
            task.run();
        } else if (!controlHandler.post(task)) {
            return AoqClientEngine.AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Interrupts are absorbed so the caller always gets the action's result, and the interrupt
        // flag is restored afterwards.
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return task.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                } catch (ExecutionException e) {
                    // An exception thrown by the action resurfaces on the caller as
                    // IllegalStateException carrying the original cause.
                    throw new IllegalStateException(e.getCause());
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    final void record(@NonNull String stage, int code, @NonNull String detail) {
        record(session.generation(), captureMode, captureStartedAt, stage, code, detail);
    }

    private void record(
            long captureNumber,
            @Nullable String mode,
            long startedAt,
            @NonNull String stage,
            int code,
            @NonNull String detail) {
        // Clamped at zero; before any start, captureStartedAt is 0, so the value is time since
        // boot.
        long elapsedMs = Math.max(0, SystemClock.elapsedRealtime() - startedAt);
        // Detail is capped at 4096 characters; a 5000-character stack trace keeps only its first
        // 4096.
        String bounded = detail == null ? "" : detail.substring(0, Math.min(detail.length(), 4096));
        AlivcLog.i("AoqScreenShareMgr", "capture=" + captureNumber
                + " mode=" + mode
                + " stage=" + stage
                + " code=" + code
                + " elapsedMs=" + elapsedMs
                + " " + bounded);
        engineImpl.reportScreenCaptureDiagnostic(
                captureNumber, stage, mode, code, bounded, elapsedMs);
    }

    public int start(@NonNull AoqClientEngine.AoqScreenCaptureConfig config) {
        if (closed) {
            return AoqClientEngine.AoqErrorCode.AoqECStateInvalid.getValue();
        }
        // Copies the caller's fields, including a new Intent, so edits to the caller's config
        // after start do not reach this attempt.
        final AoqClientEngine.AoqScreenCaptureConfig snapshot =
                new AoqClientEngine.AoqScreenCaptureConfig();
        snapshot.isExternal = config.isExternal;
        snapshot.mediaProjectionIntent = config.mediaProjectionIntent == null
                ? null : new Intent(config.mediaProjectionIntent);
        snapshot.notificationFactory = config.notificationFactory;
        return onControl(() -> {
            // Rechecked on the control thread, so only one attempt is active and none starts after
            // close.
            if (closed || session.isActive()) {
                return AoqClientEngine.AoqErrorCode.AoqECStateInvalid.getValue();
            }
            currentConfig = snapshot;
            captureMode = snapshot.isExternal
                    ? "external_raw" : "internal";
            captureStartedAt = SystemClock.elapsedRealtime();
            session.start();
            final long generation = session.generation();
            // If the session does not accept its new generation, no capture work runs and 0 is
            // still returned.
            if (!session.accepts(generation)) {
                return 0;
            }
            // External mode needs no projection or service; frames come from elsewhere, so the
            // session starts immediately.
            if (snapshot.isExternal) {
                session.started(generation);
                return 0;
            }
            AoqScreenShareLifecycleBridge.bind(AoqScreenShareManager.this);
            try {
                // A supplied intent skips the authorization activity; otherwise the activity is
                // launched with the generation and reports back via onActivityResult or
                // onAuthorizationFailure.
                if (snapshot.mediaProjectionIntent != null) {
                    startProjection(generation, android.app.Activity.RESULT_OK, snapshot.mediaProjectionIntent);
                } else {
                    record("authorization_request", 0,
                            "request system authorization");
                    AoqScreenCaptureAssistantActivity.launch(appContext, generation);
                }
            } catch (RuntimeException e) {
                fail(generation,
                        AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue(),
                        Log.getStackTraceString(e));
            }
            // 0 only means the request was accepted; success or failure arrives later through
            // onState.
            return 0;
        });
    }

    public void stop() {
        if (!closed) {
            onControl(() -> {
                // Finishing the current generation with code 0 ends whichever attempt is active.
                session.finish(session.generation(), 0);
                return 0;
            });
        }
    }

    public void onActivityResult(final long generation, final int resultCode, @Nullable final Intent auth) {
        // Runs asynchronously; authorization results for a replaced generation are ignored.
        controlHandler.post(() -> {
            if (!session.accepts(generation)) {
                return;
            }
            // A cancelled dialog or missing data fails with AoqECScreenAuthFailed rather than
            // AoqECScreenStartFailed.
            if (resultCode != android.app.Activity.RESULT_OK || auth == null) {
                fail(generation, AoqClientEngine.AoqErrorCode.AoqECScreenAuthFailed.getValue(),
                        "stage=authorization_result result=" + resultCode
                                + " hasData=" + (auth != null));
                return;
            }
            startProjection(generation, resultCode, auth);
        });
    }

    public void onAuthorizationFailure(final long generation, final String reason) {
        controlHandler.post(() -> fail(generation,
                AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue(), reason));
    }

    public void onScreenCaptureInputResult(final boolean start, final int code) {
        // Checked before posting and again on the control thread, since close may run in between.
        if (closed) {
            return;
        }
        controlHandler.post(() -> {
            if (closed || !session.isActive()) {
                return;
            }
            record(start ? "native_start_complete" : "native_stop_complete",
                    code, "input operation completed");
            session.inputResult(start, code);
        });
    }

    public void close() {
        onControl(() -> {
            // Set on the control thread before finishing, so tasks queued behind this one see
            // closed and return early.
            closed = true;
            session.finish(session.generation(), 0);
            return 0;
        });
        // quitSafely lets already-due messages run; posts made afterwards fail, which onControl
        // maps to AoqECStateInvalid.
        controlThread.quitSafely();
    }

    /**
     * Must run on the control thread after start has set currentConfig.
     */
    private void startProjection(
            final long generation, final int resultCode, final Intent projectionData) {
        record("service_start", 0, "bind foreground service");
        // Captured now so diagnostics from this control keep this attempt's mode and start time
        // even after a later start changes the fields.
        final String mode = captureMode;
        final long startedAt = captureStartedAt;
        // The service takes a ready callback that builds the control and a failure callback; both
        // re-enter the control thread.
        AoqScreenShareForegroundService.start(appContext, currentConfig.notificationFactory,
                () -> controlHandler.post(() -> {
                    if (!session.accepts(generation)) {
                        return;
                    }
                    control = new AoqScreenShareControl(appContext,
                            (textureId, width, height, matrix, eglContext, mirror, timestamp) ->
                    engineImpl.pushScreenCaptureFrameTexture(textureId, width, height, matrix, eglContext, mirror, timestamp),
                            (code, reason) -> controlHandler.post(() -> {
                                // Code 0 means the system ended projection; only the log is
                                // guarded by accepts, while finish receives the generation and
                                // decides itself.
                                if (code == 0) {
                                    if (session.accepts(generation)) {
                                        record("system_stop", 0, reason);
                                    }
                                    session.finish(generation, 0);
                                    return;
                                }
                                fail(generation, code, reason);
                            }),
                            (stage, detail) -> record(generation, mode, startedAt, stage, 0, detail));
                    try {
                        // initProjection runs only if onCreate returned 0, and the session is
                        // started only when both return 0.
                        int code = control.onCreate();
                        if (code == 0) {
                            code = control.initProjection(resultCode, projectionData);
                        }
                        if (code == 0) {
                            session.started(generation);
                        } else {
                            fail(generation, code,
                                    "stage=projection_authorization result=" + code);
                        }
                    } catch (RuntimeException e) {
                        // The control reports which initialization step threw, so the failure
                        // names its stage.
                        final String stage = control.initializationStage();
                        fail(generation,
                                AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue(),
                                "stage=" + stage + " exception=" + Log.getStackTraceString(e));
                    }
                }),
                reason -> controlHandler.post(() -> fail(generation,
                        (session.isStarted()
                                ? AoqClientEngine.AoqErrorCode.AoqECScreen
                                : AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed)
                                .getValue(), reason)));
    }
}
