/*
 * Holds a hex coordinate together with a label that shows it, and offers a link button that opens
 * a map coordinate picker. The picker receives this object as its Listener, so a chosen position
 * arrives through accept, which stores it and rewrites the label.
 */
package app.editor.triggers;

import game.scene.Scene;
import game.scene.SceneManager;

import app.ai.Mission;
import app.battle.HexPosition;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.widget.WrappedTextLabel;

import app.input.ClickListener;

import ui.widget.Widget;

import calnenix.maps.editor.scene.trigger.SelectMapCoordinateScene;

public class CoordinateItem implements Listener {
    private HexPosition coordinate;
    private UiFactory game;
    private WrappedTextLabel label;
    private int titleId;

    public CoordinateItem(UiFactory game, HexPosition coordinate) {
        this(game, coordinate, (WrappedTextLabel) null, 1845);
    }

    public CoordinateItem(UiFactory game, HexPosition coordinate, int titleId) {
        this(game, coordinate, (WrappedTextLabel) null, titleId);
    }

    public CoordinateItem(UiFactory game, HexPosition coordinate, WrappedTextLabel label, int titleId) {
        this.game = game;
        // The label has to be set before setCoordinate below, because updateLabel writes into it;
        // a null coordinate makes that first updateLabel throw a NullPointerException.
        this.label = label == null ? createLabel() : label;
        // A titleId of -1 selects the same default title text id that the two shorter constructors
        // pass.
        this.titleId = titleId == -1 ? 1845 : titleId;
        setCoordinate(coordinate);
    }

    private WrappedTextLabel createLabel() {
        return this.game.createLabel("");
    }

    public IconTextButton openCoordinateSelect(final Mission mission, Scene scene) {
        return this.game.createLinkButton(scene, this.game.getText(154), new ClickListener() {
            @Override // app.input.ClickListener
            public void onClick(PointerInputEvent event, Widget source) {
                SceneManager.show(new SelectMapCoordinateScene(mission.getMapInfo(), CoordinateItem.this.coordinate, CoordinateItem.this));
            }
        });
    }

    public HexPosition getCoordinate() {
        return this.coordinate;
    }

    public WrappedTextLabel getLabel() {
        return this.label;
    }

    public void setCoordinate(HexPosition coordinate) {
        this.coordinate = coordinate;
        updateLabel();
    }

    public void updateLabel() {
        // Every '#' in the title text is replaced by the coordinate's label text, so a title
        // 'Target: #' becomes 'Target: ' followed by the coordinate.
        this.label.setText(this.game.getText(this.titleId).replace("#", this.coordinate.toLabel(this.game.getText(1831))));
    }

    @Override // app.editor.triggers.Listener
    public void accept(HexPosition v) {
        setCoordinate(v);
    }
}
