package androidx.media3.common.util;

/**
 * Stand-in for media3's UnstableApi marker (media3 is not served here): the opt-in marker that the
 * video player's extractor classes name.
 */
public @interface UnstableApi {
}
