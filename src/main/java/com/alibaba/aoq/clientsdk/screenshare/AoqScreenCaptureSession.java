package com.alibaba.aoq.clientsdk.screenshare;

import androidx.annotation.NonNull;

/**
 * The capture's state machine. Every method runs on the manager's control thread, so it keeps no
 * locks. Each start opens a new generation, and calls for any other generation are ignored.
 */
final class AoqScreenCaptureSession {

    /** What the session drives: state reports, the native input and the capture's resources. */
    interface Delegate {
        void onState(@NonNull State state, int code);

        int releaseCapture();

        int startInput();

        int stopInput();
    }

    enum State {
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        FAIL
    }

    private final Delegate delegate;
    private long generation;
    private boolean active;
    private boolean started;

    AoqScreenCaptureSession(@NonNull Delegate delegate) {
        this.delegate = delegate;
    }

    void start() {
        generation++;
        active = true;
        started = false;
        delegate.onState(State.STARTING, 0);
    }

    long generation() {
        return generation;
    }

    /** Only the current generation, while its capture is active, is accepted. */
    boolean accepts(long generation) {
        return active && generation == this.generation;
    }

    boolean isActive() {
        return active;
    }

    boolean isStarted() {
        return started;
    }

    void started(long generation) {
        if (!accepts(generation) || started) {
            return;
        }
        int code = delegate.startInput();
        if (code != 0) {
            finish(generation, code);
            return;
        }
        started = true;
        delegate.onState(State.STARTED, 0);
    }

    /** A failed native start ends the current capture with its code. */
    void inputResult(boolean start, int code) {
        if (start && code != 0) {
            finish(generation, code);
        }
    }

    /**
     * Ends the capture of this generation. Code 0 is a normal stop, anything else a failure with
     * that code. The native input is stopped only if it was started.
     */
    void finish(long generation, int code) {
        if (!accepts(generation)) {
            return;
        }
        // Cleared before the delegate runs, so callbacks raised by the release see an ended
        // capture.
        final boolean inputStarted = started;
        active = false;
        started = false;
        if (code == 0) {
            delegate.onState(State.STOPPING, 0);
        }
        final int stopped = inputStarted ? delegate.stopInput() : 0;
        final int released = delegate.releaseCapture();
        if (code != 0) {
            delegate.onState(State.FAIL, code);
            return;
        }
        // A stop that could not be confirmed still ends as stopped, with the first failing code.
        delegate.onState(State.STOPPED, stopped != 0 ? stopped : released);
    }
}
