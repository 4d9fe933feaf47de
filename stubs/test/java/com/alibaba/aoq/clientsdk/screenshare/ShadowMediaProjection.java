/*
 * Stand-in for the system's media projection service, which Robolectric does not shadow:
 * MediaProjectionManager turns an accepted consent result into a MediaProjection, and the
 * projection mirrors the screen into its virtual display's Surface, where each drawScreen() is a
 * new frame of that Surface's SurfaceTexture. stop() ends it and tells its callbacks, as the
 * system does when the user stops sharing.
 */
package com.alibaba.aoq.clientsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private static final List<ShadowMediaProjection> running = new ArrayList<>();
    private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();
    private Surface surface;

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.put(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
        callbacks.remove(callback);
    }

    /** As on API 34 and later, a callback must be registered before capture starts. */
    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
            VirtualDisplay.Callback callback, Handler handler) {
        if (callbacks.isEmpty()) {
            throw new IllegalStateException("Must register a callback before starting capture");
        }
        this.surface = surface;
        running.add(this);
        return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ClassParameter.from(DisplayManagerGlobal.class, null), ClassParameter.from(Display.class, null),
                ClassParameter.from(IVirtualDisplayCallback.class, null), ClassParameter.from(Surface.class, surface));
    }

    @Implementation
    protected void stop() {
        running.remove(this);
        for (Map.Entry<MediaProjection.Callback, Handler> entry : callbacks.entrySet()) {
            entry.getValue().post(entry.getKey()::onStop);
        }
        callbacks.clear();
    }

    /** The screen changed: a frame reaches the surface of each running projection. */
    public static void drawScreen() {
        for (ShadowMediaProjection projection : new ArrayList<>(running)) {
            SurfaceTexture texture = ((ShadowSurface) Shadow.extract(projection.surface)).getSurfaceTexture();
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }

    @Resetter
    public static void reset() {
        running.clear();
    }

    /** The consent result becomes a projection when it was accepted. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) {
                return null;
            }
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ClassParameter.from(IMediaProjection.class, null), ClassParameter.from(DisplayManager.class, null));
        }
    }
}
