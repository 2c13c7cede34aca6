/*
 * Decodes a bit-packed level from a DataInputStream and reports its parts through LevelSink
 * callbacks. load() resets the bit reader and calls readHeader(), which reads a header byte and
 * then three blocks in fixed order, level id, tile map and cell layers, each present only if its
 * one-bit flag is 1. Every read goes through readBits(), which consumes the stream most
 * significant bit first, so blocks must be read in stream order. The sink field is only ever set
 * to this object, so a subclass receives the data by overriding the LevelSink methods; three have
 * empty bodies here and the rest stay abstract.
 */
package app.level;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a bit-packed level from a stream and passes its parts to a {@link LevelSink}.
 */
public abstract class LevelDecoder implements LevelSink {

    private LevelSink sink;
    private DataInputStream input;
    private int currentByte;
    private int bitsLeft;
    private int bitsRead;
    private String levelName;
    private int version;

    @Override
    public void setLevelId(int id) {}

    @Override
    public void startLayer(int layer, int cellCount) {}

    @Override
    public void setTileType(int layer, int tile) {}

    /**
     * One load at a time: input is non-null while a load runs, and both the normal end of
     * readHeader() and the catch clear it. Any failure, including an IOException from readBits,
     * comes out as a RuntimeException naming the version and the bits read so far.
     */
    public void load(DataInputStream input) {
        bitsRead = 0;
        if (this.input != null) throw new IllegalStateException("Cannot load two levels simultaneously");
        if (sink == null) sink = this;
        levelName = null;
        this.input = input;
        currentByte = 0;
        bitsLeft = 0;
        try {
            readHeader();
        }
        catch (Throwable t) {
            t.printStackTrace();
            this.input = null;
            throw new RuntimeException(
                    "error in levelLoadResource file version:" + version + (levelName != null ? levelName : "") + ", total number of bits read:" + bitsRead
                            + ", error:" + t.getMessage());
        }
    }

    private void readHeader() {
        int n = readBits(8);
        boolean crypted = false;
        if (n == 122) n = readVersion();
        // Shifting left by 24 moves bit 7 into the sign bit, so header bytes 128 to 255 set
        // crypted. Bit 6 selects a version from the low six bits: 194 (binary 11000010) gives 194
        // & 63 = 2, while 2 gives version 0.
        if (n << 24 < 0) crypted = true;
        version = ((n & 64) != 0 ? n & 63 : 0);
        readInfoBlock(crypted);
        readMap(crypted);
        readLayers(crypted);

        // Reached only on success; clearing input lets the next load() start.
        input = null;
    }

    private void readInfoBlock(boolean crypted) {
        if (this.readFlag()) {
            int id = readBits(10);
            sink.setLevelId(id);
            if (crypted) skipChecksum();
        }
    }

    private void readLayers(boolean crypted) {
        if (this.readFlag()) {
            int width = readBits(16);
            int xOff = readBits(10);
            int yOff = readBits(10);
            int layerCount = readBits(10);
            int maxIdxBits = readBits(5);
            for (int l = 0; l < layerCount; ++l) {
                int layer = readBits(10);
                int cellCount = readBits(12);
                sink.startLayer(layer, cellCount);
                int[] indexArray = new int[cellCount];
                int prev = 0;
                // cell indices are stored as deltas
                for (int i = 0; i < cellCount; ++i) {
                    // Indices are stored as deltas from the previous one, so deltas 3, 2, 5 give
                    // indices 3, 5, 10.
                    prev += readBits(maxIdxBits);
                    indexArray[i] = prev;
                }
                for (int i = 0; i < cellCount; ++i) {
                    int xy = indexArray[i];
                    // With width 4 and offsets 1 and 2, index 10 gives x = 10 % 4 + 1 = 3 and y =
                    // 10 / 4 + 2 = 4.
                    sink.setCell(layer, xy % width + xOff, xy / width + yOff);
                }
                if (crypted) skipChecksum();
            }
        }
    }

    private int readVersion() {
        // A header byte of 122 must be followed by 105, then a 32-bit count of bytes that are
        // skipped and a 32-bit value that is discarded; the byte after them is the real header.
        if (this.readBits(8) != 105) throw new IllegalStateException("Attempting to unknown level format");
        int size = this.readBits(32);
        skipBits(8 * size);
        this.readBits(32);
        return this.readBits(8);
    }

