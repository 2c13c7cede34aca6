/*
 * Holds one int value, read and written as a single int.
 */
package app.ui3;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class Setting extends BinarySerializer {
    public int value;

    @Override
    public void readFields(ByteArrayReader reader) {
        value = reader.readInt();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        writer.writeInt(value);
    }
}
