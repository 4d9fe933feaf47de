package androidx.media3.extractor;

/**
 * Stand-in for media3's SeekMap (media3 is not served here): tells whether a stream can be seeked.
 */
public interface SeekMap {
    boolean isSeekable();

    /** A map of a stream that can only be read from its start. */
    final class Unseekable implements SeekMap {
        @Override
        public boolean isSeekable() {
            return false;
        }
    }
}
