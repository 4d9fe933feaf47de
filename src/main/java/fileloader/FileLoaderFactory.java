package fileloader;

import da.h_2;
import da.j_2;

import ga.u_2;

import java.io.File;

import n.p0_2;

/**
 * Hands every File to a new FileFetcher. Width, height and options are ignored, and b accepts
 * every input.
 */
public class FileLoaderFactory implements j_2<File, File> {
    @Override
    public u_2<File> a(@p0_2 File file, int width, int height, @p0_2 h_2 options) {
        return new FileFetcher(file);
    }

    @Override
    public boolean b(@p0_2 File file, @p0_2 h_2 options) {
        return true;
    }
}
