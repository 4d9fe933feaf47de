/*
 * Stand-in for the Flutter embedding's FlutterRenderer, which is not served here: only the
 * process-wide switch that makes surface producers use GL textures.
 */
package io.flutter.embedding.engine.renderer;

public class FlutterRenderer {
    public static boolean debugForceSurfaceProducerGlTextures = false;
}
