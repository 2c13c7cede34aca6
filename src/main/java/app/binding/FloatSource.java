/*
 * Supplies a float on demand; a Binding built from one reads it each time the binding's value is
 * asked for.
 */
package app.binding;

public interface FloatSource {
	float getFloat();
}
