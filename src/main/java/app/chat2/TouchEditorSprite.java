package app.chat2;

import calnenix.maps.editor.sprite.MapEditorView;
import app.maps.MapSlotStore;

/**
 * Map editor view for touch screens: it starts with large tiles, so a finger hits one cell.
 */
public class TouchEditorSprite extends MapEditorView {

    public TouchEditorSprite(MapSlotStore mapProvider) {
        super(mapProvider);
        setLargeTiles(true);
    }
}
