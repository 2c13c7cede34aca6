/*
 * A menu row that shows or hides its own child rows inside the scene's flat item list. Expanding
 * inserts the children right after this row, collapsing removes them, and both swap the label
 * glyph and ask the scene to lay out again. Reordering or removing a child reports the child list
 * to an optional listener and then rebuilds the visible rows. Activation first runs the click
 * action, which clears the scene's selection, and then toggles.
 */
package calnenix.menu;

import java.util.ArrayList;
import java.util.List;

import app.input.ClickListener;

import app.pointer.PointerInputEvent;

import app.widget.ModelListener;

import ui.widget.Alignment;
import ui.widget.Widget;

import app.seats.TextBuilder;

import calnenix.CalneNixCanvas;

/**
 * Menu item that expands or collapses a group of child items.
 */
public class ExpandableMenuItem extends MenuItem {

	private final GameListScene scene;
	public List<MenuItem> children;

	public String collapsedLabel;
	public String expandedLabel;
	public boolean expanded;
	private ModelListener<List<MenuItem>> changeListener;

	/**
	 * Both labels start empty until setLabels is called again; the action only clears the
	 * selection, and activate does the toggling.
	 */
	public ExpandableMenuItem(List<MenuItem> items, GameListScene scene) {
		super("");
		setLabels(Alignment.MIN, "", "");
		this.children = items;
		this.scene = scene;
		action = new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget sender) {
				scene.getModel().setSelectedIndex(-1);
			}
		};
	}

	/**
	 * With MIN alignment the icon leads and the prefix follows; otherwise the order flips. Both
	 * are padded with U+2004 and styled, and the suffix stays outside the styling. For example,
	 * MIN, prefix "Games" and suffix "3" give styled(pad + icon + " Games" + pad) + " 3".
	 */
	private static String buildLabel(Alignment label, char icon, String prefix, String suffix) {
		final String s = TextBuilder.styled("\u2004" + (label == Alignment.MIN
				? icon + (CalneNixCanvas.isEmpty(prefix) ? "" : " " + prefix)
				: (CalneNixCanvas.isEmpty(prefix) ? "" : prefix + " ") + icon)
				+ "\u2004");
		if (suffix != null && suffix.length() > 0) {
			return label == Alignment.MIN
					? s + " " + suffix
					: suffix + " " + s;
		}
		return s;
	}

	private String currentLabel() {
		return expanded ? expandedLabel : collapsedLabel;
	}

	/**
	 * removeAll drops every element equal to a child. If this row is absent, indexOf gives -1 and
	 * the children are inserted at index 0.
	 */
	private void toggle() {
		final ArrayList<MenuItem> items = scene.menuItems.items;
		if (expanded) {
			expanded = false;
			items.removeAll(children);
		} else {
			expanded = true;
			items.addAll(items.indexOf(this) + 1, this.children);
		}
		label = currentLabel();
		scene.refreshLayout();
	}

	@Override
	public void activate(GameListScene scene) {
		if (isEnabled() && action != null) {
			action.onClick(PointerInputEvent.RELEASED_EVENT, scene);
			toggle();
		}
	}

	/**
	 * Children [A,B,C] with moveDown(A): index 0, remove gives [B,C], add at 1 gives [B,A,C]. The
	 * last child would need index size+1, so add throws.
	 */
	public void moveDown(MenuItem item) {
		final int index = children.indexOf(item);
		children.remove(item);
		children.add(index + 1, item);
		notifyChanged();
	}

	/**
	 * Children [A,B,C] with moveUp(C): index 2, remove gives [A,B], add at 1 gives [A,C,B]. The
	 * first child gives index -1, so add throws.
	 */
	public void moveUp(MenuItem item) {
		final int index = children.indexOf(item);
		children.remove(item);
		children.add(index - 1, item);
		notifyChanged();
	}

	public void remove(MenuItem item) {
		children.remove(item);
		// Collapsed rows are not in the scene list, so only an expanded group has to drop the
		// visible row.
		if (expanded) {
			scene.menuItems.items.remove(item);
		}
		notifyChanged();
	}

	public void setLabels(Alignment labelAlignment, String s1, String s2) {
		// Only the glyph differs between the two states, so the label text and alignment stay the
		// same when toggling.
		collapsedLabel = buildLabel(labelAlignment, '\u281e', s1, s2);
		expandedLabel = buildLabel(labelAlignment, '\u281d', s1, s2);
		label = currentLabel();
	}

	public void setChangeListener(ModelListener<List<MenuItem>> changeListener) {
		this.changeListener = changeListener;
	}

	public void setExpanded(boolean expanded) {
		if (this.expanded == expanded) {
			return;
		}
		toggle();
	}

	/**
	 * The listener sees the reordered children before the visible rows are rebuilt. The double
	 * toggle leaves the expanded state as it was.
	 */
	public void notifyChanged() {
		if (changeListener != null) {
			changeListener.onModelChanged(children);
		}
		// toggling twice rebuilds the visible items in their new order
		toggle();
		toggle();
	}

	@Override
	public String toString() {
		return label;
	}
}
