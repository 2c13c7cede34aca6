/*
 * A clickable widget that turns pointer presses and releases into an action callback, with
 * optional toggle and radio selection, a hot key and a guide arrow. handleEvent marks the press on
 * PRESSED and fires on RELEASED. updateFrame drops the press once its pointer leaves the button
 * and fires on a typed hot key. fireAction runs at most once per scene update: it updates
 * selection, calls actionListener and commits the arrow. drawSelf places the arrow each frame
 * beside the button, on the side facing the screen centre.
 */
package app.widget;

import anim.Vector22;
import app.binding.BooleanProperty;
import app.binding.Event;
import app.layout.LayoutBase;
import app.layout.Orientation;
import app.layout.SizeRule;
import app.input.ClickListener;
import app.listener.PointerHandler;
import app.pointer.PointerInputEvent;
import app.pointer.PointerInputEvent.EventType;
import app.render.AppInstance;
import app.render.GameApplication;
import app.render.Graphics;
import java.util.ArrayList;
import game.scene.PointerInput;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.ScrollViewport;
import ui.widget.Widget;

public class Button extends Widget implements PointerHandler {

    protected ItemCallback selectionListener;
    protected ItemVisitor stateListener;

    /**
     * selected changes only through setSelected, which notifies selectionListener; pressed changes
     * only through setPressed, which notifies stateListener and onSelectedChanged.
     */
    protected boolean selected, pressed, toggleMode, radioMode;
    /**
     * Pointer that started the press; updateFrame clears the press once this pointer is no
     * longer over the button.
     */
    protected byte pointerId;
    protected ArrayList<StateBackground> radioGroup;

    public ArrowIcon arrowIcon;
    /**
     * onActivate starts a press only when this is true, and returns it.
     */
    public boolean consumesTouch = true;

    protected boolean allowDeselect = true;
    public String clickSound = "";

    /**
     * Holds the scene update count of the last fireAction; a second fireAction in the same update
     * count is ignored.
     */
    protected int lastSelectionIndex;
    /**
     * Zero means no hot key; updateFrame checks only non-zero values.
     */
    protected int hotKey;

    public ClickListener actionListener;

    public Button() {
    }

    /**
     * Picks the arrow's spot from the quadrant of the button centre relative to the screen centre.
     * Example: on an 800x600 screen the centre is (400,300); a 80x40 button at (100,50) has centre
     * (140,70), so dX=260 and dY=230 take the first branch. A portrait parent puts the arrow at
     * (180,70), the right edge at mid height; otherwise it goes to (140,90), bottom middle.
     */
    private void updateArrowPosition(Graphics g, float x, float y) {
        if (arrowIcon != null && visibleProperty.getBoolean() && enabledProperty.getBoolean()) {
            GameApplication a = AppInstance.getInstance().getApplication();
            float sW = a.getWidth() / 2f, sH = a.getHeight() / 2f;
            Vector22 pos = getAbsolutePosition();

            float centerX = pos.x + widthProperty.getValue() / 2f, centerY = pos.y + heightProperty.getValue() / 2f;
            float dX = sW - centerX, dY = sH - centerY;
            float finalX = pos.x, finalY = pos.y;
            Orientation orientation = Orientation.NONE;
            Widget par = getParent();

            if (par != null) {
                // Equal parent width and height count as portrait; with no parent the orientation
                // stays NONE and takes the non-portrait offsets.
                orientation = par.widthProperty.getValue() > par.heightProperty.getValue() ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
            }

            if (dX >= 0 && dY >= 0) {
                /* Left Top */
                finalX += orientation == Orientation.PORTRAIT ? this.widthProperty.getValue() : this.widthProperty.getValue() / 2f;
                finalY += orientation == Orientation.PORTRAIT ? this.heightProperty.getValue() / 2f : this.heightProperty.getValue();
                // Each quadrant sets its own transformation value on the arrow content.
                arrowIcon.content.transformation = 1;
            } else if (dX >= 0 && dY < 0) {
                /* Left bottom */
                if (orientation == Orientation.PORTRAIT) {
                    finalX += this.widthProperty.getValue();
                    finalY += this.heightProperty.getValue() / 2f;
                } else {
                    finalX += this.widthProperty.getValue() / 2f;
                }
                arrowIcon.content.transformation = 0;
            } else if (dX < 0 && dY >= 0) {
                /* Right Top */
                finalX += orientation == Orientation.PORTRAIT ? 0f : this.widthProperty.getValue() / 2f;
                finalY += orientation == Orientation.PORTRAIT ? this.heightProperty.getValue() / 2f : this.heightProperty.getValue();
                arrowIcon.content.transformation = 3;
            } else if (dX < 0 && dY < 0) {
                /* Right Bottom */
                if (orientation == Orientation.PORTRAIT) {
                    finalX += 0f;
                    finalY += this.heightProperty.getValue() / 2f;
                } else {
                    finalX += this.widthProperty.getValue() / 2f;
                }
                arrowIcon.content.transformation = 2;
            }

            arrowIcon.setPosition(finalX, finalY);

            Scene scene = getScene();

            if (scene != null) {
                // The arrow is added to the scene as an extra node on every draw;
                // onPropertyChanged removes it when the button is hidden or disabled.
                scene.addExtraNode(arrowIcon);
            }
        }
    }

