/*
 * Computes the MD5 digest of a byte array, or the hex form of a string's UTF-8 bytes. digest makes
 * a fresh instance and runs init, update and finish in that order. update feeds whole 64-byte
 * blocks to transform and keeps any remainder in buffer; finish pads, appends the bit count and
 * writes state into digestOut. Each 32-bit word is held in a long, and only its low 32 bits
 * matter, since the int casts truncate before rotating and encode keeps only the low 32 bits.
 */
package app.util2;

import app.asset.HexEncoder;
import java.io.UnsupportedEncodingException;

public class Md5 {
    static final byte[] PADDING = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * state holds the four running words, count the processed length in bits, and buffer the bytes
     * of a block not yet transformed.
     */
    private long[] state = new long[4];
    private long[] count = new long[2];
    private byte[] buffer = new byte[64];

    private byte[] digestOut = new byte[16];

    /**
     * Reads each group of four bytes as a little-endian word; len must be a multiple of 4, and
     * output must hold len/4 entries.
     */
    private void decode(long output[], byte input[], int len) {
        int i, j;
        for (i = 0, j = 0; j < len; i++, j += 4)
            output[i] = unsignedByte(input[j]) | unsignedByte(input[j + 1]) << 8
                | unsignedByte(input[j + 2]) << 16 | unsignedByte(input[j + 3]) << 24;
    }

    /**
     * The inverse of decode: writes the low 32 bits of each word as four little-endian bytes.
     */
    private void encode(byte output[], long input[], int len) {
        int i, j;

        for (i = 0, j = 0; j < len; i++, j += 4) {
            output[j] = (byte) (input[i] & 0xff);
            output[j + 1] = (byte) (input[i] >>> 8 & 0xff);
            output[j + 2] = (byte) (input[i] >>> 16 & 0xff);
            output[j + 3] = (byte) (input[i] >>> 24 & 0xff);
        }
    }

    private long funcF(long x, long y, long z) {
        // Takes each bit from y where x is 1 and from z where x is 0.
        return x & y | ~x & z;
    }

    private long roundF(long a, long b, long c, long d, long x, long s, long t) {
        a += funcF(b, c, d) + x + t;
        // Adds the mixing result, the message word and the constant, rotates the low 32 bits left
        // by s, then adds b.
        a = b + ((int) a << (int) s | ((int) a >>> (int) (32 - s)));
        return a;
    }

    private long funcG(long x, long y, long z) {
        // Takes each bit from x where z is 1 and from y where z is 0.
        return x & z | y & ~z;
    }

    private long roundG(long a, long b, long c, long d, long x, long s, long t) {
        a += funcG(b, c, d) + x + t;
        a = b + ((int) a << (int) s | ((int) a >>> (int) (32 - s)));
        return a;
    }

    private long funcH(long x, long y, long z) {
        return x ^ y ^ z;
    }

    private long roundH(long a, long b, long c, long d, long x, long s, long t) {
        a += funcH(b, c, d) + x + t;
        a = b + ((int) a << (int) s | ((int) a >>> (int) (32 - s)));
        return a;
    }

    private long funcI(long x, long y, long z) {
        return y ^ (x | ~z);
    }

    private long roundI(long a, long b, long c, long d, long x, long s, long t) {
        a += funcI(b, c, d) + x + t;
        a = b + ((int) a << (int) s | ((int) a >>> (int) (32 - s)));
        return a;
    }

    /**
     * Maps a signed byte to 0..255 (for example, -1 becomes 255), so shifted bytes do not
     * sign-extend into higher bits.
     */
    public static long unsignedByte(byte b) {
        int r = b;
        return r < 0 ? r & 255 : r;
    }

