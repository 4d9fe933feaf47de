/*
 * Builds a seek index for a fragmented MP4 served over HTTP from two small range reads. The first
 * 8 KiB give per-track timescales from moov. The last 64 KiB give the mfra box, found through the
 * trailing mfro box, and each tfra in it becomes a candidate ChunkIndex. load is the entry point,
 * and any failure or exception along the way makes it return null.
 */
package io.flutter.plugins.videoplayer;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.extractor.ChunkIndex;
import androidx.media3.extractor.SeekMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

@OptIn(markerClass = UnstableApi.class)
final class MfraSeekIndex {
    /**
     * The whole moov box must lie within these bytes, because walkMoov stops at a box that runs
     * past the buffer; otherwise no timescales are found and tfra falls back to 30000.
     */
    private static final int HEAD_BYTES = 8 * 1024;
    /**
     * The mfra box must fit in this suffix, because load rejects a size larger than the bytes
     * fetched.
     */
    private static final int TAIL_BYTES = 64 * 1024;

    private MfraSeekIndex() {
    }

    private static void applyHeaders(HttpURLConnection connection,
                                     Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    @Nullable
    public static SeekMap load(@Nullable String url,
                               @Nullable Map<String, String> headers) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            // If this request gets an error status, range returns null and parseTimescales throws
            // on it; the catch below then turns that into a null result.
            byte[] head = range(url, headers, 0, HEAD_BYTES - 1);
            Map<Integer, Long> timescales = parseTimescales(head);
            byte[] tail = rangeSuffix(url, headers, TAIL_BYTES);
            if (tail == null || tail.length < 16) {
                return null;
            }
            int mfraSize = readMfraSize(tail);
            if (mfraSize < 8 || mfraSize > tail.length) {
                return null;
            }
            byte[] mfra = new byte[mfraSize];
            // The mfra box ends the file, so it is the last mfraSize bytes of the tail.
            System.arraycopy(tail, tail.length - mfraSize, mfra, 0, mfraSize);
            return parseMfra(mfra, timescales);
        } catch (Exception ignored) {
        }
        return null;
    }

    @Nullable
    private static SeekMap parseMfra(byte[] mfra,
                                  Map<Integer, Long> timescales) {
        if (mfra.length < 8) {
            return null;
        }
        ChunkIndex best = null;
        // Children start after mfra's own 8-byte size-and-type header. A child whose size is under
        // 8 or runs past the end stops the scan but keeps any index already chosen.
        int offset = 8;
        while (offset + 8 <= mfra.length) {
            int size = readU32(mfra, offset);
            if (size < 8 || offset + size > mfra.length) {
                break;
            }
            String type = type(mfra, offset + 4);
            if ("tfra".equals(type)) {
                ChunkIndex candidate = parseTfra(
                        mfra,
                        offset + 8,
                        size - 8,
                        timescales
                );
                // When several tfra boxes exist, the candidate with the longest timesUs array wins.
                if (candidate != null
                        && (best == null || candidate.timesUs.length > best.timesUs.length)) {
                    best = candidate;
                }
            }
            offset += size;
        }
        return best;
    }

    @Nullable
    private static ChunkIndex parseTfra(byte[] b,
                                int offset,
                                int length,
                                Map<Integer, Long> timescales) {
        if (length < 16) {
            return null;
        }
        // The body holds a version byte and three flag bytes, then the track id at +4, the
        // length-size word at +8 and the entry count at +12.
        int version = b[offset] & 0xFF;
        int trackId = readU32(b, offset + 4);
        int sizes = readU32(b, offset + 8);
        // Each two-bit field stores a byte width minus one. For example, 0x3F gives 4 bytes for
        // each of the three numbers.
        int trafNum = ((sizes >> 4) & 0x3) + 1;
        int trunNum = ((sizes >> 2) & 0x3) + 1;
        int sampleNum = (sizes & 0x3) + 1;
        int entryCount = readU32(b, offset + 12);
        // readU32 is signed, so a count of 2^31 or more reads as negative and is rejected along
        // with zero and counts above 4096.
        if (entryCount <= 0 || entryCount > 4096) {
            return null;
        }
        // A track whose mdhd timescale was not found in the head bytes is taken to tick 30000
        // times per second.
        long timescale = timescales.containsKey(trackId)
                ? timescales.get(trackId) : 30000L;
        if (timescale <= 0) {
            timescale = 30000L;
        }

        long[] timesUs = new long[entryCount];
        long[] offsets = new long[entryCount];
        int[] sizesOut = new int[entryCount];
        long[] durationsOut = new long[entryCount];

        int cursor = offset + 16;
        for (int i = 0; i < entryCount; i++) {
            long timeTicks;
            long dataOffset;
            // Version 1 stores the time and moof offset as 64-bit values; version 0 stores 32-bit
            // values, which are masked so they read as unsigned.
            if (version == 1) {
                if (cursor + 16 > offset + length) {
                    return null;
                }
                timeTicks = readU64(b, cursor);
                cursor += 8;
                dataOffset = readU64(b, cursor);
                cursor += 8;
            } else {
                if (cursor + 8 > offset + length) {
                    return null;
                }
                timeTicks = readU32(b, cursor) & 0xFFFFFFFFL;
                cursor += 4;
                dataOffset = readU32(b, cursor) & 0xFFFFFFFFL;
                cursor += 4;
            }
            // The traf, trun and sample numbers are not used, so their bytes are skipped using the
            // widths decoded above.
            cursor += trafNum + trunNum + sampleNum;

            // Example: 180000 ticks at timescale 90000 give 2,000,000 µs.
            timesUs[i] = timeTicks * 1_000_000L / timescale;
            offsets[i] = dataOffset;
        }

        for (int i = 0; i < entryCount; i++) {
            long sizeBytes;
            // A chunk's size is the gap to the next entry's offset, so offsets 1000 and 5000 give
            // 4000. The last entry has no next offset and gets 128 KiB.
            if (i + 1 < entryCount) {
                sizeBytes = offsets[i + 1] - offsets[i];
            } else {
                sizeBytes = 128L * 1024L; // 128 KB default for last segment
            }
            // A zero, negative or over-int gap, as from offsets out of order, also falls back to
            // 128 KiB.
            sizesOut[i] = (int) (sizeBytes > 0 && sizeBytes <= Integer.MAX_VALUE
                    ? sizeBytes : 128L * 1024L);
            if (i + 1 < entryCount) {
                // Durations follow the same pattern with a floor of 1 µs. The last entry repeats
                // the previous duration, or gets 2 seconds when it is the only entry.
                durationsOut[i] = Math.max(1L, timesUs[i + 1] - timesUs[i]);
            } else {
                durationsOut[i] = i > 0 ? durationsOut[i - 1] : 2_000_000L;
            }
        }
        return new ChunkIndex(sizesOut, offsets, durationsOut, timesUs);
    }

    private static Map<Integer, Long> parseTimescales(byte[] head) {
        Map<Integer, Long> timescales = new HashMap<>();
        walkMoov(head, 0, head.length, timescales, -1);
        return timescales;
    }

    @Nullable
    private static byte[] range(@Nullable String url,
                                @Nullable Map<String, String> headers,
                                int from,
                                int to) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.setRequestProperty("Range", "bytes=" + from + "-" + to);
            applyHeaders(connection, headers);
            int code = connection.getResponseCode();
            // A 200 from a server that ignores Range still counts as success; readAll caps the
            // bytes kept.
            if (code >= 400) {
                return null;
            }
            return readAll(connection.getInputStream(), to - from + 1);
        } finally {
            connection.disconnect();
        }
    }

    @Nullable
    private static byte[] rangeSuffix(@Nullable String url,
                                      @Nullable Map<String, String> headers,
                                      int length) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            // A suffix range asks for the last length bytes. If the server ignores Range, the
            // bytes are the file's start, so the final 16 bytes checked are not the file's end.
            connection.setRequestProperty("Range", "bytes=-" + length);
            applyHeaders(connection, headers);
            int code = connection.getResponseCode();
            if (code >= 400) {
                return null;
            }
            return readAll(connection.getInputStream(), length);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream input,
                                  int sizeHint) throws Exception {
        // At most sizeHint bytes are read, so a server that ignores the Range header and answers
        // with the whole file is not buffered whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream(sizeHint);
        byte[] buffer = new byte[4096];
        int read;
        while (out.size() < sizeHint
                && (read = input.read(buffer, 0, Math.min(buffer.length, sizeHint - out.size()))) >= 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static int readMfraSize(byte[] tail) {
        int len = tail.length;
        // The file's last 16 bytes are the mfro box: size, then the type at len-12, then version
        // and flags, then the total mfra size in the final 4 bytes.
        boolean ok = tail[len - 12] == 'm'
                && tail[len - 11] == 'f'
                && tail[len - 10] == 'r'
                && tail[len - 9] == 'o';
        if (!ok) {
            return -1;
        }
        return ByteBuffer.wrap(tail, len - 4, 4).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    private static String type(byte[] b,
                               int offset) {
        return new String(b, offset, 4);
    }

    private static int readU32(byte[] b,
                               int offset) {
        // The value is returned signed; callers mask with 0xFFFFFFFFL where they need unsigned,
        // and box sizes of 2^31 or more come out negative and fail the size checks.
        return ByteBuffer.wrap(b, offset, 4).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    private static long readU64(byte[] b,
                                int offset) {
        return ByteBuffer.wrap(b, offset, 8).order(ByteOrder.BIG_ENDIAN).getLong();
    }

    private static void walkMoov(byte[] b,
                                 int offset,
                                 int limit,
                                 Map<Integer, Long> out,
                                 int trackId) {
        // The walk descends only into moov, trak and mdia; every other box is skipped whole by its
        // size.
        int cursor = offset;
        while (cursor + 8 <= limit) {
            int size = readU32(b, cursor);
            if (size < 8 || cursor + size > limit) {
                break;
            }
            String type = type(b, cursor + 4);
            int bodyStart = cursor + 8;
            int bodyEnd = cursor + size;
            if ("moov".equals(type) || "trak".equals(type)
                    || "mdia".equals(type)) {
                // Entering a trak resets the id to -1 so that one track's id doesn't carry into
                // the next, while mdia inherits the id that its trak's tkhd set.
                walkMoov(
                        b,
                        bodyStart,
                        bodyEnd,
                        out,
                        "trak".equals(type) ? -1 : trackId
                );
            } else if ("tkhd".equals(type) && cursor + 24 <= bodyEnd) {
                int version = b[bodyStart] & 0xFF;
                // The track id follows version, flags, and creation and modification times, which
                // take 4 bytes each in version 0 and 8 in version 1, hence 20 or 28 bytes from the
                // box start. The updated local trackId then applies to later siblings, including
                // mdia.
                trackId = readU32(b, cursor + (version == 1 ? 28 : 20));
            } else if ("mdhd".equals(type) && cursor + 28 <= bodyEnd) {
                int version = b[bodyStart] & 0xFF;
                long timescale = (version == 1
                        ? readU32(b, cursor + 28)
                        : readU32(b, cursor + 20)) & 0xFFFFFFFFL;
                if (trackId > 0 && timescale > 0) {
                    out.put(trackId, timescale);
                }
            }
            cursor += size;
        }
    }
}
