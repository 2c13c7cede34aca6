package ui.widget;

import app.Activatable;
import app.account.AccountBaseScene;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.input.ClickListener;
import app.widget.IconTextButton;
import game.scene.Scene;
import java.util.ArrayList;
import java.util.List;

/**
 * Radio-style group in which buttons and options are parallel lists: button i selects option i.
 * Only the selected option is attached as a child, stacked vertically and centred.
 */
public abstract class ChoiceGroup extends Widget {

    protected final List<IconTextButton> buttons = new ArrayList<>();
    protected final Widget container;
    protected final UiFactory skin;
    protected int selectedIndex = -1;
    private final List<Widget> options = new ArrayList<>();

    protected final Widget owner2;
    private final Scene stage;

    public interface OnChangeListener {
        void onChanged(int index);
    }

    /** Optional listener invoked when the selection changes. */
    private OnChangeListener listener;

    public ChoiceGroup(Scene stage, Widget owner2) {
        this.stage = stage;
        this.owner2 = owner2;
        this.skin = UiFactory.getInstance();
        policyWidth = policyHeight = SizeRule.FROM_PARENT;
        LayoutBase layout = new VerticalStack();
        setLayout(layout);
        layout.horizontalAnchor = Alignment.CENTER;
        layoutWeightX = layoutWeightY = 1;
        this.container = createContainer();
    }

    @Override
    public void validateLayout() {
        // Read before super clears it, so onSelectionChanged runs only after a pass that actually
        // relaid out.
        boolean update = needsLayoutUpdate();
        super.validateLayout();
        if(update) onSelectionChanged();
    }

    /**
     * Registers a new option, created button and associated widget.
     * Validates that the widget implements {@link Selectable}.
     *
     * @param button the toggle button for this option
     * @param option the widget (must implement Selectable)
     */
    public void addOption(IconTextButton button, Widget option) {
        // Rejecting non-Selectable options here means the casts in getSelected and
        // setSelectedIndex cannot fail.
        if (!(option instanceof Selectable)) throw new RuntimeException(getObjectClassName(option) + " must implement " + getClassName(Selectable.class));
        buttons.add(button);
        options.add(option);

        container.addChild(button);
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget sender) {
                // Buttons are matched by identity. A sender not in the list is ignored.
                int i = buttons.indexOf(sender);
                if (i != -1) setSelectedIndex(i);
            }
        });
        button.setRadioMode(true);

        // Auto-select first option
        if (buttons.size() == 1) setSelectedIndex(0);
    }

    protected abstract Widget createContainer();

    public abstract IconTextButton createLabeledButton(Scene stage, int size, String label);
    public abstract IconTextButton createIndexedButton(Scene stage, int size, int i);


    /**
     * Called after selection changes, allowing subclasses to update layout adjustments.
     */
    public void onSelectionChanged() { }


    public float getMaxHeight(){
        float maxH = 0;
        for(Widget w : getChildren()){
            w.validateLayout();
            // Each option is validated first so sizes are current. An AccountBaseScene reports
            // getLeftSpace instead of its height.
            maxH = Math.max(w instanceof AccountBaseScene ? ((AccountBaseScene) w).getLeftSpace() : w.heightProperty.getFloat(), maxH);
        }
        return maxH;
    }

    public float getMaxWidth(){
        float maxW = 0;
        for(Widget w : getChildren()){
            w.validateLayout();
            // An AccountBaseScene reports getRightSpace instead of its width.
            maxW = Math.max(w instanceof AccountBaseScene ? ((AccountBaseScene) w).getRightSpace() : w.widthProperty.getFloat(), maxW);
        }
        return maxW;
    }

    /**
     * @return the index of the currently selected option, or -1 if none
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Selectable getSelected(){
        // Returns null when nothing is selected.
        return (Selectable) ((selectedIndex >=0 && selectedIndex < options.size()) ? this.options.get(selectedIndex) : null);
    }

    /**
     * @return the container widget that holds the option buttons
     */
    public Widget getContainer() {
        return container;
    }

    /**
     * Returns the live list of options, not the widget's attached children.
     */
    public List<Widget> getChildren(){
        return this.options;
    }

    /**
     * Sets the selected option by index, updating all button states,
     * swapping the content widget, and notifying listeners.
     *
     * @param index the option index to select (0-based)
     */
    public void setSelectedIndex(int index) {
        // Re-selecting the current index does nothing, and the listener is not called.
        if (selectedIndex == index) return;

        // Deactivate previous content
        if (selectedIndex != -1) {
            Widget prev = options.get(selectedIndex);
            if (prev instanceof Selectable) ((Selectable) prev).setActive(stage, false);
        }

        // The index must be within the button list. buttons.get fails otherwise, after
        // selectedIndex has already changed.
        selectedIndex = index;

        // Update button selection states
        for (IconTextButton btn : buttons) btn.setSelected(false);
        buttons.get(index).setSelected(true);

        // Swap content
        for (Widget w : options) w.removeFromParent();
        Widget option = options.get(index);
        this.addChild(option);

        // Layout and onSelectionChanged run before activation and the listener, so both see the
        // new content laid out.
        undoAdjustments();
        layoutIfNeeded();
        onSelectionChanged();

        // Activate new content
        if (option instanceof Selectable) ((Selectable) option).setActive(stage, true);

        // Notify listener
        if (listener != null) listener.onChanged(index);
    }

    /**
     * Selects the given content widget by identity.
     *
     * @param content the widget to select; ignored if null or not an option of this group
     */
    public void select(Widget content) {
        if (content != null) {
            int idx = options.indexOf(content);
            if (idx != -1) setSelectedIndex(idx);
        }
    }

    public void setOnChangeListener(OnChangeListener l) {
        this.listener = l;
    }

    /**
     * A content widget that can be activated or deactivated when selected/deselected.
     */
    public interface Selectable extends Activatable {
        void setActive(Scene stage, boolean active);
    }
}
