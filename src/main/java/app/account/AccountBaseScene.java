package app.account;

import app.ui3.UiFactory;

import game.scene.Scene;
import game.scene.SceneManager;

import ui.ScrollViewport;

import ui.widget.ChoiceGroup;

import calnenix.GameView;
import calnenix.CalneNixCanvas;

/**
 * Base class for account scenes with adaptive horizontal padding.
 */
public class AccountBaseScene extends ScrollViewport implements ChoiceGroup.Selectable {

    /** UI factory for creating widgets. */
    protected final UiFactory app;

    /** Game canvas. */
    protected final CalneNixCanvas canvas;

    /** Game resources. */
    protected final GameView resources;

    /**
     * Initializes the base scene with its layout.
     */
    public AccountBaseScene() {
        this.app = UiFactory.getInstance2();
        this.canvas = this.app.canvas;
        this.resources = this.canvas.resources;

        // The scene takes the factory's scroll bar style during construction.
        this.app.applyStyle(this);

        setPadding(this.app.getBorderLayout());
    }

    @Override
    public void validateLayout() {
        // Add extra horizontal padding on wide screens to keep content centered
        if (widthProperty.get() > this.canvas.getWidth() * 0.9F) {
            if (SceneManager.getInstance().isScreenWider()) {
                this.padding.set(0, this.app.spaceWidth + UiFactory.extraOffsetX, 0,
                		this.app.spaceWidth + UiFactory.extraOffsetX);
            } else {
                this.padding.set(0, this.app.spaceWidth, 0, this.app.spaceWidth);
            }
        }

        // The padding is set before the base layout pass so that pass uses it.
        super.validateLayout();
    }

    /**
     * Returns the target value of the height property.
     */
    public float getLeftSpace() {
        return heightProperty.getTarget();
    }

    /**
     * Returns the target value of the width property.
     */
    public float getRightSpace() {
        return widthProperty.getTarget();
    }

    /**
     * Retrieves localized text by ID.
     *
     * @param id the text resource identifier
     * @return the localized string
     */
    protected String getText(final int id) {
        return this.app.getString(id);
    }

    /**
     * Sends an analytics event through the scene that shows this page; nothing while detached.
     */
    protected void logEvent(final String label) {
        final Scene scene = getScene();
        if (scene != null) {
            scene.trackEvent(label);
        }
    }

    /** Hook for a page that is hidden; nothing here. */
    public void onHide() {
    }

	@Override
	public void setActive(Scene parentScene, boolean spriteIsActive) {
	}

}
