package androidx.media3.extractor.mp4;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;

/**
 * Stand-in for media3's Mp4Extractor (media3 is not served here). It parses no samples:
 * it reports an unseekable map and ends at once.
 */
public class Mp4Extractor implements Extractor {
    @Override
    public boolean sniff(ExtractorInput input) {
        return false;
    }

    @Override
    public void init(ExtractorOutput output) {
        output.seekMap(new SeekMap.Unseekable());
    }

    @Override
    public int read(ExtractorInput input, PositionHolder positionHolder) {
        return -1; // end of input
    }

    @Override
    public void seek(long position, long timeUs) {
    }

    @Override
    public void release() {
    }
}
