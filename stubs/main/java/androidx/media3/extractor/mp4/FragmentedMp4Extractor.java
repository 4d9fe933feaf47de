package androidx.media3.extractor.mp4;

/**
 * Stand-in for media3's FragmentedMp4Extractor (media3 is not served here). Like the Mp4Extractor
 * stand-in it parses no samples: it reports an unseekable map, as the real one does for a file
 * without a sidx box, and ends at once.
 */
public final class FragmentedMp4Extractor extends Mp4Extractor {
}
