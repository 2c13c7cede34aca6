package data.payload;

/**
 * Reads one field of a typed payload; a payload keeps the accessors of its fields.
 */
public interface Accessor {
}
