package calnenix.scene.dialog;

import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import anim.Gob;
import app.widget.IconTextButton;
import scene.LabelActor;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.Widget;

/**
 * The framed box of a dialog: a title bar over a content area, and under it the row of buttons
 * once the dialog has buttons. Images are inserted after the title bar.
 */
public class DialogPanel extends OverlayPanel {

    private final IconTextButton titleBar;
    private Widget content;
    private final OverlayPanel buttonRow;

    public DialogPanel(IconTextButton titleBar, float gap) {
        super(new VerticalStack(gap).setHorizontalAnchor(Alignment.CENTER));
        this.titleBar = titleBar;
        content = new Widget(new VerticalStack(gap).setHorizontalAnchor(Alignment.CENTER));
        buttonRow = new OverlayPanel(new HorizontalStack(gap));
        buttonRow.setPolicies(SizeRule.FROM_CHILDREN, SizeRule.FROM_CHILDREN);
        addChild(titleBar);
        addChild(content);
    }

    public IconTextButton getTitleBar() {
        return titleBar;
    }

    /** The area under the title bar that holds the message and the subclass's widgets. */
    public Widget getContent() {
        return content;
    }

    /** Hands the content area's role to a widget of the caller, such as a tab's page. */
    public void setContainer(Widget container) {
        content = container;
    }

    /** Takes every child off the panel: the title bar, the content and the buttons. */
    public void clear() {
        detachAllChildren();
    }

    /** Draws the sprite over the panel's frame, as the heading of a panel that has no title bar. */
    public void setTitleSprite(Gob sprite) {
        setFirstOverlay(new LabelActor(sprite));
    }

    /** The row the dialog's buttons go in; showButtons puts it under the content. */
    public OverlayPanel getButtonRow() {
        return buttonRow;
    }

    /** Puts the button row at the bottom of the panel, if it holds any button. */
    public void showButtons() {
        buttonRow.removeFromParent();
        if (buttonRow.getChildCount() > 0) {
            addChild(buttonRow);
        }
    }

    public void hideButtons() {
        buttonRow.removeFromParent();
    }

    /** Lays the panel out again, after its content changed. */
    public void refresh() {
        invalidateLayout();
    }
}
