package androidx.media3.extractor;

import java.util.Arrays;

/**
 * Stand-in for media3's ChunkIndex (media3 is not served here): a seek map over chunks given by
 * their start times and byte offsets. Sizes and durations are taken but not needed to seek.
 */
public final class ChunkIndex implements SeekMap {
    public final long[] offsets;
    public final long[] timesUs;

    public ChunkIndex(int[] sizes, long[] offsets, long[] durationsUs, long[] timesUs) {
        this.offsets = offsets;
        this.timesUs = timesUs;
    }

    /** The last chunk that starts at or before timeUs, or the first chunk for an earlier time. */
    public int getChunkIndex(long timeUs) {
        int found = Arrays.binarySearch(timesUs, timeUs);
        return found >= 0 ? found : Math.max(0, -found - 2);
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        int chunk = getChunkIndex(timeUs);
        SeekPoint start = new SeekPoint(timesUs[chunk], offsets[chunk]);
        if (start.timeUs >= timeUs || chunk == timesUs.length - 1) {
            return new SeekPoints(start);
        }
        return new SeekPoints(start, new SeekPoint(timesUs[chunk + 1], offsets[chunk + 1]));
    }
}
