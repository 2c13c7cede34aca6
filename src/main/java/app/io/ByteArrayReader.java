/*
 * Reads big-endian primitives, length-prefixed byte arrays and modified UTF-8 strings from a byte
 * array. The public offset advances after each read, so fields must be read in the order they were
 * written.
 */
package app.io;

public class ByteArrayReader {
    public byte[] data;
    public int offset;

    public ByteArrayReader(byte[] s) {
        data = s;
    }

    /**
     * Only prints a stack trace for a null array, an overrun or a negative offset; the read that
     * called it carries on.
     */
    private void checkAvailable(int len) {
        if (data == null) {
            new Exception("ByteArrayReader.data is null").printStackTrace();
        } else if (offset + len > data.length) {
            new Exception("data to be read is larger than ByteArrayReader.data at ByteArrayReader.offset=" +
                offset).printStackTrace();
        } else if (offset < 0) {
            new Exception("ByteArrayReader.offset is negative " + offset).printStackTrace();
        }
    }

    /** Decodes n bytes of modified UTF-8 starting at start and inserts the chars into buffer at bufferIndex. */
    public static void decodeUtf8(final byte[] charCodes, int start, int n, StringBuilder buffer, int bufferIndex) {
        int i = start;
        int limit = start + n;
        // Optimize the common case of ASCII-only content
        int ascii = 0xFF;
        for (; i < limit; i++) {
            int c = charCodes[i];
            // A sign-extended byte has bits above 0xFF only when it is 0x80 or higher, so this
            // loop copies ASCII bytes one char each and stops at the first multi-byte lead.
            if ((c & ~ascii) != 0) break;
            buffer.insert(bufferIndex++, (char) c);
        }
        if (i == limit) {
            return;
        }

        var output = buffer;
        var outputIndex = bufferIndex;

        while (i < limit) {
            int t = charCodes[i] & 0xFF;
            i += 1;
            char c;

            int accumulator;
            // Dispatches on the lead byte's top four bits: 0-7 is one byte, 12-13 two bytes, 14
            // three bytes, and any other lead inserts char 0. Example: C3 A9 gives (0x03 << 6) |
            // 0x29 = 0xE9.
            switch (t >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                output.insert(outputIndex++, (char) t);
                continue;
            case 12:
            case 13:
                c = (char) ((t & 0x1F) << 6 | charCodes[i++] & 0x3F);
                accumulator = c;
                output.insert(outputIndex++, (char) accumulator);
                continue;
            case 14:
                c = (char) ((t & 0xF) << 12 | (charCodes[i++] & 0x3F) << 6 | charCodes[i++] & 0x3F);
                accumulator = c;
                output.insert(outputIndex++, (char) accumulator);
                continue;
            default:
                break;
            }
            output.insert(outputIndex++, (char) 0);
        }
    }

    public boolean canRead(int len) {
        return data != null && offset + len <= data.length;
    }

    public boolean isEmpty() {
        return data == null || offset >= data.length;
    }

    /** Returns the next byte as an unsigned value, or -1 at the end of the data. */
    public int readUnsignedByte() {
        if (offset < data.length) {
            return (int) data[offset++] & 0xFF;
        }
        return -1;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public byte readByte() {
        checkAvailable(1);
        return data[offset++];
    }

    public byte[] readBytes() {
        checkAvailable(2);
        // The length is an unsigned 16-bit prefix, so arrays hold 0 to 65535 bytes.
        int len = readChar();
        checkAvailable(len);
        var s = new byte[len];
        System.arraycopy(data, offset, s, 0, s.length);
        offset += len;
        return s;
    }

    public char readChar() {
        // The char cast makes the value unsigned, so bytes FF FE give 65534 where readShort gives
        // -2.
        return (char) readShort();
    }

    public int readInt() {
        checkAvailable(4);
        int ch1 = data[offset];
        int ch2 = data[offset + 1];
        int ch3 = data[offset + 2];
        int ch4 = data[offset + 3];
        offset += 4;
        // Big-endian; the top byte needs no mask because its sign-extension bits are shifted out.
        // Example: 00 00 01 02 gives 258.
        return ((ch1 << 24) | ((ch2 & 0xFF) << 16) | ((ch3 & 0xFF) << 8) | ((ch4 & 0xFF) << 0));
    }

    public long readLong() {
        checkAvailable(4);
        int int1 = readInt();
        int int2 = readInt();
        // Masks the low word so a negative second int does not fill the upper 32 bits with ones.
        return ((long) int1 << 32) | ((long) int2 & 0xFFFFFFFFL);
    }

    public short readShort() {
        checkAvailable(2);
        int ch1 = data[offset];
        int ch2 = data[offset + 1];
        offset += 2;
        return (short) ((ch1 << 8) | ((ch2 & 0xFF) << 0));
    }

    /** Reads a 2-byte length-prefixed UTF-8 string. */
    public String readString() {
        return readStringLimited(-1);
    }

    /** Reads a 2-byte length-prefixed UTF-8 string, at most limit bytes of it when limit is not negative. */
    public String readStringLimited(int limit) {
        checkAvailable(2);

        var len = (int) readChar();
        // A non-negative limit clips how many bytes are decoded; readString passes -1, so nothing
        // is clipped.
        var availableLen = limit >= 0 && len > limit ? limit : len;
        checkAvailable(availableLen);

        var sb = new StringBuilder(availableLen);
        decodeUtf8(data, offset, availableLen, sb, 0);
        // Advances by the full prefixed length even when clipped, keeping later reads aligned;
        // e.g. length 10 with limit 4 decodes 4 bytes and moves offset by 10.
        offset += len;
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ByteArrayReader{");
        if (data != null) {
            sb.append("data.length=").append(data.length).append(", ");
        }
        sb.append("offset=").append(offset);
        sb.append('}');
        return sb.toString();
    }
}
