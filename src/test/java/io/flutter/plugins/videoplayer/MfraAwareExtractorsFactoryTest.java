/*
 * MfraAwareExtractorsFactory's first extractor is expected to build a seek map from a file's mfra
 * index. serveFile assembles a small fragmented MP4 in memory from box and ints and serves it over
 * HTTP with range support. seekMapOf runs the extractor's init against an output that records only
 * the seek map. The tests cover the map built from the index, a server that ignores ranges, and a
 * path that fails to load.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.extractor.ChunkIndex;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Serves a fragmented MP4 without a sidx box (just the boxes the index reads) on 127.0.0.1. */
public class MfraAwareExtractorsFactoryTest {
    private HttpServer server;
    private String base;

    /**
     * Writes a 4-byte big-endian size covering the 8-byte header and the body, then the
     * 4-character type, then the parts in order; for example, box("mdat", new byte[64]) is 72
     * bytes.
     */
    private static byte[] box(String type, byte[]... parts) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray()).array();
    }

    /**
     * Packs big-endian 32-bit integers, the form in which box fields are stored.
     */
    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    @Before
    public void serveFile() throws Exception {
        // Track 1 counts 1000 ticks a second; its fragments start at 0, 2 and 4 s.
        byte[] moov = box("moov", box("trak", box("tkhd", ints(0, 0, 0, 1)),
                box("mdia", box("mdhd", ints(0, 0, 0, 1000, 0)))));
        byte[] entries = {0, 0, 0, 0, 0, 0, 0, 100, 1, 1, 1, 0, 0, 0x07, (byte) 0xD0, 0, 0, 0x13,
                (byte) 0x88, 1, 1, 1, 0, 0, 0x0F, (byte) 0xA0, 0, 0, 0x23, 0x28, 1, 1, 1};
        // Its header names track 1 and the three fragment entries that follow.
        byte[] tfra = box("tfra", ints(0, 1, 0, 3), entries);
        // The mfro value is the size of the whole mfra box: its 8-byte header, plus the tfra, plus
        // the 16-byte mfro. A reader can therefore find mfra by stepping back that far from the
        // end of the file.
        byte[] mfra = box("mfra", tfra, box("mfro", ints(0, 8 + tfra.length + 16)));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0)));
        file.write(moov);
        file.write(box("mdat", new byte[64]));
        file.write(mfra);
        byte[] bytes = file.toByteArray();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/video.mp4", exchange -> {
            // Strips the "bytes=" prefix. A suffix range such as -16 serves the last 16 bytes;
            // otherwise from and to are inclusive and clipped to the file.
            String[] range = exchange.getRequestHeaders().getFirst("Range").substring(6).split("-");
            int from = range[0].isEmpty() ? Math.max(0, bytes.length - Integer.parseInt(range[1]))
                    : Integer.parseInt(range[0]);
            int to = range[0].isEmpty() ? bytes.length : Math.min(bytes.length, Integer.parseInt(range[1]) + 1);
            // Answers 206 with the exact length of the slice.
            exchange.sendResponseHeaders(206, to - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(Arrays.copyOfRange(bytes, from, to));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private SeekMap seekMapOf(String url) {
        SeekMap[] seen = new SeekMap[1];
        // Passes empty request headers, and only the first extractor is exercised.
        new MfraAwareExtractorsFactory(url, Collections.emptyMap()).createExtractors()[0]
                .init(new ExtractorOutput() {
                    @Override
                    public TrackOutput track(int id, int type) {
                        // Returning no track outputs is enough, because only the seek map is read.
                        return null;
                    }

                    @Override
                    public void endTracks() {
                    }

                    @Override
                    public void seekMap(SeekMap seekMap) {
                        seen[0] = seekMap;
                    }
                });
        // This is read straight after init, so the seek map must have been reported during init.
        return seen[0];
    }

    @Test
    public void seeksThroughTheMfraIndex() {
        SeekMap map = seekMapOf(base + "/video.mp4");
        assertTrue(map.isSeekable());
        ChunkIndex index = (ChunkIndex) map;
        // The times follow from the 1000-tick timescale: 2000 ticks is 2_000_000 µs.
        assertArrayEquals(new long[] {0, 2_000_000, 4_000_000}, index.timesUs);
        assertArrayEquals(new long[] {100, 5000, 9000}, index.offsets);
    }

    @Test
    public void readsOnlyWhatItAskedForWhenTheServerIgnoresTheRange() {
        AtomicLong sent = new AtomicLong();
        server.createContext("/whole.mp4", exchange -> {
            // Answers every request with the whole 32 MiB file.
            exchange.sendResponseHeaders(200, 32 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 512; i++) {
                    out.write(new byte[64 << 10]);
                    sent.addAndGet(64 << 10);
                }
            } catch (IOException closedByTheClient) {
            }
        });
        assertFalse(seekMapOf(base + "/whole.mp4").isSeekable());
        // Fewer bytes than the whole file were sent, so the reader stopped early instead of
        // draining the body.
        assertTrue(sent.get() + " bytes sent", sent.get() < 32 << 20);
    }

    @Test
    public void keepsTheUnseekableMapWhenTheIndexFailsToLoad() {
        // No context serves this path, so the server answers with an error and the extractor keeps
        // an unseekable map.
        assertFalse(seekMapOf(base + "/missing.mp4").isSeekable());
    }
}
