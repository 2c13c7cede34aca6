/*
 * Single-method contract for objects that can report their HexPosition.
 */
package app.battle;

public interface PositionProvider {
    HexPosition position();
}
