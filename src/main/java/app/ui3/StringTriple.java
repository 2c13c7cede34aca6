/*
 * Three public strings grouped together, each starting empty, not null.
 */
package app.ui3;

public class StringTriple {
    public String first = "";
    public String second = "";
    public String third = "";
}
