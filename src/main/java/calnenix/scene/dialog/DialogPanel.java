package calnenix.scene.dialog;

import app.layout.VerticalStack;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.Widget;

/**
 * The framed box of a dialog: a title bar over a content area. Buttons and images go into the
 * content area or are inserted after the title bar.
 */
public class DialogPanel extends OverlayPanel {

    private final Widget titleBar;
    private final Widget content;

    public DialogPanel(Widget titleBar, float gap) {
        super(new VerticalStack(gap).setHorizontalAnchor(Alignment.CENTER));
        this.titleBar = titleBar;
        content = new Widget(new VerticalStack(gap).setHorizontalAnchor(Alignment.CENTER));
        addChild(titleBar);
        addChild(content);
    }

    public Widget getTitleBar() {
        return titleBar;
    }

    /**
     * The area under the title bar that holds the message, the subclass's widgets and the buttons.
     */
    public Widget getContent() {
        return content;
    }

    /** Same as getContent. */
    public Widget getContentPanel() {
        return content;
    }
}
