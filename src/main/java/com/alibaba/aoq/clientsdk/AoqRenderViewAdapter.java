/*
 * Connects a SurfaceView or TextureView to a native renderer, identified by the handle in mNative,
 * by passing each surface creation, resize and destruction to the three static native notify
 * methods. attach builds the adapter and registers it with the view. For a TextureView it takes
 * over the surface texture listener and forwards every event to the listener that was installed
 * before. nativeLock guards the handle, surface, size and detached flag, so lifecycle callbacks
 * cannot interleave with detach or setNative.
 */
package com.alibaba.aoq.clientsdk;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import java.lang.ref.WeakReference;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class AoqRenderViewAdapter implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
    @NonNull
    private final WeakReference<View> sourceViewRef;
    /**
     * The listener the TextureView had before attach. Each texture event is forwarded to it, and
     * detach reinstalls it.
     */
    @Nullable
    private TextureView.SurfaceTextureListener originalTextureListener;
    /**
     * Native renderer handle, with 0 meaning none. It is written only while holding nativeLock.
     */
    private long mNative;
    /**
     * For a TextureView this Surface is created here and released by this class. For a SurfaceView
     * it belongs to the holder, and the SurfaceView paths only drop it.
     */
    @Nullable
    private Surface mSurface;
    private int mWidth;
    private int mHeight;
    /**
     * Set once by detach and never cleared. After that, callbacks stop notifying native code.
     */
    private boolean detached;

    @NonNull
    private final Object nativeLock = new Object();

    private AoqRenderViewAdapter(@NonNull View view) {
        sourceViewRef = new WeakReference<>(view);
    }

    @NonNull
    public static AoqRenderViewAdapter attach(@NonNull View view) {
        AoqRenderViewAdapter adapter = new AoqRenderViewAdapter(view);
        adapter.attachToView(view);
        return adapter;
    }

    private void attachToView(@NonNull View view) {
        // Any view that is not a SurfaceView is cast to TextureView, so passing another View type
        // throws ClassCastException.
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            mSurface = holder.getSurface();
            mWidth = view.getWidth();
            mHeight = view.getHeight();
            holder.addCallback(this);
        } else {
            TextureView textureView = (TextureView) view;
            originalTextureListener = textureView.getSurfaceTextureListener();
            // An already available texture will not report onSurfaceTextureAvailable to this new
            // listener, so the surface and size are captured now; native code is not notified
            // here.
            if (textureView.isAvailable()) {
                SurfaceTexture st = textureView.getSurfaceTexture();
                if (st != null) {
                    mSurface = new Surface(st);
                    mWidth = view.getWidth();
                    mHeight = view.getHeight();
                }
            }
            textureView.setSurfaceTextureListener(this);
        }
    }

    // Set by the native side; once detached only a reset to 0 is accepted.
    private void setNative(long handle) {
        synchronized (nativeLock) {
            if (detached && handle != 0) {
                return;
            }
            mNative = handle;
        }
    }

    public void detach() {
        synchronized (nativeLock) {
            // A second detach returns here, so the native destroy notification is sent at most
            // once per adapter.
            if (detached) {
                return;
            }
            detached = true;
            long oldNative = mNative;
            Surface oldSurface = mSurface;
            mNative = 0;
            // Native code hears that the surface is gone before the Surface is released below, and
            // only when both a handle and a surface exist.
            if (oldNative != 0 && oldSurface != null) {
                nativeNotifySurfaceDestroyed(oldNative, oldSurface);
            }
            View view = sourceViewRef.get();
            if (view instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) view;
                surfaceView.getHolder().removeCallback(this);
                mSurface = null;
            } else if (view instanceof TextureView) {
                TextureView textureView = (TextureView) view;
                // The old listener is restored only if this adapter is still installed, so a
                // listener set on the view after attach stays in place.
                if (textureView.getSurfaceTextureListener() == this) {
                    textureView.setSurfaceTextureListener(originalTextureListener);
                }
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
            } else if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            mWidth = 0;
            mHeight = 0;
        }
    }

    @Nullable
    public View getSourceView() {
        return sourceViewRef.get();
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        synchronized (nativeLock) {
            if (!detached) {
                mSurface = new Surface(surfaceTexture);
                mWidth = width;
                mHeight = height;
                // Created is followed by changed so the native side gets the initial size, for
                // example 1080 by 1920, without waiting for a resize.
                nativeNotifySurfaceCreated(mNative, mSurface);
                nativeNotifySurfaceChanged(mNative, mSurface, width, height);
            }
        }
        // The app's listener runs after nativeLock is released, so its code never runs while the
        // lock is held.
        if (originalTextureListener != null) {
            originalTextureListener.onSurfaceTextureAvailable(surfaceTexture, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        synchronized (nativeLock) {
            if (!detached) {
                nativeNotifySurfaceDestroyed(mNative, mSurface);
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                mWidth = 0;
                mHeight = 0;
            }
        }
        // Returning true lets TextureView release the SurfaceTexture. When an original listener
        // exists, its answer is returned instead.
        if (originalTextureListener != null) {
            return originalTextureListener.onSurfaceTextureDestroyed(surfaceTexture);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        synchronized (nativeLock) {
            if (!detached) {
                mWidth = width;
                mHeight = height;
                nativeNotifySurfaceChanged(mNative, mSurface, width, height);
            }
        }
        if (originalTextureListener != null) {
            originalTextureListener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
        if (originalTextureListener != null) {
            originalTextureListener.onSurfaceTextureUpdated(surfaceTexture);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        synchronized (nativeLock) {
            if (detached) {
                return;
            }
            // The holder's Surface is read again on each change rather than relying on the one
            // captured at attach.
            mSurface = holder.getSurface();
            mWidth = width;
            mHeight = height;
            nativeNotifySurfaceChanged(mNative, mSurface, width, height);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        synchronized (nativeLock) {
            if (detached) {
                return;
            }
            mSurface = holder.getSurface();
            nativeNotifySurfaceCreated(mNative, mSurface);
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        synchronized (nativeLock) {
            if (detached) {
                return;
            }
            nativeNotifySurfaceDestroyed(mNative, mSurface);
            mSurface = null;
            mWidth = 0;
            mHeight = 0;
        }
    }

    /**
     * These are static, so each callback passes in whatever mNative holds at the time of the call.
     */
    private static native void nativeNotifySurfaceCreated(long ptr, @Nullable Surface surface);

    private static native void nativeNotifySurfaceChanged(long ptr, @Nullable Surface surface, int width, int height);

    private static native void nativeNotifySurfaceDestroyed(long ptr, @Nullable Surface surface);
}
