/*
 * Exercises the Base64 utility. It covers line breaking in encodeBytes with and without option 8,
 * round trips through decode, the decoding OutputStream in mode 0, and what decode answers for
 * text that is not Base64.
 */
package com.belraria.oasis.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.junit.Test;

public class Base64Test {
    /**
     * 200 bytes encode to 268 characters, long enough to need a line break under the default
     * layout.
     */
    private static final byte[] DATA = new byte[200];
    static {
        for (int i = 0; i < DATA.length; i++)
            DATA[i] = (byte) (i * 7);
    }

    @Test
    public void option8KeepsOneLineAndDefaultBreaksAt76() {
        String oneLine = Base64.encodeBytes(DATA, 8);
        assertFalse(oneLine.contains("\n"));
        assertArrayEquals(DATA, Base64.decode(oneLine));

        String broken = Base64.encodeBytes(DATA);
        assertEquals(76, broken.indexOf('\n'));
        assertArrayEquals(DATA, Base64.decode(broken));

        // Three bytes taken from offset 2 make exactly four characters, with no padding.
        assertEquals("DhUc", Base64.encodeBytes(DATA, 2, 3, 8));
    }

    @Test
    public void outputStreamInMode0DecodesTextWrittenInPieces() throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        OutputStream out = new Base64.OutputStream(sink, 0);
        byte[] text = Base64.encodeBytes(DATA).getBytes("US-ASCII");
        // The first piece of 10 characters ends inside a four-character group, so the stream must
        // carry the partial group over into the next write.
        out.write(text, 0, 10);
        out.write(text, 10, text.length - 10);
        out.close();
        assertArrayEquals(DATA, sink.toByteArray());
    }

    @Test
    public void decodeGivesNullForNonBase64() {
        // Text with characters outside the Base64 alphabet, such as the colon, gives null. Empty
        // input gives an empty array instead.
        assertEquals(null, Base64.decode("BEGIN:VCARD"));
        assertTrue(Base64.decode("").length == 0);
    }
}
