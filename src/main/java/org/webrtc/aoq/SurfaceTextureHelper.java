package org.webrtc.aoq;

import android.graphics.SurfaceTexture;
import android.os.Handler;

/**
 * The SurfaceTexture that a camera draws into. Native code makes it on its GL thread: the OES
 * texture belongs to the EGL context current on the handler's thread, so frame callbacks and
 * updateTexImage run there.
 */
public class SurfaceTextureHelper {
    private final Handler handler;
    private final int oesTextureId;
    private final SurfaceTexture surfaceTexture;

    public SurfaceTextureHelper(Handler handler, int oesTextureId) {
        this.handler = handler;
        this.oesTextureId = oesTextureId;
        this.surfaceTexture = new SurfaceTexture(oesTextureId);
    }

    public Handler getHandler() {
        return handler;
    }

    public int getOesTextureId() {
        return oesTextureId;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void dispose() {
        surfaceTexture.setOnFrameAvailableListener(null);
        surfaceTexture.release();
    }
}
