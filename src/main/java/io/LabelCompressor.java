/*
 * Run-length encodes bytes into an OutputStream: a run of up to 63 equal bytes becomes a count
 * byte (0xC0 OR count) then the value, while a single byte without both top bits set is written
 * bare. lastByte and repeatCount carry the open run across write calls, so flushRun must follow
 * the last write.
 */
package io;

import java.io.IOException;
import java.io.OutputStream;

public class LabelCompressor {
    public int lastByte = -1;
    public int repeatCount = 0;
    public final boolean compressing;

    public LabelCompressor(boolean compressing) {
        this.compressing = compressing;
    }

    public void flushRun(OutputStream sink) throws IOException {
        if (repeatCount <= 0) return;
        if (repeatCount == 1 && (lastByte & 0xC0) != 0xC0) {
            sink.write(lastByte);
        } else {
            sink.write(0xC0 | repeatCount);
            sink.write(lastByte);
        }
        repeatCount = 0;
    }

    public void write(OutputStream sink, byte[] payload) throws IOException {
        if (!compressing) {
            sink.write(payload);
            return;
        }
        for (byte b : payload) {
            int v = b & 0xFF;
            // Example: bytes 7,7,7 leave repeatCount at 3, and flushRun then writes 0xC3, 0x07; a
            // 64th equal byte closes the run and starts a new one.
            if (v == lastByte && repeatCount < 63) {
                repeatCount++;
                continue;
            }
            if (repeatCount > 0) {
                if (repeatCount == 1 && (lastByte & 0xC0) != 0xC0) {
                    sink.write(lastByte);
                } else {
                    sink.write(0xC0 | repeatCount);
                    sink.write(lastByte);
                }
            }
            lastByte = v;
            repeatCount = 1;
        }
    }
}
