package com.alibaba.aoq.clientsdk.screenshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.alibaba.aoq.clientsdk.AoqClientEngine;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BiConsumer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Captures the screen: MediaProjection draws into a VirtualDisplay whose Surface feeds an OES
 * texture, and each frame of that texture goes to the frame sink. All EGL, texture and projection
 * work runs on one render thread, where the EGL context is current.
 */
final class AoqScreenShareControl {

    /** Receives each captured frame as an OES texture of the given EGL context. */
    interface FrameSink {
        void onFrame(int textureId, int width, int height, @NonNull float[] transformMatrix,
                @NonNull EGLContext eglContext, boolean mirror, long timeStampNs);
    }

    /** Told when the projection ends. Code 0 means the system stopped it normally. */
    interface StopListener {
        void onStop(int code, @NonNull String reason);
    }

    private final Context context;
    private final FrameSink frameSink;
    private final StopListener stopListener;
    private final BiConsumer<String, String> diagnosticSink;
    private final HandlerThread renderThread = new HandlerThread("AoqScreenRender");
    private final Handler renderHandler;
    /** Written on the render thread and read by the caller after a failure. */
    private volatile String stage = "created";

    // Used only on the render thread.
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private int textureId;
    private int width;
    private int height;
    @Nullable
    private SurfaceTexture surfaceTexture;
    @Nullable
    private Surface surface;
    @Nullable
    private MediaProjection projection;
    @Nullable
    private MediaProjection.Callback projectionCallback;
    @Nullable
    private VirtualDisplay virtualDisplay;

    AoqScreenShareControl(
            @NonNull Context context,
            @NonNull FrameSink frameSink,
            @NonNull StopListener stopListener,
            @NonNull BiConsumer<String, String> diagnosticSink) {
        this.context = context;
        this.frameSink = frameSink;
        this.stopListener = stopListener;
        this.diagnosticSink = diagnosticSink;
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
    }

    /** Sets up the EGL context and the OES texture that the screen is drawn into. */
    int onCreate() {
        return onRender(() -> {
            stage = "egl";
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (eglDisplay == EGL14.EGL_NO_DISPLAY
                    || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                return eglFailure("eglInitialize");
            }
            int[] configAttributes = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, count, 0)
                    || count[0] == 0) {
                return eglFailure("eglChooseConfig");
            }
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            if (eglContext == EGL14.EGL_NO_CONTEXT) {
                return eglFailure("eglCreateContext");
            }
            // The context is only needed for the texture, so a 1x1 pbuffer makes it current.
            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                    new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (eglSurface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                return eglFailure("eglMakeCurrent");
            }
            stage = "texture";
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this::onFrameAvailable, renderHandler);
            return 0;
        });
    }

    /** Turns the consent result into a MediaProjection that mirrors the screen into the texture. */
    int initProjection(int resultCode, @NonNull Intent data) {
        return onRender(() -> {
            stage = "projection";
            MediaProjectionManager manager = (MediaProjectionManager)
                    context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = manager == null ? null : manager.getMediaProjection(resultCode, data);
            if (projection == null) {
                // No projection for this result means the consent was not accepted.
                diagnosticSink.accept("projection_unavailable", "resultCode=" + resultCode);
                return AoqClientEngine.AoqErrorCode.AoqECScreenAuthFailed.getValue();
            }
            // Registered before the virtual display is created, as newer systems require.
            projectionCallback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopListener.onStop(0, "media projection stopped");
                }
            };
            projection.registerCallback(projectionCallback, renderHandler);
            stage = "virtual_display";
            DisplayMetrics metrics = new DisplayMetrics();
            ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                    .getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
            surfaceTexture.setDefaultBufferSize(width, height);
            surface = new Surface(surfaceTexture);
            virtualDisplay = projection.createVirtualDisplay("AoqScreenCapture", width, height,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface,
                    null, null);
            if (virtualDisplay == null) {
                diagnosticSink.accept("virtual_display_failed", width + "x" + height);
                return AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue();
            }
            stage = "capturing";
            diagnosticSink.accept("capturing", width + "x" + height + " dpi=" + metrics.densityDpi);
            return 0;
        });
    }

    private void onFrameAvailable(SurfaceTexture texture) {
        // A frame queued before dispose can arrive after the texture was released.
        if (texture != surfaceTexture) {
            return;
        }
        texture.updateTexImage();
        float[] matrix = new float[16];
        texture.getTransformMatrix(matrix);
        frameSink.onFrame(textureId, width, height, matrix, eglContext, false,
                texture.getTimestamp());
    }

    /**
     * Releases the virtual display, projection, surface, texture and EGL, each even if an
     * earlier one fails, then ends the render thread. Returns whether all were released cleanly.
     */
    boolean dispose() {
        final boolean clean = onRender(() -> release("virtual_display", () -> {
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
        }) & release("projection", () -> {
            if (projection != null) {
                // Unregistered first, so this stop is not reported as a system stop.
                projection.unregisterCallback(projectionCallback);
                projection.stop();
                projection = null;
            }
        }) & release("surface", () -> {
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }) & release("egl", () -> {
            if (eglDisplay == null || eglDisplay == EGL14.EGL_NO_DISPLAY) {
                return;
            }
            if (textureId != 0) {
                GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
                textureId = 0;
            }
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            if (eglSurface != null) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != null) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
            eglDisplay = null;
        }));
        renderThread.quitSafely();
        return clean;
    }

    /** The last initialization stage reached, for diagnostics after a failure. */
    @NonNull
    String initializationStage() {
        return stage;
    }

    private boolean release(@NonNull String part, @NonNull Runnable action) {
        try {
            action.run();
            return true;
        } catch (RuntimeException e) {
            diagnosticSink.accept("release_" + part, Log.getStackTraceString(e));
            return false;
        }
    }

    private int eglFailure(@NonNull String call) {
        diagnosticSink.accept("egl_failed",
                call + " eglError=0x" + Integer.toHexString(EGL14.eglGetError()));
        return AoqClientEngine.AoqErrorCode.AoqECScreenStartFailed.getValue();
    }

    /** Runs the action on the render thread and waits for its result. */
    private <T> T onRender(@NonNull Callable<T> action) {
        FutureTask<T> task = new FutureTask<>(action);
        if (!renderHandler.post(task)) {
            throw new IllegalStateException("render thread has ended");
        }
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            // Failures on the render thread reach the caller unchecked, with the original cause.
            throw new IllegalStateException(e.getCause());
        }
    }
}
