/*
 * An immutable hex-board cell on one of two layers, identified by a column, a row and an under
 * flag. Cells on a 32 by 32 board are interned through a hash-keyed cache, so the factory methods
 * return one shared object per cell and layer. Positions outside that board are built fresh on
 * each call. Neighbours follow an offset-row layout in which odd rows sit half a cell further
 * right, and distance walks those neighbours. The text form is column letters followed by the row
 * number, and the binary form is two shorts and a boolean, decoded through MutablePosition.
 */
package app.battle;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.level2.Tile;
import app.util2.CharMap;
import app.util2.SortedLists;

public class HexPosition extends BinarySerializer implements Comparable<HexPosition> {
    public static final HexPosition NONE = new HexPosition(-1, -1, false);
    public static final HexPosition NONE_UNDER = new HexPosition(-1, -1, true);
    /**
     * Keyed by hashOf. The 32 by 32 two-layer board gives keys 0 to 2047, matching the 2048 passed
     * here.
     */
    private static final CharMap<HexPosition> cache = new CharMap<>(2048);
    public final int column;
    public final int row;
    public final boolean under;
    /** The layer: 0 on the surface, 1 under it. */
    public final int depth;
    /**
     * Computed once from hashOf and returned by hashCode. Since it is built from the same three
     * fields equals compares, equal positions always hash alike.
     */
    private final int hash;

    private HexPosition(int column, int row, boolean under) {
        this.column = column;
        this.row = row;
        this.under = under;
        this.depth = under ? 1 : 0;
        this.hash = hashOf(column, row, under);
    }

    public static HexPosition of(int column, int row) {
        return ofFlagged(column, row, false);
    }

    /**
     * Example: (3, 5, under) hashes to (3*32+5)*2+1 = 203. The first call caches it, and later
     * calls return that same object. A column or row outside 0..31 skips the cache, so such
     * positions are equal by equals but are different objects.
     */
    public static HexPosition ofFlagged(int column, int row, boolean under) {
        int hash = hashOf(column, row, under);
        HexPosition pos = (column >= 0 && column < 32 && row >= 0 && row < 32) ? cache.get(hash) : null;
        if (pos == null) {
            pos = new HexPosition(column, row, under);
            // only positions on a 32x32 board are cached
            if (column >= 0 && column < 32 && row >= 0 && row < 32) {
                cache.put(hash, pos);
            }
        }
        return pos;
    }

    // letters give the column, digits the row
    public static HexPosition parse(String text) {
        // Text shorter than two characters gives NONE.
        if (text.length() < 2) {
            return NONE;
        }
        int number = 0;
        int col = 0;
        for (int j = 0; j < text.length(); j++) {
            char letter = text.charAt(j);
            if (Character.isLetter(letter)) {
                int code = letter - 'A';
                // A letter met while col is 0 sets col to its offset from 'A'; each later letter
                // adds one plus its offset, reading back appendTo's Z prefix. Example: "ZC12"
                // gives 25, then 25+1+2 = 28, with row 12. Characters that are neither letters nor
                // digits are skipped.
                col += (col == 0 ? 0 : 1) + code;
            } else if (Character.isDigit(letter)) {
                number = (number * 10) + (letter - '0');
            }
        }
        return of(col, number);
    }

    private static int hashOf(int col, int row, boolean under) {
        // Example: column 31, row 31, under gives (31*32+31)*2+1 = 2047, the largest cached key.
        // Negative coordinates give negative keys.
        return ((((col * 32) + row) * 2) + (under ? 1 : 0));
    }

    private HexPosition offset(int dc, int dr) {
        return ofFlagged(this.column + dc, this.row + dr, this.under);
    }

    /**
     * Decodes into a scratch MutablePosition because the fields here are final, then interns the
     * result through ofFlagged.
     */
    public static HexPosition read(ByteArrayReader reader) {
        MutablePosition pos = new MutablePosition();
        pos.readFields(reader);
        return ofFlagged(pos.column, pos.row, pos.under);
    }

