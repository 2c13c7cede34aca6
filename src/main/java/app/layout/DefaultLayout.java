package app.layout;

import ui.widget.Widget;

/**
 * Layout of a plain widget: children keep their own positions and take their weighted share of
 * the free space (Widget.applyAutoAdjust), and a size taken from the children covers them all.
 */
public class DefaultLayout extends LayoutBase {

    @Override
    public void layout(Widget parent) {
        if (parent.hasChildren()) {
            for (int i = 0, count = parent.getChildCount(); i < count; i++) {
                parent.getChild(i).applyAutoAdjust();
            }
            parent.updateBoundsFromChildren();
        }
    }
}
