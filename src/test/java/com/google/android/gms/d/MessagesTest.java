/*
 * Checks the nano protocol-buffer message classes of this package against fixed hex byte strings.
 * One test sets fields, compares the serialized bytes and checks the reported size once. The other
 * parses each string into a fresh instance and expects the same string when it is written back.
 * That output is then parsed into a second instance, which must be equal and have the same hash
 * code. The helpers convert between a space-separated lowercase hex string and bytes.
 */
package com.google.android.gms.d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.protobuf.nano.MessageNano;

import org.junit.Test;

public class MessagesTest {

    /**
     * Trims, splits on runs of spaces, reads each part in base 16 and narrows it to a byte, so
     * "e8" becomes -24.
     */
    private static byte[] bytes(String hex) {
        String[] parts = hex.trim().split(" +");
        byte[] result = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return result;
    }

    private static String hex(MessageNano message) {
        StringBuilder result = new StringBuilder();
        for (byte b : MessageNano.toByteArray(message)) {
            // %02x on a Byte prints its unsigned value, so -24 comes out as e8, matching the
            // parser above.
            result.append(String.format(" %02x", b));
        }
        return result.toString().trim();
    }

    @Test
    public void writesTheWireFormat() {
        ke e = new ke();
        e.a = 1;
        e.b = true;
        e.c = "x";
        assertEquals("08 01 10 01 1a 01 78", hex(e));
        assertEquals(7, e.getSerializedSize());

        kg g = new kg();
        g.a = 6;
        g.d = new String[] {"a", "b"};
        assertEquals("08 06 22 01 61 22 01 62", hex(g));

        kj pair = new kj();
        pair.a = "k";
        pair.b = "v";
        kh h = new kh();
        h.a = "s";
        h.b = true;
        ki i = new ki();
        i.a = 5L;
        i.c = new kj[] {pair};
        i.d = new kh[] {h};
        assertEquals("08 05 22 06 0a 01 6b 12 01 76 2a 05 0a 01 73 10 01", hex(i));

        km first = new km();
        first.a = "k";
        first.b = "v";
        km second = new km();
        second.a = "n";
        second.d = 2.5;
        kl l = new kl();
        l.a = new km[] {first, second};
        l.b = "ev";
        l.c = 1000L;
        l.e = 3;
        assertEquals("0a 06 0a 01 6b 12 01 76 0a 0c 0a 01 6e 29 00 00 00 00 00 00 04 40 12 02 65 76 18 e8 07 28 03",
                hex(l));
    }

    /** Each message read from bytes holding all its fields writes the same bytes back. */
    @Test
    public void everyMessageReadsBackWhatItWrites() throws Exception {
        // Each case holds two fresh instances of one class: the first is filled from the bytes,
        // the second from the first's serialized output.
        Object[][] cases = {
                {new ke(), new ke(), "08 01 10 01 1a 01 78 22 01 79 2a 01 7a"},
                {new ke(), new ke(), "08 07"},
                {new kf(), new kf(), "08 01 12 01 78 1a 02 08 2a"},
                {new kg(), new kg(), "08 06 12 01 62 18 01 22 01 61 22 01 62"},
                {new kh(), new kh(), "0a 01 73 10 01 18 00"},
                {new ki(), new ki(), "08 05 12 01 62 18 03 22 06 0a 01 6b 12 01 76 2a 05 0a 01 73 10 01 32 02 08 01"},
                {new kj(), new kj(), "0a 01 6b 12 01 76"},
                {new kk(), new kk(), "08 01 12 02 08 01 1a 00 20 01"},
                {new kl(), new kl(), "0a 06 0a 01 6b 12 01 76 0a 0c 0a 01 6e 29 00 00 00 00 00 00 04 40 12 02 65 76 18 e8 07 20 05 28 03"},
                {new km(), new km(), "0a 01 6e 12 01 76 18 02 25 00 00 c0 3f 29 00 00 00 00 00 00 04 40"},
                {new kn(), new kn(), "0a 02 08 01 0a 00"},
        };
        for (Object[] c : cases) {
            MessageNano read = MessageNano.mergeFrom((MessageNano) c[0], bytes((String) c[2]));
            // Matching the input string shows that writing drops and reorders nothing that reading
            // kept, unknown values included.
            assertEquals(c[2], hex(read));
            // A second parse of the written bytes must give an equal message with an equal hash
            // code.
            MessageNano again = MessageNano.mergeFrom((MessageNano) c[1], MessageNano.toByteArray(read));
            assertEquals(read, again);
            assertEquals(read.hashCode(), again.hashCode());
        }
        // Enum value 7 is outside 0..4: it stays an unknown field.
        assertNull(((ke) cases[1][0]).a);
        // The first instance of the last case is the one filled from its byte string.
        assertEquals(2, ((kn) cases[10][0]).a.length);
    }
}
