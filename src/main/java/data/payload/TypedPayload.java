/*
 * Holds a payload as either text or a byte array, recording which kind was given along with an
 * array of accessors. getText checks the recorded kind first and throws IllegalStateException when
 * the payload holds bytes.
 */
package data.payload;

import androidx.annotation.NonNull;

import java.util.Objects;

public class TypedPayload {
    private static final int TYPE_STRING = 0;
    private static final int TYPE_ARRAY_BUFFER = 1;

    private final Accessor[] accessors;
    private final byte[] bytes;
    private final int dataType;
    private final String text;

    public TypedPayload(String text, Accessor[] accessors) {
        this.dataType = TYPE_STRING;
        this.text = text;
        this.bytes = null;
        this.accessors = accessors;
    }

    public TypedPayload(@NonNull byte[] bytes, Accessor[] accessors) {
        this.dataType = TYPE_ARRAY_BUFFER;
        // Only the byte form rejects null; the text constructor accepts a null string.
        this.bytes = Objects.requireNonNull(bytes);
        this.text = null;
        this.accessors = accessors;
    }

    public String getText() {
        checkType(TYPE_STRING);
        return text;
    }

    private void checkType(int expected) {
        if (expected != dataType) {
            // The stored kind comes first and the requested kind second, so reading text from a
            // byte payload reports ArrayBuffer expected, but got String.
            throw new IllegalStateException("Wrong data accessor type detected. " 
                    + typeName(dataType) + " expected, but got " + typeName(expected));
        }
    }

    @NonNull
    private String typeName(int dataType) {
        return switch (dataType) {
            case TYPE_ARRAY_BUFFER -> "ArrayBuffer";
            case TYPE_STRING -> "String";
            default -> "Unknown";
        };
    }
}