    public static String hash(String text) {
        try {
            // UnsupportedEncodingException cannot occur for UTF-8, which every Java platform
            // supports; it is rethrown unchecked.
            return HexEncoder.encode(digest(text.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] digest(byte[] input) {
        Md5 md5 = new Md5();
        md5.init();
        md5.update(input, input.length);
        md5.finish();
        // The returned array belongs to a throwaway instance, so the caller may keep it.
        return md5.digestOut;
    }

    private void finish() {
        byte bits[] = new byte[8];
        // The length is encoded before padding because the update calls below add to count.
        encode(bits, count, 8);

        // Pad out to 56 mod 64.

        int index = (int) (count[0] >>> 3) & 0x3f;
        // Pads so the byte count becomes 56 mod 64, which leaves room for the 8 length bytes. With
        // 60 bytes buffered, 60 padding bytes bring the total to 120, and the length completes the
        // block at 128.
        int padLen = (index < 56) ? (56 - index) : (120 - index);
        update(PADDING, padLen);
        update(bits, 8);

        encode(digestOut, state, 16);
    }

    private void init() {
        count[0] = count[1] = 0;

        state[0] = 0x67452301L;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }

    private void copyBytes(byte output[], byte input[], int outpos, int inpos, int len) {
        for (int i = 0; i < len; i++)
            output[outpos + i] = input[inpos + i];
    }

    private void transform(byte[] block) {
        long a = state[0];
        long b = state[1];
        long c = state[2];
        long d = state[3];
        long[] x = new long[16];
        // Four rounds of 16 steps follow. Each step updates one of a, b, c, d from the others and
        // one of the 16 words in x, and the roles rotate after every step.
        decode(x, block, 64);

        // Round 1.
        a = roundF(a, b, c, d, x[0], 7, 0xd76aa478L);
        d = roundF(d, a, b, c, x[1], 12, 0xe8c7b756L);
        c = roundF(c, d, a, b, x[2], 17, 0x242070dbL);
        b = roundF(b, c, d, a, x[3], 22, 0xc1bdceeeL);
        a = roundF(a, b, c, d, x[4], 7, 0xf57c0fafL);
        d = roundF(d, a, b, c, x[5], 12, 0x4787c62aL);
        c = roundF(c, d, a, b, x[6], 17, 0xa8304613L);
        b = roundF(b, c, d, a, x[7], 22, 0xfd469501L);
        a = roundF(a, b, c, d, x[8], 7, 0x698098d8L);
        d = roundF(d, a, b, c, x[9], 12, 0x8b44f7afL);
        c = roundF(c, d, a, b, x[10], 17, 0xffff5bb1L);
        b = roundF(b, c, d, a, x[11], 22, 0x895cd7beL);
        a = roundF(a, b, c, d, x[12], 7, 0x6b901122L);
        d = roundF(d, a, b, c, x[13], 12, 0xfd987193L);
        c = roundF(c, d, a, b, x[14], 17, 0xa679438eL);
        b = roundF(b, c, d, a, x[15], 22, 0x49b40821L);

        // Round 2.
        a = roundG(a, b, c, d, x[1], 5, 0xf61e2562L);
        d = roundG(d, a, b, c, x[6], 9, 0xc040b340L);
        c = roundG(c, d, a, b, x[11], 14, 0x265e5a51L);
        b = roundG(b, c, d, a, x[0], 20, 0xe9b6c7aaL);
        a = roundG(a, b, c, d, x[5], 5, 0xd62f105dL);
        d = roundG(d, a, b, c, x[10], 9, 0x02441453L);
        c = roundG(c, d, a, b, x[15], 14, 0xd8a1e681L);
        b = roundG(b, c, d, a, x[4], 20, 0xe7d3fbc8L);
        a = roundG(a, b, c, d, x[9], 5, 0x21e1cde6L);
        d = roundG(d, a, b, c, x[14], 9, 0xc33707d6L);
        c = roundG(c, d, a, b, x[3], 14, 0xf4d50d87L);
        b = roundG(b, c, d, a, x[8], 20, 0x455a14edL);
        a = roundG(a, b, c, d, x[13], 5, 0xa9e3e905L);
        d = roundG(d, a, b, c, x[2], 9, 0xfcefa3f8L);
        c = roundG(c, d, a, b, x[7], 14, 0x676f02d9L);
        b = roundG(b, c, d, a, x[12], 20, 0x8d2a4c8aL);

        // Round 3.
        a = roundH(a, b, c, d, x[5], 4, 0xfffa3942L);
        d = roundH(d, a, b, c, x[8], 11, 0x8771f681L);
        c = roundH(c, d, a, b, x[11], 16, 0x6d9d6122L);
        b = roundH(b, c, d, a, x[14], 23, 0xfde5380cL);
        a = roundH(a, b, c, d, x[1], 4, 0xa4beea44L);
        d = roundH(d, a, b, c, x[4], 11, 0x4bdecfa9L);
        c = roundH(c, d, a, b, x[7], 16, 0xf6bb4b60L);
        b = roundH(b, c, d, a, x[10], 23, 0xbebfbc70L);
        a = roundH(a, b, c, d, x[13], 4, 0x289b7ec6L);
        d = roundH(d, a, b, c, x[0], 11, 0xeaa127faL);
        c = roundH(c, d, a, b, x[3], 16, 0xd4ef3085L);
        b = roundH(b, c, d, a, x[6], 23, 0x04881d05L);
        a = roundH(a, b, c, d, x[9], 4, 0xd9d4d039L);
        d = roundH(d, a, b, c, x[12], 11, 0xe6db99e5L);
        c = roundH(c, d, a, b, x[15], 16, 0x1fa27cf8L);
        b = roundH(b, c, d, a, x[2], 23, 0xc4ac5665L);

        // Round 4.
        a = roundI(a, b, c, d, x[0], 6, 0xf4292244L);
        d = roundI(d, a, b, c, x[7], 10, 0x432aff97L);
        c = roundI(c, d, a, b, x[14], 15, 0xab9423a7L);
        b = roundI(b, c, d, a, x[5], 21, 0xfc93a039L);
        a = roundI(a, b, c, d, x[12], 6, 0x655b59c3L);
        d = roundI(d, a, b, c, x[3], 10, 0x8f0ccc92L);
        c = roundI(c, d, a, b, x[10], 15, 0xffeff47dL);
        b = roundI(b, c, d, a, x[1], 21, 0x85845dd1L);
        a = roundI(a, b, c, d, x[8], 6, 0x6fa87e4fL);
        d = roundI(d, a, b, c, x[15], 10, 0xfe2ce6e0L);
        c = roundI(c, d, a, b, x[6], 15, 0xa3014314L);
        b = roundI(b, c, d, a, x[13], 21, 0x4e0811a1L);
        a = roundI(a, b, c, d, x[4], 6, 0xf7537e82L);
        d = roundI(d, a, b, c, x[11], 10, 0xbd3af235L);
        c = roundI(c, d, a, b, x[2], 15, 0x2ad7d2bbL);
        b = roundI(b, c, d, a, x[9], 21, 0xeb86d391L);

        // Adding the round results to the saved state chains this block to all earlier ones.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;

    }

    private void update(byte[] input, int inputLen) {
        // Compute number of bytes mod 64
        int index = (int) (count[0] >>> 3) & 0x3F;
        long newBitCount = inputLen << 3;
        count[0] += newBitCount;
        if (count[0] < newBitCount)
            count[1]++;
        count[1] += inputLen >>> 29;

        // Transform as many times as possible.

        byte[] block = new byte[64];
        int partLen = 64 - index;
        int i = 0;
        // With 10 bytes buffered and 100 new ones, partLen is 54. Those 54 bytes complete the
        // buffer, which is transformed; the loop is skipped because 54 + 63 is not below 100; the
        // last 46 bytes are buffered at index 0.
        if (inputLen >= partLen) {
            copyBytes(buffer, input, index, 0, partLen);
            transform(buffer);

            // Later full 64-byte blocks are transformed straight from the input through the
            // scratch block.
            for (i = partLen; i + 63 < inputLen; i += 64) {
                copyBytes(block, input, 0, i, 64);
                transform(block);
            }
            index = 0;
        }

        // Buffer remaining input
        copyBytes(buffer, input, index, i, inputLen - i);
    }
}
