package app.widget;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.animation.ShaderType;
import app.ui3.UiFactory;
import calnenix.HeadlessGame;
import calnenix.scene.menu.offline.SelectLoginMethodScene;
import ui.widget.UniformShader;

/** A label drawn with a shader of fewer uniforms than the five animated ones fills those it has. */
public class ShaderLabelTest {

    @Test
    public void aShaderOfTwoUniformsDraws() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            assertTrue(game.until(() -> BaseUiFactory.getInstance() instanceof UiFactory && UiFactory.getCanvas().appFullyInitialized));
            SelectLoginMethodScene scene = game.waitFor(SelectLoginMethodScene.class);
            UniformShader shader = game.call(() -> {
                UniformShader two = UniformShader.fromFragment("two", ShaderType.MSG_RAINBOW_TEXT.getSource(), new String[] {"u_time", "u_param1"});
                ShaderLabel label = new ShaderLabel(BaseUiFactory.getInstance().defaultFont, "Hello");
                label.setShaderParams(two);
                scene.getRootLayer().addChild(label);
                return two;
            });
            // The frames draw the label: time, then the clip-space x.
            game.frames(3);
            assertTrue(shader.uniformValues[1] >= -1 && shader.uniformValues[1] < 1);
        }
    }
}