    private void readMap(boolean crypted) {
        if (this.readFlag()) {
            int terrainSet = readBits(8);
            int width = readBits(12);
            int tileRange = readSignedBits(17);
            int numSides = readBits(10);
            int mapSetId = readBits(10);
            int defaultTile = -1;
            if (this.readFlag()) defaultTile = readBits(10);
            int totalCells = readBits(12);
            sink.onHeader(terrainSet, width, tileRange, numSides, mapSetId, defaultTile, totalCells);
            int bits = readBits(4);
            char[] map = new char[totalCells + 1];
            int index = 0;
            // For version 2 the first width entries are filled without reading bits, entry k
            // getting k, and decoding continues after them.
            if (version == 2) for (index = 0; index < width; )
                map[++index] = (char) index;
            while (index < totalCells) {
                // Stored values are one above n, and each entry packs n % width + 1 in the low 12
                // bits and n / width above them: with width 10 a stored 24 gives n = 23 and 4 | 2
                // << 12 = 8196.
                int n = readBits(bits) - 1;
                ++index;
                int symbol = (n % width) + 1 | (n / width << 12);
                map[index] = (char) symbol;
            }
            for (int i = 1; i <= totalCells; ++i)
                sink.setTileType(defaultTile, map[i]);
            if (crypted) skipChecksum();
            int mapWidth = readBits(12);
            int mapHeight = readBits(12);
            sink.setSize(mapWidth, mapHeight);
            // idxBits is the bit length of totalCells: 5 (binary 101) needs 3 bits, 8 needs 4, and
            // 0 gives 0 bits, for which readBits returns 0 without reading.
            int remaining = totalCells;
            int idxBits = 0;
            while (remaining > 0) {
                ++idxBits;
                remaining >>= 1;
            }
            if (version == 2) readTilesCompressed(totalCells, map, mapWidth, mapHeight, idxBits);
            else readTilesPlain(map, mapWidth, mapHeight, idxBits);
        }
    }

    private void readTilesPlain(char[] mapArray, int width, int height, int idxBits) {
        for (int h = 0; h < height; ++h)
            for (int w = 0; w < width; ++w) {
                char a = mapArray[this.readBits(idxBits)];
                sink.setTile(w, h, a);
            }
    }

    /**
     * Each cell carries a 2-bit code, and a link table maps a tile index to the next. current
     * starts at -1, so the first cell must use code 1; codes 0, 2 and 3 index the arrays with -1
     * and the load fails.
     */
    private void readTilesCompressed(int totalCells, char[] mapArray, int width, int height, int idxBits) {
        int first = readBits(idxBits);
        int[] tempNextBufArray = new int[totalCells + 1];
        int j;
        for (j = totalCells; j >= 0; --j)
            tempNextBufArray[j] = first;
        int current = -1;
        for (int h = 0; h < height; ++h) {
            for (int w = 0; w < width; ++w) {
                // 0: repeat, 1: new tile (optionally a run), 2: follow link, 3: set link and follow it
                int code = readBits(2);
                switch (code) {
                    case 1: {
                        int next = readBits(idxBits);
                        // Repeating the current index marks a run: an 8-bit length L makes the
                        // loop write L - 1 cells and the setTile after the switch write the last,
                        // so L = 3 covers three cells and L of 0 or 1 covers one.
                        if (next == current) {
                            int runLength = readBits(8);
                            while (--runLength > 0) {
                                sink.setTile(w, h, mapArray[next]);
                                ++w;
                            }
                        }
                        current = next;
                        break;
                    }
                    case 0: {
                        break;
                    }
                    case 2: {
                        current = tempNextBufArray[current];
                        break;
                    }
                    case 3: {
                        int next = readBits(idxBits);
                        tempNextBufArray[current] = next;
                        current = next;
                        break;
                    }
                }
                // Every code ends by writing the current tile, so code 0 repeats the previous
                // cell's tile.
                sink.setTile(w, h, mapArray[current]);
            }
        }
    }

    private void skipChecksum() {
        this.readBits(6);
    }

    public final boolean readFlag() {
        return this.readBits(1) == 1;
    }

    public final int readSignedBits(int n) {
        int total32 = 32;
        // Shifting the n bits to the top and arithmetically back copies the top bit down: with n =
        // 17, 131071 becomes -1 and 65536 becomes -65536.
        int bits = (readBits(n) << (total32 - n)) >> (total32 - n);
        return bits;
    }

    /**
     * Spans byte boundaries: from bytes 10110100 and 01100000, readBits(3) gives 101 = 5, then
     * readBits(7) joins the remaining 10100 with 01 into 1010001 = 81.
     */
    public final int readBits(int n) {
        int result = 0;
        while (n > 0) {
            if (this.bitsLeft == 0) {
                try {
                    // At end of stream read() gives -1, whose bits are all ones, so reads past the
                    // end return all-one values rather than throwing.
                    this.currentByte = this.input.read();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e.toString());
                }
                this.bitsLeft = 8;
            }
            int chunkSize = Math.min(n, this.bitsLeft);
            bitsRead += chunkSize;
            this.bitsLeft -= chunkSize;
            int currentChunk = this.currentByte >> this.bitsLeft & ~(-1 << chunkSize);
            n -= chunkSize;
            result |= currentChunk << n;
        }
        return result;
    }

    public void skipBits(int bits) {
        do {
            int maxLen = Math.min(32, bits);
            this.readBits(maxLen);
            bits -= maxLen;
        }
        while (bits > 0);
    }
}
