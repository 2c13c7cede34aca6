package app.valratro;

/**
 * Marks the game records that the server's responses carry.
 */
public interface XmlSerializable {
}
