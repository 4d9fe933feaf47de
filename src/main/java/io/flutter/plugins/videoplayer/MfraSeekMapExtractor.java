package io.flutter.plugins.videoplayer;

import d4.e1_2;

import java.io.IOException;
import java.util.Map;

import n.r0_2;
import n.t0_2;

import p5.b1_2;
import p5.s_2;
import p5.t_2;
import p5.u_2;

@t0_2(markerClass = e1_2.class)
final class MfraSeekMapExtractor implements s_2 {
    private final s_2 delegate;
    @r0_2
    private final String assetUrl;
    @r0_2
    private final Map<String, String> httpHeaders;
    @r0_2
    private p5.t0_2 mfraSeekMap;
    private boolean mfraLoaded;

    public MfraSeekMapExtractor(s_2 delegate,
                                @r0_2 String assetUrl,
                                @r0_2 Map<String, String> httpHeaders) {
        this.delegate = delegate;
        this.assetUrl = assetUrl;
        this.httpHeaders = httpHeaders;
    }

    /**
     * The flag is set before loading, so a failed load (null) is not retried. The network requests
     * run synchronously on the caller's thread.
     */
    private void ensureMfraLoaded() {
        if (mfraLoaded) {
            return;
        }
        mfraLoaded = true;
        mfraSeekMap = MfraSeekIndex.load(assetUrl, httpHeaders);
    }

    @Override
    public void init(u_2 output) {
        ensureMfraLoaded();
        // init is the only place the loaded index is handed on.
        delegate.init(new RewritingOutput(output, mfraSeekMap));
    }

    @Override
    public int read(t_2 input,
                    p5.r0_2 positionHolder) throws IOException {
        return delegate.read(input, positionHolder);
    }

    @Override
    public void seek(long position,
                     long timeUs) {
        delegate.seek(position, timeUs);
    }

    @Override
    public void release() {
        delegate.release();
    }

    @Override
    public boolean sniff(t_2 input) throws IOException {
        return delegate.sniff(input);
    }

    /**
     * Passes track and endTracks calls straight through and only intercepts seekMap.
     */
    public static final class RewritingOutput implements u_2 {
        private final u_2 output;
        @r0_2
        private final p5.t0_2 mfraSeekMap;

        public RewritingOutput(u_2 output,
                               @r0_2 p5.t0_2 mfraSeekMap) {
            this.output = output;
            this.mfraSeekMap = mfraSeekMap;
        }

        @Override
        public b1_2 track(int id,
                                     int type) {
            return output.track(id, type);
        }

        @Override
        public void endTracks() {
            output.endTracks();
        }

        @Override
        public void seekMap(p5.t0_2 seekMap) {
            // The mfra index replaces the incoming value only when the index loaded and the
            // incoming one is null or its g() returns false. Otherwise the incoming value passes
            // through.
            if (mfraSeekMap != null
                    && (seekMap == null || !seekMap.g())) {
                seekMap = mfraSeekMap;
            }
            output.seekMap(seekMap);
        }
    }
}