    /**
     * Orders by column, then by row, with the surface layer before the under layer.
     */
    @Override
    public int compareTo(HexPosition other) {
        int cmp = SortedLists.compareFloat(this.column, other.column);
        if (cmp == 0) {
            cmp = SortedLists.compareFloat(this.row, other.row);
        }
        if (cmp == 0) {
            float otherUnder = 1.0f;
            float thisUnder = this.under ? 1.0f : 0.0f;
            if (!other.under) {
                otherUnder = 0.0f;
            }
            cmp = SortedLists.compareFloat(thisUnder, otherUnder);
        }
        return cmp;
    }

    // steps diagonally upwards until row or column match, then straight
    public int distance(HexPosition to) {
        // Swapping makes this the upper cell, so the walk from to only moves upward. Example: from
        // this (2,0) to (3,2), row 2 is even, so TOP_LEFT steps to (2,1), which shares this
        // column. The result is 1 + |0-1| = 2.
        if (this.row > to.row) {
            return to.distance(this);
        }
        int dist = 0;
        HexPosition delta = to;
        while (this.row != delta.row && this.column != delta.column) {
            HexPosition next = delta.neighbor(this.column < delta.column ? Direction.TOP_LEFT : Direction.TOP_RIGHT);
            dist++;
            delta = next;
        }
        return dist + (this.row == delta.row ? Math.abs(this.column - delta.column) : Math.abs(this.row - delta.row));
    }

    public HexPosition below() {
        return offset(0, 1);
    }

    public boolean sameAs(HexPosition other) {
        // Ignores the layer, unlike equals; sameCell and isAt do the same.
        return other != null && other.column == this.column && other.row == this.row;
    }

    public boolean sameCell(HexPosition other) {
        return sameAs(other);
    }

    /** The same cell on the other layer. */
    public HexPosition getOtherLayer() {
        return withUnder(!this.under);
    }

    public boolean isTopLayer() {
        return !this.under;
    }

    public boolean isBottomLayer() {
        return this.under;
    }

    public boolean matches(Tile tile) {
        return isAt(tile);
    }

    public String toText() {
        return toCode();
    }

    public HexPosition getNeighbor(Direction direction) {
        return neighbor(direction);
    }

    public void write(ByteArrayWriter writer) {
        writeFields(writer);
    }

    public boolean isAt(Tile tile) {
        return tile != null && tile.position.column == this.column && tile.position.row == this.row;
    }

    public String toCode() {
        StringBuilder buf = new StringBuilder(4);
        appendTo(buf, false);
        return buf.toString();
    }

    public String toLabel(String type) {
        StringBuilder buf = new StringBuilder(this.under ? 12 : 4);
        appendLabelled(buf, type, false);
        return buf.toString();
    }

    public HexPosition withUnder(boolean under2) {
        // Returns this when the position is already on the requested layer, so no cache lookup is
        // needed.
        return this.under == under2 ? this : ofFlagged(this.column, this.row, under2);
    }

    public boolean isReachable(HexPosition src, TacticalRangeCalculator rc) {
        // cellsWithin gives a pooled list that must be handed back through release once read. The
        // result is taken first, so the list is not used after release.
        CellListPool<HexPosition> tmp = rc.cellsWithin(src, 1);
        boolean reachable = tmp.contains(this);
        CellListPool.release(tmp);
        return reachable;
    }

    /**
     * True for two cells on the same row two columns apart, or for cells two rows apart and one
     * column apart.
     */
    public boolean isKnightMove(HexPosition other) {
        int row = this.row;
        int otherRow = other.row;
        if (row == otherRow) {
            if (Math.abs(this.column - other.column) == 2) {
                return true;
            }
        } else if (Math.abs(row - otherRow) == 2 && Math.abs(this.column - other.column) == 1) {
            return true;
        }
        return false;
    }

    public boolean isNotUnder() {
        return !this.under;
    }

    public boolean isUnder() {
        return this.under;
    }

    public boolean isValid() {
        return this.column >= 0 && this.row >= 0;
    }

    public HexPosition left() {
        return offset(-1, 0);
    }

