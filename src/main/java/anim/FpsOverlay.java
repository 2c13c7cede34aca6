/*
 * Draws a one-line text readout of the frame rate and two static counters in the top-left corner,
 * using its own sprite batch and default font. updateFps is meant to be called each frame and
 * refreshes the shown rate about once per second. drawOverlay prints the readout and then zeroes
 * both counters, so any code that increments flushCount or rcCount sees them counted per drawn
 * overlay.
 */
package anim;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.HashMap;

/**
 * helper class useful drawing the frame rate on screen
 */
public class FpsOverlay implements Disposable {

  private SpriteBatch batch;
  private BitmapFont font;
  private OrthographicCamera camera;
  private float fps;
  private float elapsed;
  public static int flushCount;
  public static int rcCount;
  long lastMillis;
  public static HashMap<String, Integer> counters = new HashMap<>();

  public FpsOverlay() {
    lastMillis = TimeUtils.millis();
    elapsed = 0f;
    fps = Gdx.graphics.getFramesPerSecond();
    font = new BitmapFont();
    batch = new SpriteBatch();
    camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
  }

  @Override
  public void dispose() {
    font.dispose();
    batch.dispose();
  }

  public void drawOverlay() {
    batch.begin();
    // Placed 3 pixels in from the left edge and 3 pixels down from the top edge; the rate is
    // truncated to an int.
    font.draw(batch, (int) fps + " fps, " + flushCount + " flushes, " + rcCount + " rc", 3, Gdx.graphics.getHeight() - 3);
    batch.end();
    // The counters are reset only after they are drawn, so each readout shows what was counted
    // since the previous call.
    rcCount = 0;
    flushCount = 0;
  }

  public void updateFps() {
    long now = TimeUtils.timeSinceMillis(lastMillis);
    lastMillis = TimeUtils.millis();
    elapsed += (float) now;
    // Example: at 16 ms per frame, elapsed reaches 1008 on the 63rd call, so the shown rate
    // changes at most about once a second. Time past 1000 is dropped.
    if (elapsed >= 1000 /* 1 second */) {
      elapsed = 0;
      fps = Gdx.graphics.getFramesPerSecond();
    }
  }

}
