/*
 * Stand-in for the render-view natives of aoq_client_sdk behind AoqRenderViewAdapter, which are
 * not to be had: the surface the adapter reports goes to the engine stand-in's view with that
 * handle, where frames are drawn while it exists.
 */
package com.alibaba.aoq.clientsdk;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AoqRenderViewAdapter.class, isInAndroidSdk = false)
public class ShadowAoqRenderViewAdapter {

    @Implementation
    protected static void nativeNotifySurfaceCreated(long ptr, Surface surface) {
        ShadowAoqClientEngineImpl.RenderView view = ShadowAoqClientEngineImpl.view(ptr);
        if (view != null) {
            view.surface = surface;
        }
    }

    @Implementation
    protected static void nativeNotifySurfaceChanged(long ptr, Surface surface, int width, int height) {
        ShadowAoqClientEngineImpl.RenderView view = ShadowAoqClientEngineImpl.view(ptr);
        if (view != null) {
            view.surface = surface;
            view.width = width;
            view.height = height;
        }
    }

    @Implementation
    protected static void nativeNotifySurfaceDestroyed(long ptr, Surface surface) {
        nativeNotifySurfaceChanged(ptr, null, 0, 0);
    }
}
