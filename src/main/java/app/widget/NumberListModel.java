/*
 * A selection model over a fixed array of ints that stores the selected number itself, not its
 * position. The select method looks the number up by position. If the number is missing or its
 * entry is disabled, select falls through to next. The next and previous methods step through
 * positions, skip entries that isDisabled reports, wrap when isWrap is set, and always end in
 * select, which notifies listeners. The text comes from an optional formatter keyed by the
 * selected number. The icon comes from an optional icons array read by position, so it must match
 * the numbers array entry for entry. Many public members are aliases of others.
 */
package app.widget;

import anim.Drawable2;
import app.io.LocalizedStrings;
import app.util2.ArrayUtil;
import app.util2.KeySet;

public class NumberListModel extends AbstractValueModel {
	private int[] numbers;
	private int selectedNumber;
	private LocalizedStrings formatter;
	private Drawable2[] icons;
	private StringBuilder b = new StringBuilder(16);

	/**
	 * The array is held as given and must have at least one entry, because its first number is
	 * selected at once.
	 */
	public NumberListModel(int[] keySet) {
		this.numbers = keySet;
		select(keySet[0]);
	}

	public NumberListModel(KeySet keySet) {
		this(keySet.toArray());
	}

	@Override
	public void select(int number) {
		// Example: with numbers {5,10,15}, 5 selected and select(7) called, the index is -1, so
		// next runs and moves the selection on to 10.
		int index = indexOfValue(number);

		if (index != -1 && !isDisabled(index)) {
			selectedNumber = number;
			notifyListeners();
		} else {
			next();
		}
	}

	@Override
	public String getText() {
		// The formatter is asked with the selected number, not its position; without one, the
		// inherited text is used.
		return formatter != null ? formatter.getString(selectedNumber) : super.getText();
	}
	
	@Override
	public Drawable2 getIcon() {
		if (icons != null) {
			// The icons array is read by the selected number's position, so a number outside the
			// list gives no icon.
			int index = indexOfValue(selectedNumber);
			
			return index != -1 ? icons[index] : null;
		}
		return null;
	}

	@Override
	public void setSelected(Object s) {
		// Only Integer values are accepted, and they go through select, so an unknown or disabled
		// number moves on like select does.
		if (s instanceof Integer) {
			select((int) s);
		} else {
			throw new RuntimeException("use setSelectedNumber() or use a model from " + ObjectListModel.class);
		}
	}

	@Override
	public int getSelectedIndex() {
		// This gives the selected number, not its position; getSelectedPosition and
		// indexOfSelected give the position.
		return selectedNumber;
	}

	@Override
	public Object getSelected() {
		return selectedNumber;
	}

	@Override
	public boolean isIndexed() {
		return true;
	}

	public Drawable2 iconAt(int i) {
		// Returns null when no icons are set or the position is -1.
		return icons == null ?null:(i != -1 ? icons[i] : null);
	}

	public int[] getNumbers() {
		return numbers;
	}

	@Override
	public void next() {
		if (numbers.length == 0)
			return;
		
		// If the selected number is missing, i is -1, and (-1+1) % length gives 0, so stepping
		// starts at the first entry.
		int i = indexOfValue(selectedNumber);
		
		// Without wrap, stepping stops at the last entry. Example: with {1,2,3} at 3 and wrap on,
		// (2+1) % 3 gives 0, so 1 is selected.
		if (isWrap() || i != numbers.length - 1) {
			do {
				i = (i + 1) % numbers.length;
			} while(isDisabled(i));
			
			select(numbers[i]);
		}
	}

	public int getSelectedPosition() {
		return indexOfSelected();
	}
	
	public int indexOfValue(int value) {
		return ArrayUtil.indexOf(numbers, value);
	}

	@Override
	public void previous() {
		if (numbers.length == 0)
			return;
		 
		int i = indexOfValue(selectedNumber);
		
		if (isWrap() || i != 0) {
			// Setting a missing position to 1 makes the first step land on position 0.
			if (i == -1) i = 1;
			
			do {
				// Adding the length keeps the operand non-negative before the remainder. Example:
				// with length 3 at 0 and wrap on, (0-1+3) % 3 gives 2, the last entry.
				i = (i - 1 + numbers.length) % numbers.length;
			} while(isDisabled(i));
			
			select(numbers[i]);
		}
	}

	public int indexOfSelected() {
		return ArrayUtil.indexOf(numbers, selectedNumber);
	}

	// Entries reported as disabled are skipped when stepping.
	public boolean isDisabled(int i) {
		// Always false here, so no entry is skipped unless a subclass overrides this.
		return false;
	}

	public void setIcons(Drawable2[] icons) {
		this.icons = icons;
	}

	public void selectIndex(int i) {
		// The position must lie inside the array. Selecting still goes through select, so a
		// disabled entry moves the selection onward.
		select(numbers[i]);
	}

	public void setFormatter(LocalizedStrings localizedStrings) {
		this.formatter = localizedStrings;
	}

	public int size() {
		return numbers.length;
	}

	/** Same as size. */
	public int getCount() {
		return size();
	}

	/** Same as getNumbers. */
	public int[] getValues() {
		return getNumbers();
	}

	/** Same as iconAt. */
	public Drawable2 getIconAt(int i) {
		return iconAt(i);
	}

	/** The position of the selected number in the list; same as indexOfSelected. */
	public int getPosition() {
		return indexOfSelected();
	}

	/** Same as getPosition. */
	public int getIndex() {
		return indexOfSelected();
	}

	/** Selects the number at position i; same as selectIndex. */
	public void setPosition(int i) {
		selectIndex(i);
	}

	/** Same as setPosition. */
	public void setIndex(int i) {
		selectIndex(i);
	}

	/** The selected number; same as getSelectedIndex. */
	public int getSelectedValue() {
		return getSelectedIndex();
	}

	/** Same as select. */
	public void setSelectedValue(int number) {
		select(number);
	}
}
