/*
 * A label and value row that the list also draws as a bar of count segments, of which filledCount
 * are filled. The magnitude of offset gives the leading filled segments the half sprite; the first
 * constructor sets offset to 0.
 */
package calnenix.menu;

public class ValueMenuItem extends MenuItem {

	public final int filledCount;
	public final int count;
	public final int offset;

	public ValueMenuItem(String label, String value, int val, int range, String dialogTitle, String dialogMessage) {
		super(label, value, dialogTitle, dialogMessage);
		this.filledCount = val;
		this.count = range;
		this.offset = 0;
	}

	public ValueMenuItem(String label, String value, int val, int offset, int range, String dialogTitle,
			String dialogMessage) {
		super(label, value, dialogTitle, dialogMessage);
		this.filledCount = val;
		this.count = range;
		this.offset = offset;
	}
}
