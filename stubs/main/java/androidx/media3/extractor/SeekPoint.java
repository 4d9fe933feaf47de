package androidx.media3.extractor;

/**
 * Stand-in for media3's SeekPoint (media3 is not served here): a time and the byte position to
 * read from to reach it.
 */
public final class SeekPoint {
    public final long timeUs;
    public final long position;

    public SeekPoint(long timeUs, long position) {
        this.timeUs = timeUs;
        this.position = position;
    }
}
