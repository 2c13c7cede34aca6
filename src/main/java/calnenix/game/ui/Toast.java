package calnenix.game.ui;

import app.battle.HexPosition;
import app.layout.SizeRule;
import app.render.Graphics;
import app.ui3.UiFactory;
import app.widget.WrappedTextLabel;

import game.scene.Scene;
import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.Widget;

/**
 * A short message shown over the current scene for a while, then faded out. The scene stacks its
 * toasts upward from 80% of the screen height and ticks them through updateFrame.
 */
public class Toast extends Widget {

    /** Milliseconds of the fade in and of the fade out. */
    private static final int FADE_MS = 250;
    /** Background of the message, dark and translucent so the text stays readable. */
    private static final int BACKGROUND_ARGB = 0xC0202020;

    private final WrappedTextLabel label;
    /** Milliseconds the message is fully shown. */
    private final int duration;
    /** The board position the message refers to, or HexPosition.NONE. */
    public final HexPosition hex;
    /** A sticky toast is not dismissed by a later toast; it stays for its whole duration. */
    private final boolean sticky;
    private Runnable callback;
    private int elapsed;
    private boolean dismissed;
    private boolean finished;

    public Toast(String text, int duration, HexPosition hex, boolean sticky) {
        super(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF, true);
        this.duration = duration;
        this.hex = hex;
        this.sticky = sticky;
        this.touchEnabled = false;
        UiFactory ui = UiFactory.getInstance2();
        label = new WrappedTextLabel(ui.baseFont, text == null ? "" : text);
        float margin = ui.baseFont.getMaxPhysicalHeight() / 2.0F;
        label.xProperty.setFloat(margin);
        label.yProperty.setFloat(margin);
        addChild(label);
        float width = Math.min(label.getTotalWidth(), SceneManager.getScreenWidth() * 0.9F - 2.0F * margin);
        label.setSizeInternal(width, label.getTotalHeight());
        setSizeInternal(width + 2.0F * margin, label.getTotalHeight() + 2.0F * margin);
        anchorX = Alignment.CENTER;
        anchorY = Alignment.CENTER;
        xProperty.setFloat(SceneManager.getScreenWidth() / 2.0F);
        alphaProperty.setInt(0);
    }

    /**
     * Time a message needs to be read: two seconds, plus 60 ms for each character over 30.
     */
    public static int durationFor(String text) {
        int length = text == null ? 0 : text.length();
        return 2000 + Math.max(0, length - 30) * 60;
    }

    public static Toast show(String text) {
        return show(text, durationFor(text));
    }

    public static Toast show(String text, int duration) {
        return show(text, duration, HexPosition.NONE, false);
    }

    /**
     * Adds the toast to the current scene; without a scene nothing is shown.
     */
    public static Toast show(String text, int duration, HexPosition hex, boolean sticky) {
        Toast toast = new Toast(text, duration, hex, sticky);
        Scene scene = SceneManager.getCurrentSceneStatic();
        if (scene != null) {
            scene.addToast(toast);
        }
        return toast;
    }

    public static Toast showText(String text) {
        return show(text);
    }

    public static Toast showFor(String text, int duration) {
        return show(text, duration);
    }

    public static Toast showTimed(String text, int duration) {
        return show(text, duration);
    }

    public static Toast showToast(String text, int duration) {
        return show(text, duration);
    }

    /**
     * The callback runs once, when the toast has faded out on the scene given (the current one when null): a scene that
     * stays while it is shown, as a menu that is closing would take the toast, and the callback, with it.
     */
    public static Toast showToastWithCallback(String text, int duration, Runnable callback, Scene scene) {
        Toast toast = new Toast(text, duration, HexPosition.NONE, false);
        toast.callback = callback;
        if (scene == null) {
            scene = SceneManager.getCurrentSceneStatic();
        }
        if (scene != null) {
            scene.addToast(toast);
        }
        return toast;
    }

    /** A message about a board position, as a chat line that points at a hex. */
    public static Toast showHexMessage(String text, int duration, HexPosition hex) {
        return show(text, duration, hex, true);
    }

    /** True until the toast starts fading out. */
    public boolean isActive() {
        return !dismissed && elapsed < FADE_MS + duration;
    }

    public boolean isFinished() {
        return finished || elapsed >= 2 * FADE_MS + duration;
    }

    /** Starts the fade out now, unless the toast is sticky. */
    public void dismiss() {
        if (!sticky && !dismissed) {
            dismissed = true;
            elapsed = Math.max(elapsed, FADE_MS + duration);
        }
    }

    /** Called by the scene once the toast is removed; runs the callback once. */
    public void finish() {
        finished = true;
        Runnable r = callback;
        callback = null;
        if (r != null) {
            r.run();
        }
    }

    /** Advances the fade by the given milliseconds. */
    @Override
    public void updateFrame(int millis) {
        elapsed += millis;
        int alpha;
        if (elapsed < FADE_MS) {
            alpha = 255 * elapsed / FADE_MS;
        } else if (elapsed < FADE_MS + duration) {
            alpha = 255;
        } else {
            alpha = Math.max(0, 255 - 255 * (elapsed - FADE_MS - duration) / FADE_MS);
        }
        alphaProperty.setInt(alpha);
        label.alphaProperty.setInt(alpha);
        super.updateFrame(millis);
    }

    @Override
    protected void drawSelf(Graphics g, float x, float y) {
        int alpha = (BACKGROUND_ARGB >>> 24) * alphaProperty.getInt() / 255;
        g.fillRect(x, y, widthProperty.getFloat(), heightProperty.getFloat(), (alpha << 24) | (BACKGROUND_ARGB & 0xFFFFFF));
        super.drawSelf(g, x, y);
    }
}
