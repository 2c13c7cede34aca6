/*
 * Abstract base for the list scenes. The constructor takes the shared UiFactory instance, copies
 * its canvas, the canvas resources and two of its sheets into fields for subclasses, and turns
 * animation off. getText forwards a text id to the canvas.
 */
package calnenix.scene.list;

import anim.GobSet;

import app.ui3.UiFactory;

import app.widget.VirtualList;

import calnenix.GameView;
import calnenix.CalneNixCanvas;

/**
 * Base class for CalneNix list scenes. Initializes the references shared by all of them.
 */
public abstract class CalneNixScene extends VirtualList {

    protected UiFactory gameData;
    protected final CalneNixCanvas canvas;
    protected final GameView resources;
    protected final GobSet headerFont;
    protected final GobSet bodyFont;

    public CalneNixScene() {
        gameData = UiFactory.getInstance2();
        canvas = gameData.canvas;
        resources = canvas.resources;
        
        headerFont = gameData.iconSheet;
        bodyFont = gameData.guiSheet;
        
        setAnimated(false);
    }
    
    public String getText(int id) {
        return canvas.getText(id);
    }
}
