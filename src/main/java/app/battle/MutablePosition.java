/*
 * A mutable column, row and layer triple used as a scratch target when decoding positions. It
 * reads and writes the same two-shorts-and-a-boolean layout as HexPosition and converts to the
 * interned form through toPosition.
 */
package app.battle;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class MutablePosition extends BinarySerializer {
    /**
     * One builder reused by every toString call on every instance. Each call clears it and returns
     * a new String copied from it.
     */
    private static StringBuilder sharedBuilder;
    public int column;
    public int row;
    public boolean under;

    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MutablePosition other = (MutablePosition) obj;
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
        return (((this.column * 31) + this.row) * 31) + (this.under ? 1 : 0);
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        this.column = reader.readShort();
        this.row = reader.readShort();
        this.under = reader.readBoolean();
    }

    @Override
    public String toString() {
        if (sharedBuilder == null) {
            sharedBuilder = new StringBuilder();
        } else {
            sharedBuilder.setLength(0);
        }
        sharedBuilder.append(this.column).append(',').append(this.row);
        if (this.under) {
            sharedBuilder.append("[under]");
        }
        return sharedBuilder.toString();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        writer.writeShort((short) this.column);
        writer.writeShort((short) this.row);
        writer.writeBoolean(this.under);
    }

    /**
     * Goes through ofFlagged, so cells on the 32 by 32 board come back as the shared cached
     * objects.
     */
    public HexPosition toPosition() {
        return HexPosition.ofFlagged(this.column, this.row, this.under);
    }
}
