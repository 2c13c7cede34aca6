package app.layout;

import ui.widget.Widget;

/**
 * Layout of a plain widget: children keep their own positions, and a size taken from the
 * children covers them all.
 */
public class DefaultLayout extends LayoutBase {

    @Override
    public void layout(Widget parent) {
        if (parent.hasChildren()) {
            parent.updateBoundsFromChildren();
        }
    }
}
