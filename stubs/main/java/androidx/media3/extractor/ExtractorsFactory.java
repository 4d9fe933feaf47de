package androidx.media3.extractor;

/**
 * Stand-in for media3's ExtractorsFactory (media3 is not served here): hands out the extractors to
 * try on a stream.
 */
public interface ExtractorsFactory {
    Extractor[] createExtractors();
}
