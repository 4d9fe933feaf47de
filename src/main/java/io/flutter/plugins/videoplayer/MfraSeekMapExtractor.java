/*
 * Wraps another extractor and changes only the seek map it reports. init fetches the mfra index
 * once and gives the delegate an output that swaps in that index when the delegate's own seek map
 * can't seek. read, seek, release and sniff pass straight to the delegate.
 */
package io.flutter.plugins.videoplayer;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;
import java.util.Map;

@OptIn(markerClass = UnstableApi.class)
final class MfraSeekMapExtractor implements Extractor {
    private final Extractor delegate;
    @Nullable
    private final String assetUrl;
    @Nullable
    private final Map<String, String> httpHeaders;
    @Nullable
    private SeekMap mfraSeekMap;
    private boolean mfraLoaded;

    public MfraSeekMapExtractor(Extractor delegate,
                                @Nullable String assetUrl,
                                @Nullable Map<String, String> httpHeaders) {
        this.delegate = delegate;
        this.assetUrl = assetUrl;
        this.httpHeaders = httpHeaders;
    }

    private void ensureMfraLoaded() {
        if (mfraLoaded) {
            return;
        }
        // The flag is set before loading, so a failed load is not retried and mfraSeekMap stays
        // null.
        mfraLoaded = true;
        mfraSeekMap = MfraSeekIndex.load(assetUrl, httpHeaders);
    }

    @Override
    public void init(ExtractorOutput output) {
        // Loading runs on the thread that calls init and can block on two HTTP requests, each with
        // 2-second connect and read timeouts.
        ensureMfraLoaded();
        // The delegate reports its seek map through the output it gets here, so the wrapper has to
        // be installed at init.
        delegate.init(new RewritingOutput(output, mfraSeekMap));
    }

    @Override
    public int read(ExtractorInput input,
                    PositionHolder positionHolder) throws IOException {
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
    public boolean sniff(ExtractorInput input) throws IOException {
        return delegate.sniff(input);
    }

    /**
     * Forwards every call to the wrapped output except seekMap, where the mfra index may take the
     * place of the reported map.
     */
    public static final class RewritingOutput implements ExtractorOutput {
        private final ExtractorOutput output;
        @Nullable
        private final SeekMap mfraSeekMap;

        public RewritingOutput(ExtractorOutput output,
                               @Nullable SeekMap mfraSeekMap) {
            this.output = output;
            this.mfraSeekMap = mfraSeekMap;
        }

        @Override
        public TrackOutput track(int id,
                                     int type) {
            return output.track(id, type);
        }

        @Override
        public void endTracks() {
            output.endTracks();
        }

        @Override
        public void seekMap(SeekMap seekMap) {
            // The mfra index replaces the incoming value only when the index loaded and the
            // incoming one is null or its isSeekable() returns false. Otherwise the incoming value passes
            // through.
            if (mfraSeekMap != null
                    && (seekMap == null || !seekMap.isSeekable())) {
                seekMap = mfraSeekMap;
            }
            // Each incoming call produces exactly one call on the wrapped output, with whichever
            // map was chosen.
            output.seekMap(seekMap);
        }
    }
}
