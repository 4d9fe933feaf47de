package androidx.media3.extractor;

/**
 * Stand-in for media3's ChunkIndex (media3 is not served here): a seek map over chunks given by
 * their start times and byte offsets. Sizes and durations are taken but not kept.
 */
public final class ChunkIndex implements SeekMap {
    public final long[] offsets;
    public final long[] timesUs;

    public ChunkIndex(int[] sizes, long[] offsets, long[] durationsUs, long[] timesUs) {
        this.offsets = offsets;
        this.timesUs = timesUs;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }
}
