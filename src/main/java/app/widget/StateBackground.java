/*
 * Panel that switches its nine-patch background by state and draws up to three overlays around it.
 * updateBackground picks the image for disabled, pressed, selected, focused or base state.
 * drawSelf calls it, then draws the self, bottom and top overlays before or after the background
 * according to the drawTopWhen flags, and restores the previous shader. The alpha for the enabled
 * and the disabled state is applied recursively to the panel.
 */
package app.widget;

import app.binding.Event;
import app.layout.LayoutBase;
import app.render.Graphics;
import anim.NinePatchLayout;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import ui.widget.OverlayPanel;
import ui.widget.Widget;

public class StateBackground extends OverlayPanel {

    /**
     * Applied through updateAlpha whenever the enabled state or either value changes.
     */
    public int alphaValueDisabled = 64, alphaValueEnabled = 255;

    /**
     * baseBackground is set only through setMainImage and is the fallback when no state image
     * applies.
     */
    private NinePatchLayout baseBackground, pressedBackground, disabledBackground, checkedBackground, selectedBackground,
            detailedBackground;

    /**
     * selfOverlay may be this panel, in which case drawSelfOverlay draws the panel's own children.
     */
    public Widget bottomOverlay, selfOverlay, topOverlay;
    /**
     * Each flag moves its overlay to before the background: drawTopWhenChecked the self overlay
     * while pressed, drawTopWhenSelected the bottom overlay while selected, drawTopWhenDetailed
     * the top overlay while focused; otherwise the overlay is drawn after it.
     */
    public boolean drawTopWhenChecked, drawTopWhenSelected, drawTopWhenDetailed;

    public StateBackground() {
        this(null);
    }

    @Override
    protected void appendExtraInfo(StringBuilder result) {
        // Only values other than 255 are listed, so the default disabled alpha of 64 is always
        // listed.
        if (alphaValueDisabled != 255) {
            result.append(" alphaValueDisabled:");
            result.append(alphaValueDisabled);
            result.append(',');
        }
        if (alphaValueEnabled != 255) {
            result.append(" alphaValueEnabled:");
            result.append(alphaValueEnabled);
            result.append(',');
        }
    }

    @Override
    public void setMainImage(NinePatchLayout image) {
        // Recording the base here lets updateBackground call super.setMainImage for state images
        // without losing the base.
        baseBackground = image;
        super.setMainImage(image);
    }

    protected void drawTopOverlay(Graphics g, float x, float y) {
        if (topOverlay != null) {
            // An overlay whose size is unlocked is stretched to the panel's inner size on each
            // draw.
            if (topOverlay.isWidthUnlocked()) {
                topOverlay.widthProperty.setValue(getInnerWidth());
            }
            if (topOverlay.isHeightUnlocked()) {
                topOverlay.heightProperty.setValue(getInnerHeight());
            }
            float tx = x + topOverlay.anchorX.anchorOffsetFor(widthProperty), ty = y + topOverlay.anchorY.anchorOffsetFor(heightProperty);
            topOverlay.drawWithEffects(g, tx, ty);
        }
    }

    protected void drawSelfOverlay(Graphics g, float x, float y) {
        if (selfOverlay == this) {
            super.drawChildren(g, x, y);
        } else if (selfOverlay != null) {
            float tx = x + selfOverlay.anchorX.anchorOffsetFor(widthProperty), ty = y + selfOverlay.anchorY.anchorOffsetFor(heightProperty);
            selfOverlay.drawWithEffects(g, tx, ty);
        }
    }

    protected void drawBottomOverlay(Graphics g, float x, float y) {
        if (bottomOverlay != null) {
            float tx = x + bottomOverlay.anchorX.anchorOffsetFor(widthProperty), ty = y + bottomOverlay.anchorY.anchorOffsetFor(heightProperty);
            bottomOverlay.drawWithEffects(g, tx, ty);
        }
    }

    public NinePatchLayout getBaseBackground() {
        return baseBackground;
    }

