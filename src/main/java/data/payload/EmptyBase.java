/*
 * Declares a class with no fields, methods or constructor of its own.
 */
package data.payload;

public class EmptyBase {

}
