package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ui3.UiFactory;
import calnenix.HeadlessGame;

/** A label too narrow for its text ends it with dots. */
public class WrappedTextLabelTest {

    @Test
    public void aCutLineEndsWithWholeCharactersAndTheDots() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            assertTrue(game.until(() -> BaseUiFactory.getInstance() instanceof UiFactory && UiFactory.getCanvas().appFullyInitialized));
            // A name of letters outside the basic plane, each two chars, cut after the first two.
            String cut = game.call(() -> {
                WrappedTextLabel label = new WrappedTextLabel(BaseUiFactory.getInstance().defaultFont, "");
                label.setTextWithWidth("ab\uD835\uDC00\uD835\uDC01\uD835\uDC02", 120);
                return label.getText();
            });
            assertEquals("ab...", cut);
        }
    }
}
