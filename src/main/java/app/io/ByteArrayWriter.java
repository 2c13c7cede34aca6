/*
 * Writes the same big-endian and modified UTF-8 layout that ByteArrayReader reads, storing bytes
 * into a public data array at a public offset. The caller must allocate data and size it
 * beforehand. Capacity and size problems are only printed as stack traces.
 */
package app.io;

public class ByteArrayWriter {
    public byte[] data;
    public int offset;

    /**
     * Leaves data null; the caller assigns it before writing, as BinarySerializer.serialize does.
     */
    public ByteArrayWriter() {
    }

    public ByteArrayWriter(byte[] out) {
        data = out;
    }

    private void warnIfTooLarge(int len, int max, String method) {
        if (len > max) {
            new Exception(method + " can NOT saved data larger than " + max + " bytes.").
                printStackTrace();
        }
    }

    private void checkCapacity(int len) {
        if (data == null) {
            new Exception("byteArrayTargetData has not been initialized").printStackTrace();
        } else if (offset + len > data.length) {
            new Exception("data to be written is larger than byteArrayTargetData at byteArrayTargetOffset =" +
                offset).printStackTrace();
        } else if (offset < 0) {
            new Exception("byteArrayTargetOffset is invalid " + offset).printStackTrace();
        }
    }

    /**
     * Counts modified UTF-8 bytes: 1 for chars 0x01-0x7F, 3 above 0x7FF, otherwise 2, so char 0
     * takes two bytes. Example: "aé€" counts 1 + 2 + 3 = 6.
     */
    protected int utfLength(final String value) {
        int length = value.length();
        int count = 0;
        for (int i = 0; i < length; i++) {
            int c = value.charAt(i);
            if (c >= 0x01 && c <= 0x7F) {
                count++;
            } else if (c > 0x7FF) {
                count += 3;
            } else {
                count += 2;
            }
        }
        return count;
    }

    public void writeBoolean(boolean value) {
        writeByte(value ? (byte) 1 : 0);
    }

    public void writeByte(byte v) {
        checkCapacity(1);
        data[offset++] = v;
    }

    public void writeBytes(final byte[] s) {
        int len = s.length;
        checkCapacity(len + 2);
        // The 2-byte prefix holds at most 65535; the char cast keeps only the low 16 bits of len.
        warnIfTooLarge(len, 65535, "writeBytes");
        writeChar((char) len);
        System.arraycopy(s, 0, data, offset, len);
        offset += len;
    }

    /** This is the same encoding/decoding for unsigned shorts. */
    public void writeChar(char v) {
        writeShort((short) v);
    }

    /**
     * Big-endian, high byte first, matching readInt; 258 becomes 00 00 01 02.
     */
    public void writeInt(int v) {
        checkCapacity(4);
        data[offset++] = (byte) (v >> 24);
        data[offset++] = (byte) (v >> 16);
        data[offset++] = (byte) (v >> 8);
        data[offset++] = (byte) (v);
    }

    public void writeLong(long v) {
        checkCapacity(4);
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    public void writeShort(short v) {
        checkCapacity(2);
        data[offset++] = (byte) (v >> 8);
        data[offset++] = (byte) (v);
    }

    /** Writes the 2-byte length, then the string bytes in UTF-8. */
    public void writeUTF(final String value) {
        // A null value writes only a zero length prefix and no bytes.
        int length = (value == null) ? 0 : utfLength(value);
        checkCapacity(length + 2);
        warnIfTooLarge(length, 65535, "writeUTF");
        // The same high-then-low byte pair that writeChar produces, so readChar reads it back.
        writeByte((byte) ((length >>> 8) & 0xFF));
        writeByte((byte) ((length >>> 0) & 0xFF));

        int i = 0;
        var len = value == null ? 0 : value.length();

        // Write ASCII parts quickly.
        for (; i < len; i++) {
            final int c = value.charAt(i);
            if (c < 0x01 || c > 0x7F) break;
            writeByte((byte) c);
        }

        for (; i < len; i++) {
            int t = value.charAt(i);
            if(t >= 0x01 && t <= 0x7F) {
                writeByte((byte) t);
            } else if (t > 0x07FF) {
                writeByte((byte) (0xE0 | ((t >> 12) & 0x0f)));
                writeByte((byte) (0x80 | ((t >> 6) & 0x3f)));
                writeByte((byte) (0x80 | ((t >> 0) & 0x3f)));
            } else {
                // Two-byte form, also used for char 0, which becomes C0 80 and decodes back to 0.
                writeByte((byte) (0xC0 | ((t >> 6) & 0x1f)));
                writeByte((byte) (0x80 | ((t >> 0) & 0x3f)));
            }
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ByteArrayWriter{");
        if (data != null) {
            sb.append("data.length=").append(data.length).append(", ");
        }
        sb.append("offset=").append(offset);
        sb.append('}');
        return sb.toString();
    }
}
