/*
 * A selection model over the integers from min to max, moving in steps of step and storing the
 * selected number directly. A value outside the bounds falls back to min. The next and previous
 * methods add or subtract the step. Past a bound they either stop or, with wrap set, jump to the
 * opposite bound, then go through setSelected so that listeners are notified.
 */
package app.widget;

public class NumberRangeModel extends AbstractValueModel {
	private int selectedNumber;
	private int step;
	private int max;
	private int min;

	public NumberRangeModel(int min, int max, int step) {
		this.min = min;
		this.max = max;
		this.step = step;
		this.selectedNumber = min;
	}

	@Override
	public void select(int number) {
		// Example: with min 0 and max 10, select(12) selects 0, not 10.
		selectedNumber = min <= number && number <= max ? number : min;
		notifyListeners();
	}

	@Override
	public void setSelected(Object s) {
		if (s instanceof Integer) {
			select((int) s);
		} else {
			throw new RuntimeException("use setSelectedNumber() or use a model from " + ObjectListModel.class);
		}
	}

	@Override
	public int getSelectedIndex() {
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

	@Override
	public void next() {
		// Example: with min 0, max 10, step 3 at 9, the next value 12 is past max, so it wraps to
		// 0 or stays at 9.
		int next = selectedNumber + step;

		if (next > max) {
			if (!isWrap())
				return;
			else
				next = min;
		}

		setSelected(next);
	}

	@Override
	public void previous() {
		// Wrapping jumps to max itself, so values can leave the step grid. With step 3 at 1, it
		// goes to 10, then to 7.
		int next = selectedNumber - step;

		if (next < min) {
			if (!isWrap())
				return;
			else
				next = max;
		}

		setSelected(next);
	}
}