    @Override
    protected void appendExtraInfo(StringBuilder result) {
        super.appendExtraInfo(result);
        if (pressed) {
            result.append(" pressed:true,");
        }
        if (selected) {
            result.append(" selected:true,");
        }
        if (toggleMode) {
            result.append(" toggleButtonBehaviorEnabled:true,");
        }
        if (radioMode) {
            result.append(" radioButtonBehaviorEnabled:true,");
        }
    }

    public void setRadioGroup(ArrayList<StateBackground> radioGroup) {
        this.radioGroup = radioGroup;
    }

    /**
     * The listener hears only real changes. Radio deselection of the rest of the group runs
     * whenever selected is true, even if this button already was; deselected buttons do not
     * recurse into the group because they pass false.
     */
    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            if (selectionListener != null) {
                selectionListener.invoke(this, selected);
            }
        }

        if (selected && radioMode && radioGroup != null) {
            for (Button selectable : radioGroup) {
                if (selectable == this) {
                    continue;
                }
                if (selectable.isRadioMode() && selectable.isSelected()) {
                    selectable.setSelected(false);
                }
            }
        }
    }

    public void setSelectionListener(ItemCallback selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setToggleMode(boolean toggleMode) {
        this.toggleMode = toggleMode;
    }

    public void setAllowDeselect(boolean allowDeselect) {
        this.allowDeselect = allowDeselect;
    }

    /**
     * Sends a press now and a matching release on the next pre-update. The release is skipped if
     * the scene is gone, isVisible is false, or the button is not effectively visible.
     */
    public void startPress() {
        // The press is handled now; the release waits for a pre-update task, so the press and
        // release fall in different updates.
        handleEvent(this.buildEventData(EventType.PRESSED));
        SceneManager.getInstance().addPreUpdateTask(new Runnable() {

            @Override
            public void run() {
                Scene s = Button.this.getScene();
                if (s == null) {
                    return;
                }
                if (s.isVisible()) {
                    if (Button.this.isEffectivelyVisible()) {
                        Button.this.handleEvent(Button.this.buildEventData(EventType.RELEASED));
                    }
                }

            }

        });
    }

    @Override
    protected void drawSelf(Graphics g, float x, float y) {
        super.drawSelf(g, x, y);
        updateArrowPosition(g, x, y);
    }

    @Override
    public boolean onActivate() {
        if (consumesTouch) {
            startPress();
        }
        return consumesTouch;
    }

    @Override
    public void handleEvent(PointerInputEvent event) {
        // The pointer id is kept so updateFrame can cancel the press when that pointer moves off
        // the button.
        if (event.isPressed()) {
            setPressed(true);
            pointerId = event.id;
            timestamp = event.timeMillis;

        } else if (event.isReleased()) {
            // A release inside a scroll viewport that is being dragged cancels the press without
            // firing the action.
            ScrollViewport par = this.findParentOfType();
            if (par != null && par.isMoving()) {
                setPressed(false);
                return;
            }
            // A release fires only after a recorded press, so a release that starts elsewhere does
            // nothing.
            if (pressed) {
                fireAction(event);
            }
        }

        // The event is left unconsumed when a drag handler exists, so that handler still receives
        // it.
        if (!this.hasDragHandler()) {
            event.consumed = true;
        }
    }

    @Override
    public void onPropertyChanged(Event e) {
        super.onPropertyChanged(e);
        if (e == enabledProperty || e == visibleProperty) {
            BooleanProperty bp = (BooleanProperty) e;
            if (this.arrowIcon != null && !bp.getBoolean()) {
                Scene s = this.getScene();
                if (s != null) {
                    s.removeExtraNode(this.arrowIcon);
                }
            }
        }
    }

    @Override
    public void updateFrame(int flags) {

        super.updateFrame(flags);

        // Scroll viewports skip the hot key, the arrow update and the press cancel below.
        if (this instanceof ScrollViewport) {
            return;
        }

        if (visibleProperty.getBoolean() && enabledProperty.getBoolean()) {

            // a typed hot key acts like a release on this button
            if (hotKey != 0) {
                if (SceneManager.getApp().keyIsTyped(hotKey)) {
                    // The shared DEFAULT event is set to RELEASED only for this call and reset to
                    // NONE afterwards.
                    PointerInputEvent event = PointerInputEvent.DEFAULT;
                    event.type = EventType.RELEASED;
                    fireAction(event);
                    event.type = EventType.NONE;
                }
            }

            if (arrowIcon != null) {
                arrowIcon.updateFrame(flags);
            }

        }

        // Runs even when hidden or disabled, so a press never outlives its pointer leaving the
        // button.
        if (pressed && !PointerInput.pointerOver(pointerId, this)) {
            setPressed(false);
        }
    }

    public void fireAction(PointerInputEvent e) {
        Scene s = getScene();
        if (s == null) {
            return;
        }
        int updateCount = s.getUpdateCount();
        // A release and a hot key in the same update, or a double release, produce a single
        // action.
        if (updateCount == lastSelectionIndex) {
            return;
        }
        lastSelectionIndex = updateCount;

        // Toggle mode flips selection, except that with allowDeselect false an already selected
        // button stays selected; radio mode only selects, which deselects the rest of the group.
        if (toggleMode) {
            if (allowDeselect || !selected) {
                setSelected(!selected);
            }
        } else if (radioMode) {
            setSelected(true);
        }
        setPressed(false);

        BaseUiFactory.getInstance().openUrl(clickSound);
        if (actionListener != null) {
            actionListener.onClick(e, this);
        }

        if (arrowIcon != null) {
            arrowIcon.commitArrow();
        }
    }

    public void fireChanged() {
        if (actionListener == null) {
            return;
        }
        // Calls the listener with the shared RELEASED_EVENT, skipping the per-update check,
        // selection, press state and arrow.
        actionListener.onClick(PointerInputEvent.RELEASED_EVENT, this);
    }

    public ClickListener getActionListener() {
        return actionListener;
    }

    public ArrayList<StateBackground> getRadioGroup() {
        return radioGroup;
    }

    public boolean isPressed() {
        return pressed;
    }

    public boolean isRadioMode() {
        return radioMode;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isToggleMode() {
        return toggleMode;
    }

    public void onSelectedChanged(boolean selected) {
    }

    public void setActionListener(ClickListener actionListener) {
        // Each non-null listener calls addPointerHandler(this); setting null only clears the
        // field.
        if (actionListener != null) {
            addPointerHandler(this);
        }
        this.actionListener = actionListener;
    }

    /**
     * Same as setActionListener.
     */
    public void setClickListener(ClickListener listener) {
        setActionListener(listener);
    }

    /**
     * Same as setActionListener.
     */
    public void setOnClick(ClickListener listener) {
        setActionListener(listener);
    }

    /**
     * Same as setActionListener.
     */
    public void setOnClickListener(ClickListener listener) {
        setActionListener(listener);
    }

    /**
     * A check box is checked while it is selected.
     */
    public boolean isChecked() {
        return isSelected();
    }

    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    /**
     * Same as setToggleMode.
     */
    public void setToggleable(boolean toggleable) {
        setToggleMode(toggleable);
    }

    public void setHotKey(int hotKey) {
        this.hotKey = hotKey;
    }

    /**
     * Nothing is notified when the value is unchanged; onSelectedChanged receives the new pressed
     * value.
     */
    void setPressed(boolean pressed) {
        if (isPressed() != pressed) {
            this.pressed = pressed;

            if (stateListener != null) {
                stateListener.accept(this, pressed);
            }

            onSelectedChanged(pressed);
        }
    }

    public void setStateListener(ItemVisitor stateListener) {
        this.stateListener = stateListener;
    }

    public void setRadioMode(boolean radioMode) {
        this.radioMode = radioMode;
    }



    public Button(LayoutBase layout) {
        super(layout);
    }

    public Button(SizeRule horizontal, SizeRule vertical, boolean overlay) {
        super(horizontal, vertical, overlay);
    }

}