    @Override
    protected void drawSelf(Graphics g, float x, float y) {
        // The shader is saved here and restored after all overlays are drawn.
        ShaderProgram previousShader = g.getShader();

        // State images are picked from the current state before the background is drawn.
        updateBackground();

        g.setShader(shader);

        // The self overlay and the bottom overlay are exclusive: pressed wins, and selected counts
        // only when not pressed.
        if (isPressed()) {
            if (drawTopWhenChecked) {
                drawSelfOverlay(g, x, y);
            }
        } else if (isSelected() && drawTopWhenSelected) {
            drawBottomOverlay(g, x, y);
        }

        if (drawTopWhenDetailed && focusedProperty.getBoolean()) {
            drawTopOverlay(g, x, y);
        }

        super.drawSelf(g, x, y);

        if (isPressed()) {
            if (!drawTopWhenChecked) {
                drawSelfOverlay(g, x, y);
            }
        } else if (isSelected() && !drawTopWhenSelected) {
            drawBottomOverlay(g, x, y);
        }

        if (!drawTopWhenDetailed && focusedProperty.getBoolean()) {
            drawTopOverlay(g, x, y);
        }

        g.setShader(previousShader);
    }

    public NinePatchLayout getCheckedBackground() {
        return checkedBackground;
    }

    public NinePatchLayout getDisabledBackground() {
        return disabledBackground;
    }

    public NinePatchLayout getDetailedBackground() {
        return detailedBackground;
    }

    public NinePatchLayout getSelectedBackground() {
        return selectedBackground;
    }

    public void setAlphaValueDisabled(int alphaValueDisabled) {
        this.alphaValueDisabled = alphaValueDisabled;
        updateAlpha();
    }

    public void setAlphaValueEnabled(int alphaValueEnabled) {
        this.alphaValueEnabled = alphaValueEnabled;
        updateAlpha();
    }

    public void setCheckedBackground(NinePatchLayout checkedBackground) {
        this.checkedBackground = checkedBackground;
    }

    public void setDisabledBackground(NinePatchLayout disabledBackground) {
        this.disabledBackground = disabledBackground;
    }

    public void setDetailedBackground(NinePatchLayout detailedBackground) {
        this.detailedBackground = detailedBackground;
    }

    public void setPressedBackground(NinePatchLayout pressedBackground) {
        this.pressedBackground = pressedBackground;
    }

    public void setSelectedBackground(NinePatchLayout selectedBackground) {
        this.selectedBackground = selectedBackground;
    }

    @Override
    public void onPropertyChanged(Event e) {
        super.onPropertyChanged(e);

        if (e == enabledProperty) {
            updateAlpha();
        } else if (e == alphaProperty) {
            // Alpha changes are pushed down to all children.
            setAlphaRecursive(alphaProperty.getInt());
        } else if (e == focusedProperty) {
            // A focus change swaps the background at once, not only on the next draw.
            updateBackground();
        }

    }

    protected void updateAlpha() {
        setAlphaRecursive(enabledProperty.getBoolean() ? alphaValueEnabled : alphaValueDisabled);
    }

    /**
     * Priority is disabled, pressed, selected, focused, then base; a state counts only if its
     * image is set. Example: disabled and pressed with both images set gives the disabled image.
     * If the chosen image is null the current image stays.
     */
    protected void updateBackground() {

        NinePatchLayout background;
        if (disabledBackground != null && !enabledProperty.getBoolean()) {
            background = disabledBackground;
        } else if (pressedBackground != null && isPressed()) {
            background = pressedBackground;
        } else if (selectedBackground != null && isSelected()) {
            background = selectedBackground;
        } else if (detailedBackground != null && focusedProperty.getBoolean()) {
            background = detailedBackground;
        } else {
            background = baseBackground;
        }

        if (background != null) {
            super.setMainImage(background);
        }
    }

    public StateBackground(LayoutBase l) {
        super(l);
        // The click sound starts as the factory's placeholderText.
        this.clickSound = BaseUiFactory.getInstance().placeholderText;
        if (BaseUiFactory.getInstance().autoScroll) {
            // With the factory's autoScroll on, the panel draws its own children as the self
            // overlay.
            selfOverlay = this;
        }
        // The panel registers itself as its own pointer handler.
        addPointerHandler(this);
    }

}
