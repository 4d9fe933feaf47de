/*
 * LabelCompressor's run encoding is checked against expected bytes. In that output, a run becomes
 * 0xC0 plus its length followed by the value, bytes below 0xC0 pass through bare, and a byte at or
 * above 0xC0 is written as a run of one.
 */
package io;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class LabelCompressorTest {
    @Test
    public void encodesRunsAndFlushesTheLastOnce() throws Exception {
        LabelCompressor compressor = new LabelCompressor(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        compressor.write(out, new byte[]{0x41, 0x41, 0x41, 0x42, (byte) 0xC5});
        compressor.flushRun(out);
        compressor.flushRun(out);
        compressor.write(out, new byte[]{0x43});
        compressor.flushRun(out);
        // Three 0x41 become C3 41, 0x42 stays bare and 0xC5 becomes C1 C5. The second flushRun
        // adds nothing, and 0x43 follows bare after the last flush.
        assertArrayEquals(new byte[]{(byte) 0xC3, 0x41, 0x42, (byte) 0xC1, (byte) 0xC5, 0x43},
                out.toByteArray());
    }

    @Test
    public void capsRunsAt63AndCopiesWhenNotCompressing() throws Exception {
        LabelCompressor compressor = new LabelCompressor(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        compressor.write(out, new byte[64]);
        compressor.flushRun(out);
        // 64 zeros split into a capped run FF 00 (0xC0 + 63) and one bare 0. With compression off,
        // the bytes are copied unchanged.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0, 0}, out.toByteArray());

        out.reset();
        new LabelCompressor(false).write(out, new byte[]{7, 7});
        assertArrayEquals(new byte[]{7, 7}, out.toByteArray());
    }
}
