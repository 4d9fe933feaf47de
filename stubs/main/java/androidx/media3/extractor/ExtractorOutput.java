package androidx.media3.extractor;

/**
 * Stand-in for media3's ExtractorOutput (media3 is not served here): receives an extractor's
 * tracks and its seek map.
 */
public interface ExtractorOutput {
    TrackOutput track(int id, int type);

    void endTracks();

    void seekMap(SeekMap seekMap);
}
