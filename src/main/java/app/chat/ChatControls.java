/*
 * Draws two badge labels for a chat button, one tied to the game's global new-message flag and one
 * to its team flag. Visibility is recomputed only in onSelect, and render draws both labels at the
 * same point, shifted by the button's current height.
 */
package app.chat;

import app.battle.Game;

import app.render.Graphics;

import app.ui3.UiFactory;

import app.widget.IconTextButton;

import anim.AnimPlayer;

import scene.LabelActor;

import ui.widget.Renderer;
import ui.widget.SelectionListener;
import ui.widget.Widget;

public class ChatControls implements Renderer, SelectionListener {
    private final IconTextButton screen;
    private final Game game;
    private final LabelActor globalToggle;
    private final LabelActor teamToggle;

    public ChatControls(IconTextButton screen, Game game) {
        this.screen = screen;
        this.game = game;

        UiFactory factory = UiFactory.getInstance2();
        globalToggle = new LabelActor(
                new AnimPlayer(factory.guiSheet.getAnimations(), 17));
        teamToggle = new LabelActor(
                new AnimPlayer(factory.guiSheet.getAnimations(), 16));
    }

    @Override
    public void onSelect(Widget widgetPressed, int focusPosition) {
        // A badge shows only while the button itself is visible and the matching flag is set on
        // the game, so hiding the button hides both badges.
        globalToggle.visibleProperty.setBoolean(screen.visibleProperty.getBoolean() && game.newMessageGlobal);
        teamToggle.visibleProperty.setBoolean(screen.visibleProperty.getBoolean() && game.newMessageTeam);
    }

    @Override
    public void render(Graphics g, float offsetX, float offsetY) {
        offsetY += screen.heightProperty.getFloat();
        globalToggle.render(g, offsetX, offsetY);
        teamToggle.render(g, offsetX, offsetY);
    }
}
