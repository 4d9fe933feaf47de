package androidx.media3.extractor;

/**
 * Stand-in for media3's TrackOutput (media3 is not served here): the video player only passes it
 * on, so it has no members.
 */
public interface TrackOutput {
}
