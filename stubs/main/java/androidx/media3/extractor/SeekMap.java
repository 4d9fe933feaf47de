package androidx.media3.extractor;

/**
 * Stand-in for media3's SeekMap (media3 is not served here): tells whether a stream can be seeked
 * and where to read from to reach a time.
 */
public interface SeekMap {
    boolean isSeekable();

    SeekPoints getSeekPoints(long timeUs);

    /** The points at or before a time and, when the time lies between them, the one after it. */
    final class SeekPoints {
        public final SeekPoint first;
        public final SeekPoint second;

        public SeekPoints(SeekPoint point) {
            this(point, point);
        }

        public SeekPoints(SeekPoint first, SeekPoint second) {
            this.first = first;
            this.second = second;
        }
    }

    /** A map of a stream that can only be read from its start. */
    final class Unseekable implements SeekMap {
        @Override
        public boolean isSeekable() {
            return false;
        }

        @Override
        public SeekPoints getSeekPoints(long timeUs) {
            return new SeekPoints(new SeekPoint(0, 0));
        }
    }
}
