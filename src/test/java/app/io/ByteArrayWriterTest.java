/*
 * Writes ints, longs, strings, byte arrays and chars with ByteArrayWriter, then reads them back in
 * the same order with ByteArrayReader. It checks that each value survives, that null becomes an
 * empty string, and that a long string leaves the reader at the right place for what follows.
 */
package app.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Saved games and maps are written by ByteArrayWriter and read back by ByteArrayReader. */
public class ByteArrayWriterTest {

    @Test
    public void valuesReadBackAsWritten() {
        ByteArrayWriter writer = new ByteArrayWriter(new byte[64]);
        writer.writeInt(-123456);
        writer.writeLong(-2L);
        // Mixes non-ASCII letters, a euro sign and a NUL char.
        writer.writeUTF("Käse €\0!");
        writer.writeBytes(new byte[] {1, 2, 3});
        writer.writeChar((char) 65535);

        ByteArrayReader reader = new ByteArrayReader(writer.data);
        assertEquals(-123456, reader.readInt());
        assertEquals(-2L, reader.readLong());
        assertEquals("Käse €\0!", reader.readString());
        assertEquals(3, reader.readBytes().length);
        assertEquals(65535, reader.readChar());
        // Equal offsets show the reader consumed exactly the bytes the writer produced.
        assertEquals(writer.offset, reader.offset);
    }

    @Test
    public void nullStringIsWrittenAsEmpty() {
        ByteArrayWriter writer = new ByteArrayWriter(new byte[2]);
        writer.writeUTF(null);
        assertEquals("", new ByteArrayReader(writer.data).readString());
    }

    @Test
    public void longStringReadsBackAndWhatFollowsIt() {
        // Each "é" is two bytes in UTF-8, so the text takes 40000 bytes; 40010 leaves room for its
        // length and the int.
        String text = "é".repeat(20000);
        ByteArrayWriter writer = new ByteArrayWriter(new byte[40010]);
        writer.writeUTF(text);
        // Reading 7 back proves the string's end was found correctly.
        writer.writeInt(7);

        ByteArrayReader reader = new ByteArrayReader(writer.data);
        assertEquals(text, reader.readString());
        assertEquals(7, reader.readInt());
    }
}
