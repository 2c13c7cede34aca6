/*
 * A selectable list model whose add methods build MenuItem and ValueMenuItem rows from literal or
 * localized text and append them. Ids resolve through two lookups: textOf uses getLocalizedText,
 * and localize uses getText. The overloads funnel into addItem, addValueItemRange,
 * addValueItemExtended, addFullItem and addLinkItem, and each returns the item it added.
 */
package calnenix.menu;

import app.battle.TextUtil;

import app.ui3.UiFactory;

import app.widget.BaseUiFactory;

import app.widget.SelectableListModel;

/**
 * Builds the items of a menu list; labels get a trailing colon where missing.
 */
public class MenuBuilder extends SelectableListModel<MenuItem> {

	private String textOf(int id) {
		return ((UiFactory) BaseUiFactory.getInstance()).getLocalizedText(id);
	}

	private String localize(int id) {
		return UiFactory.getInstance2().getText(id);
	}

	/**
	 * The id resolves through getLocalizedText, the same lookup as textOf.
	 */
	public MenuItem addLocalizedItem(int id, String value) {
		return addItem(textOf(id), value);
	}

	/**
	 * This adds a plain simple MenuItem, not a HeaderMenuItem, so the list draws no logo behind
	 * it.
	 */
	public MenuItem addHeader(String label) {
		MenuItem item = new MenuItem(label);
		add(item);
		return item;
	}

	public MenuItem addStatItem(String label, int value) {
		return addItem(label, TextUtil.formatNumber(value));
	}

	/**
	 * A null value adds nothing and returns null. An empty label gets no colon, while "Wins"
	 * becomes "Wins:".
	 */
	public MenuItem addItem(String label, String value) {
		if (value == null) {
			return null;
		}
		if (label.length() > 0 && !label.endsWith(":")) {
			label += ":";
		}
		MenuItem item = new MenuItem(label, value);
		return add(item);
	}

	public MenuItem add(MenuItem item) {
		items.add(item);
		return item;
	}

	public void addSeparator() {
		// An empty label and value make hasNoLabel true, so the row is marked not loaded.
		addItem("", "");
	}

	public ValueMenuItem addValueItem(int label, int val, int range, int desc) {
		return addValueItemWithDefault(textOf(label), val, range, desc);
	}

	public ValueMenuItem addValueItemWithKey(int label, int val, int range, int title, int desc) {
		// The title and message ids resolve through getText, and the value text is the formatted
		// number.
		return addValueItemRange(localize(label), TextUtil.formatNumber(val), val, range, title, desc);
	}

	public ValueMenuItem addValueItemWithDefault(String label, int val, int range, int desc) {
		return addValueItemFull(label, TextUtil.formatNumber(val), val, range, desc);
	}

	public ValueMenuItem addValueItemFull(String label, String value, int val, int range, int desc) {
		// The dialog title id is assumed to sit just before the message id: desc 41 gives title
		// 40.
		return addValueItemRange(label, value, val, range, desc - 1, desc);
	}

	public ValueMenuItem addValueItemRange(String label, String value, int val, int range, int title, int desc) {
		if (label.length() > 0 && !label.endsWith(":")) {
			label += ":";
		}
		final String dialogTitle = localize(title);
		final String dialogMessage = localize(desc);
		return (ValueMenuItem) add(new ValueMenuItem(label, value, val, range, dialogTitle,
				dialogMessage));
	}

	/**
	 * Same as addValueItemRange but keeps the offset, which selects the half-filled segment
	 * sprite.
	 */
	public ValueMenuItem addValueItemExtended(String label, String value, int val, int offset, int range, int title,
			int desc) {
		if (label.length() > 0 && !label.endsWith(":")) {
			label += ":";
		}
		final String dialogTitle = localize(title);
		final String dialogMessage = localize(desc);
		return (ValueMenuItem) add(new ValueMenuItem(label, value, val, offset, range, dialogTitle,
				dialogMessage));
	}

	public MenuItem addActionItem(int label, String value, int title, int desc) {
		return addDescribedItem(textOf(label), value, title, desc);
	}

	public MenuItem addTextAction(String msg, int title, int desc) {
		// msg gets no colon; both ids resolve through getText.
		return addLinkItem(msg, localize(title), localize(desc));
	}

	public MenuItem addDescribedItem(String label, String value, int title, int desc) {
		return addFullItem(label, value, localize(title), localize(desc));
	}

	public MenuItem addLinkItem(String msg, String title, String desc) {
		// The three-argument constructor makes a simple single-label row whose click opens the
		// title and message dialog.
		return add(new MenuItem("\u2855 " + msg, title, desc));
	}

	public MenuItem addFullItem(String label, String value, String title, String desc) {
		return add(new MenuItem(label, value, title, desc));
	}

}
