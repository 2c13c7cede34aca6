package app.widget;

import anim.NinePatchLayout;
import app.layout.VerticalStack;
import game.scene.Scene;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;

public class MenuHost extends DropdownHost {

    private OverlayPanel fallbackView;

    public MenuHost(NinePatchLayout backgroundImage) {
        super(backgroundImage);
    }

    @Override
    public void validateLayout() {
        super.validateLayout();

        Scene scene = this.getScene();
        // Recentered after every layout pass when there is no scene or scene.isOrientationChanged()
        // returns true.
        if (scene == null || scene.isOrientationChanged()) {
            centerXInScene();
            centerYInScene();
        }


    }


    /**
     * Same as getFallbackView: the panel that holds the content under the header.
     */
    public OverlayPanel getContent() {
        return getFallbackView();
    }

    public OverlayPanel getFallbackView() {
        // Created on first request and added as a child once; later calls return the same panel.
        if (fallbackView == null) {
            addChild(fallbackView = new OverlayPanel(new VerticalStack().withAlignment(Alignment.CENTER)
                               .withFill(false)));
        }
        return fallbackView;
    }
}