    /**
     * On even rows, the upper-left and lower-left neighbours are one column left and the
     * right-hand ones share the column. On odd rows, the left-hand ones share the column and the
     * right-hand ones are one column right.
     */
    public HexPosition neighbor(Direction direction) {
        switch (direction) {
            case LEFT:
                return left();
            case TOP_LEFT:
                if (this.row % 2 != 0) {
                    return up();
                }
                return offset(-1, -1);
            case TOP_RIGHT:
                if (this.row % 2 == 0) {
                    return up();
                }
                return offset(1, -1);
            case RIGHT:
                return right();
            case BOTTOM_RIGHT:
                if (this.row % 2 == 0) {
                    return below();
                }
                return offset(1, 1);
            case BOTTOM_LEFT:
                if (this.row % 2 != 0) {
                    return below();
                }
                return offset(-1, 1);
            default:
                return NONE;
        }
    }

    public HexPosition right() {
        return offset(1, 0);
    }

    public HexPosition offsetIfValid(int dc, int dr) {
        // A position with a negative coordinate, such as NONE, is returned unchanged rather than
        // moved.
        return isValid() ? ofFlagged(this.column + dc, this.row + dr, this.under) : this;
    }

    public HexPosition asNotUnder() {
        return withUnder(false);
    }

    public HexPosition asUnder() {
        return withUnder(true);
    }

    public HexPosition topLeft() {
        return neighbor(Direction.TOP_LEFT);
    }

    public HexPosition topRight() {
        return neighbor(Direction.TOP_RIGHT);
    }

    public HexPosition up() {
        return offset(0, -1);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        HexPosition other = (HexPosition) obj;
        if (this.column != other.column) {
            return false;
        }
        if (this.row != other.row) {
            return false;
        }
        if (this.under != other.under) {
            equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        throw new RuntimeException();
    }

    @Override
    public String toString() {
        // Example: (1,3) on the under layer prints as [B3/1,3 under].
        StringBuilder buf = new StringBuilder(16);
        buf.append('[');
        appendTo(buf, false);
        buf.append('/');
        buf.append(this.column);
        buf.append(',');
        buf.append(this.row);
        if (this.under) {
            buf.append(" under");
        }
        buf.append(']');
        return buf.toString();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        // Two shorts, then a boolean: the layout MutablePosition.readFields reads back, so the two
        // must change together.
        writer.writeShort((short) this.column);
        writer.writeShort((short) this.row);
        writer.writeBoolean(this.under);
    }

    public void appendTo(StringBuilder text, boolean withSpaceWhenUnder) {
        // Any negative coordinate prints as a single '*'.
        if (this.column < 0 || this.row < 0) {
            text.append('*');
            return;
        }
        int col = this.column;
        // Columns 26 and up take a 'Z' prefix and restart at 'A'. Column 28 prints as ZC, which
        // parse reads back as 28.
        if (col >= 26) {
            col -= 26;
            text.append('Z');
        }
        text.append((char) (col + 65));
        // The flag puts a narrow space between the letters and the row, whatever the layer.
        if (withSpaceWhenUnder) {
            text.append('\u2006');
        }
        text.append(this.row);
    }

    public void appendLabelled(StringBuilder text, String label, boolean withSpaceWhenUnder) {
        appendTo(text, withSpaceWhenUnder);
        // The label is added only for the under layer; for example, (1,3) under with label L gives
        // "B3 (L)".
        if (this.under) {
            text.append(" (");
            text.append(label);
            text.append(")");
        }
    }

    public HexPosition bottomLeft() {
        return neighbor(Direction.BOTTOM_LEFT);
    }

    public HexPosition bottomRight() {
        return neighbor(Direction.BOTTOM_RIGHT);
    }

    /**
     * Listed clockwise, starting from the left side; neighbor maps each constant to the adjacent
     * cell.
     */
    public enum Direction {
        LEFT,
        TOP_LEFT,
        TOP_RIGHT,
        RIGHT,
        BOTTOM_RIGHT,
        BOTTOM_LEFT;
        
        /**
         * The sheet frame of the border sprite drawn on this side of a cell; a mutable field on
         * shared enum constants, set once by the board renderer.
         */
        public int frame;
    }
}
