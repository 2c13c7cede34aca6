/*
 * One row of the menu list: a label, an optional value, an icon and a click action. The one- and
 * three-argument constructors make simple single-label rows, while the two- and four-argument ones
 * make label and value rows. Any constructor given both dialog strings installs an action that
 * pushes a dialog with them. activate runs the action only when the item is enabled and an action
 * is set.
 */
package calnenix.menu;

import app.input.ClickListener;

import app.pointer.PointerInputEvent;

import app.seats.TextBuilder;

import game.scene.SceneManager;

import scene.LabelActor;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.dialog.DialogScene;

public class MenuItem {

	public LabelActor icon;
	public ClickListener action;
	public String value;
	public String label;
	public Alignment alignment = Alignment.CENTER;
	public float textScale = 1f;
	/**
	 * The list uses this as the title's alpha fraction for non-simple rows.
	 */
	public float labelScale = 0.6f;
	public boolean enabled = true;
	/**
	 * true gives a single-label row; the list then drops the value label.
	 */
	public final boolean simple;
	private final String dialogTitle;
	private final String dialogMessage;

	public MenuItem(String label) {
		this(label, null, null);
	}

	public MenuItem(String label, String value) {
		this(label, value, null, null);
	}

	public MenuItem(String label, String dialogTitle, String dialogMessage) {
		this.label = label;
		this.value = null;
		this.simple = true;
		this.dialogTitle = dialogTitle;
		this.dialogMessage = dialogMessage;
		showDialog(dialogTitle != null && dialogMessage != null);
	}

	public MenuItem(String label, String value, String dialogTitle, String dialogMessage) {
		this.label = label;
		this.value = value;
		this.simple = false;
		this.dialogTitle = dialogTitle;
		this.dialogMessage = dialogMessage;
		showDialog(dialogTitle != null && dialogMessage != null);
	}

	public static MenuItem createLabel(String text) {
		return new MenuItem(TextBuilder.styled(text));
	}

	/**
	 * false leaves any existing action in place.
	 */
	public void showDialog(boolean b) {
		if (b) {
			setAction(new ClickListener() {
				public void onClick(PointerInputEvent event, Widget sender) {
					SceneManager.pushScene(new DialogScene(dialogTitle, dialogMessage));
				}
			});
		}
	}

	/**
	 * True only when label and value are both null or empty.
	 */
	public boolean hasNoLabel() {
		return (label == null || label.length() == 0) && (value == null || value.length() == 0);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void activate(GameListScene scene) {
		if (isEnabled() && action != null) {
			action.onClick(PointerInputEvent.RELEASED_EVENT, scene);
		}
	}

	public void setAction(ClickListener action) {
		this.action = action;
	}

	public String toString() {
		// A null value prints the label alone; otherwise the output is label=value.
		return value == null ? label : label + "=" + value;
	}
}
