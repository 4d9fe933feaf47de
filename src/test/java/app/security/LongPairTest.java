/*
 * Checks that a pair of longs survives Java serialization and that its UUID puts the first long in
 * the high 64 bits and the second in the low, in hex order.
 */
package app.security;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kotlin.uuid.Uuid;

import org.junit.Test;

public class LongPairTest {
    @Test
    public void roundTripsAndPacksIntoAUuid() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The second value is negative as a long, so a sign slip while packing would show in
            // the UUID.
            out.writeObject(new LongPair(0x0123456789abcdefL, 0xfedcba9876543210L));
        }
        LongPair read = (LongPair) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(0x0123456789abcdefL, read.getFirst());
        assertEquals(0xfedcba9876543210L, read.getSecond());
        assertEquals(Uuid.Companion.parse("01234567-89ab-cdef-fedc-ba9876543210"), read.toUuid());
    }
}
