/*
 * Contract for drawing into a Graphics at a given x, y position.
 */
package ui.widget;

import app.render.Graphics;

public interface Renderer {

  void render(Graphics g, float x, float y);

}
