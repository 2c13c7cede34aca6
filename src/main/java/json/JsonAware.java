/*
 * Types that render their own JSON; Json.toJsonValue inserts the result unchanged.
 */
package json;

public interface JsonAware {
   String toJson();
}
