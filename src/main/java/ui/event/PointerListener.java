package ui.event;

import app.input.ClickListener;

/**
 * A ClickListener under the name that the dialogs use for their buttons.
 */
public interface PointerListener extends ClickListener {
}
