package app.render;

/**
 * A value sent to the server as a code.
 */
public interface Encodable {
    int getCode();
}
