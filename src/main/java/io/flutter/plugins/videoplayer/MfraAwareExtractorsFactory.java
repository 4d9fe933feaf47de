/*
 * Gives Media3 a new pair of extractors on each call. The first is a fragmented-MP4 extractor
 * wrapped so that its seek map can come from the file's mfra index, fetched with the stored URL
 * and HTTP headers. A plain MP4 extractor follows it, and the extractors are tried in array order.
 */
package io.flutter.plugins.videoplayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;

import java.util.Map;

@OptIn(markerClass = UnstableApi.class)
final class MfraAwareExtractorsFactory implements ExtractorsFactory {
    @Nullable
    private final String assetUrl;
    @NonNull
    private final Map<String, String> httpHeaders;

    public MfraAwareExtractorsFactory(@Nullable String assetUrl,
                                      @NonNull Map<String, String> httpHeaders) {
        this.assetUrl = assetUrl;
        this.httpHeaders = httpHeaders;
    }

    @NonNull
    @Override
    public Extractor[] createExtractors() {
        return new Extractor[]{
                new MfraSeekMapExtractor(new FragmentedMp4Extractor(), assetUrl, httpHeaders),
                new Mp4Extractor()
        };
    }
}
