/*
 * Marks a row the list draws with the logo behind it.
 */
package calnenix.menu;

public class HeaderMenuItem extends MenuItem {

	public HeaderMenuItem(String label) {
		super(label);
	}
}
