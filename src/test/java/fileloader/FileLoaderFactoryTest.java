/*
 * FileLoaderFactory, used as a decoder, accepts an existing file and decodes it into a resource
 * whose value is the very same File object and whose class is File. The requested 64x64 size makes
 * no difference to what comes back.
 */
package fileloader;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLoaderFactoryTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void decodesAFileToItself() throws Exception {
        File file = folder.newFile("label.bin");
        FileLoaderFactory decoder = new FileLoaderFactory();
        Options options = new Options();

        assertTrue(decoder.handles(file, options));
        Resource<File> resource = decoder.decode(file, 64, 64, options);
        assertSame(file, resource.get());
        assertSame(File.class, resource.getResourceClass());
    }
}
