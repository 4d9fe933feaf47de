package androidx.media3.extractor;

import java.io.IOException;

/**
 * Stand-in for media3's Extractor (media3 is not served here), with the members that the video
 * player's extractors implement and call.
 */
public interface Extractor {
    boolean sniff(ExtractorInput input) throws IOException;

    void init(ExtractorOutput output);

    int read(ExtractorInput input, PositionHolder positionHolder) throws IOException;

    void seek(long position, long timeUs);

    void release();
}
