/*
 * Draws a full-screen grid of staggered tiles from one effect graphic, tinted with a chosen
 * colour, and then draws the widget's children on top. Each tile's opacity rises and falls as a
 * time value runs from 0 to 1100 ms. The constructors pick the colour, and for game outcomes also
 * the pattern, then start the time interpolation. updateFrame advances the time value and the
 * drawing flag each frame, and drawChildren reads them to work out each tile's start time and
 * alpha.
 */
package app.animation;

import com.badlogic.gdx.math.Vector2;

import anim.ColorUtil;
import anim.Gob;
import anim.Vector22;
import app.battle.UnitRace;
import app.binding.BooleanProperty;
import app.binding.ColorProperty;
import app.binding.FloatProperty;
import app.render.GameApplication;
import app.render.Graphics;
import app.ui3.UiFactory;
import ui.widget.Widget;
import calnenix.scene.game.GameResultScene;

public class WipeEffect extends Widget
{
    public static enum WipeDirection
    {
        BOTTOM_UP, CURTAINS_HORIZONTAL, CENTER_RADIAL
    }

    public static final int COLOR_GREEN;

    public static final int COLOR_BLUE;

    public static final int COLOR_RED;

    public static final int COLOR_DARK_GREEN;

    public static final int COLOR_DARK_BLUE;

    public static final int COLOR_DARK_RED;

    final ColorProperty colorProp;

    /**
     * Tint channels shared by all instances and rewritten from colorProp on each drawWipe call.
     */
    static int tintR;

    static int tintB;

    static int tintG;

    private int durationMs;

    private FloatProperty timeProp;

    /** Whether the wipe is drawn under the children; advanced with the time value. */
    private final BooleanProperty flag = new BooleanProperty("wipe", true);

    /**
     * Held by each instance. The race constructor keeps the default direction.
     */
    WipeDirection direction = WipeDirection.BOTTOM_UP;

    /**
     * Indexed by race ordinal: index 0 holds -1, then green, blue and red, so ordinals must be 0
     * to 3.
     */
    static final int palette[];

    public WipeEffect(GameResultScene.GameOutcome outcome)
    {
        colorProp = new ColorProperty("color", this, 0);
        timeProp = new FloatProperty("time", 0);
        // Any other outcome keeps colour 0 and the default direction.
        switch(outcome)
        {
        case VICTORY:
            colorProp.setInt(COLOR_GREEN);
            direction = WipeDirection.BOTTOM_UP;
            break;

        case DEFEAT:
            colorProp.setInt(COLOR_RED);
            direction = WipeDirection.CENTER_RADIAL;
            break;

        case DRAW:
            colorProp.setInt(COLOR_BLUE);
            direction = WipeDirection.CURTAINS_HORIZONTAL;
            break;
        }
        // Set before setPlayForward, which reads it to build the interpolation.
        durationMs = 1100;
        setPlayForward(true);
    }

    public WipeEffect(UnitRace race)
    {
        colorProp = new ColorProperty("color", this, 0);
        timeProp = new FloatProperty("time", 0);
        colorProp.setInt(palette[race.ordinal()]);
        durationMs = 1100;
        setPlayForward(true);
    }

    private void drawWipe(Graphics g, int tileSize)
    {
        g.setScale(1.0F);
        float cameraW = GameApplication.get().getWidth();
        float cameraH = GameApplication.get().getHeight();
        // Each tile count is (screen size / tile + 2), doubled. An 800 by 480 screen with tile 80
        // gives 24 columns, drawn from x = -2, and 16 rows.
        int horizCount = (int)cameraW / tileSize + 2;
        horizCount = (int)((float)horizCount / 1.0F * 2.0F);
        int yCount = (int)cameraH / tileSize + 2;
        yCount = (int)((float)yCount / 1.0F * 2.0F);
        Gob topBg = UiFactory.getCanvas().resources.getEffects().getGob(91);
        Vector22 position2d = new Vector22();
        tintB = colorProp.getInt() & 255;
        tintG = colorProp.getInt() >> 8 & 255;
        tintR = colorProp.getInt() >> 16 & 255;
        float centralLength = (new Vector2(cameraW, cameraH)).len();
        for(int y = 0; y < yCount; y++)
        {
            for(int x = -2; x < horizCount; x++)
            {
                computeTilePosition(x, y, position2d, (int)topBg.getWidth());
                float startTime = 0.0F;
                if(direction == WipeDirection.BOTTOM_UP)
                {
                    // Rows start in index order, row 0 first. With 16 rows, row 8 starts at 2400 /
                    // 16 = 150 ms (integer division).
                    int i = y * 300;
                    startTime = i / yCount;
                }
                else
                if(direction == WipeDirection.CENTER_RADIAL)
                {
                    // Before 500 ms, tiles near the screen centre start latest (up to 300 ms) and
                    // outer tiles start first. After 500 ms the start time instead grows with
                    // distance from the centre.
                    float centerX = cameraW / 2.0F - position2d.x * 1.0F;
                    float centerY = cameraH / 2.0F - position2d.y * 1.0F;
                    float length = (new Vector2(centerX, centerY)).len();
                    if(timeProp.getFloat() > 500F)
                        startTime = (length * 300F) / (centralLength / 2.0F);
                    else
                        startTime = (float)((1.0D - length / (centralLength / 2.0F)) * 300D);
                } else
                if(direction == WipeDirection.CURTAINS_HORIZONTAL)
                {
                    int n;
                    // Top-half rows before 500 ms, and bottom-half rows after it, count up from
                    // row 0. The remaining rows use yCount - y, so the two halves move from
                    // opposite sides.
                    if(y < yCount / 2 && timeProp.getFloat() < 500F || y >= yCount / 2 && timeProp.getFloat() > 500F)
                    {
                        n = y * 300;
                        startTime = n / yCount;
                    } else
                    {
                        n = (yCount - y) * 300;
                        startTime = n / yCount;
                    }
                }
                // Each tile fades in over 300 ms after its start. Once more than 500 ms past its
                // start, it fades out over the next 300 ms. Alpha is the difference of the two
                // sine-eased values, times 255.
                float timeElapsed = Math.max(0.0F, timeProp.getFloat() - startTime);
                float fill = (float)Math.min(1.0D, timeElapsed / 300F);
                float disappear = 0.0F;
                if(timeElapsed > 500F)
                    disappear = (float)Math.min(1.0D, (timeElapsed - 300F - 200F) / 300F);
                // At 150 ms past the start, fill is 0.5 and alpha about 180. From 300 to 500 ms
                // alpha is 255, and at 650 ms it is 255 times (1 - 0.707), about 74.
                int alpha = (int)((Math.min(1.0D, Math.max(0.0D, Math.sin(fill * 3.1415926535897931D / 2D))) - Math.min(1.0D, Math.max(0.0D, Math.sin(disappear * 3.1415926535897931D / 2D)))) * 255D);
                int tintColor = (alpha << 24) + (tintR << 16) + (tintG << 8) + tintB;
                topBg.drawWithState(g, position2d.x, position2d.y, 0, tintColor);
            }

        }

    }

    @Override
    protected void drawChildren(Graphics g, float xTrans, float yTrans)
    {
        // The wipe is painted before the children, so they appear over it.
        if(flag.isSet())
            drawWipe(g, 80);
        super.drawChildren(g, xTrans, yTrans);
    }

    @Override
    public void updateFrame(int flags)
    {
        super.updateFrame(flags);
        timeProp.update(flags);
        // Time is updated first so the flag receives this frame's delta.
        flag.update(timeProp.getDelta());
    }

    public void setPlayForward(boolean flag)
    {
        // Forward runs from 0 to durationMs and backward from durationMs to 0, both over
        // durationMs milliseconds.
        if(flag)
            timeProp.createInterpolation(0.0D, durationMs, durationMs);
        else
            timeProp.createInterpolation(durationMs, 0.0D, durationMs);
    }

    public void computeTilePosition(int x, int y, Vector22 v, int s)
    {
        int xStart = x * s;
        int yStart = y * s;
        // Odd rows shift by half a tile, and rows are packed at three quarters of the tile size.
        // With s = 80, tile (1, 1) lands at 120, 60 before half the widget's x and y is added.
        if(y % 2 > 0)
            xStart += s >> 1;
        yStart = (yStart * 3) >> 2;
        xStart = (int)((float)xStart + xProperty.getFloatValue() / 2.0F);
        yStart = (int)((float)yStart + yProperty.getFloatValue() / 2.0F);
        v.x = xStart;
        v.y = yStart;
    }

    static
    {
        COLOR_GREEN = ColorUtil.argbFromRgbaFloats(0.4F, 0.6F, 0.4F, 1.0F);
        int none = -1;
        COLOR_BLUE = ColorUtil.argbFromRgbaFloats(0.7F, 0.7F, 1.0F, 1.0F);
        int green = COLOR_GREEN;
        int blue = COLOR_BLUE;
        COLOR_RED = ColorUtil.argbFromRgbaFloats(1.0F, 0.2F, 0.2F, 1.0F);
        int red = COLOR_RED;
        COLOR_DARK_GREEN = ColorUtil.argbFromRgbaFloats(0.3F, 0.5F, 0.3F, 0.5F);
        COLOR_DARK_BLUE = ColorUtil.argbFromRgbaFloats(0.3F, 0.3F, 0.6F, 0.5F);
        COLOR_DARK_RED = ColorUtil.argbFromRgbaFloats(0.5F, 0.1F, 0.1F, 0.5F);
        tintR = 80;
        tintB = 80;
        tintG = 80;
        int colors[] = new int[4];
        colors[0] = none;
        colors[1] = green;
        colors[2] = blue;
        colors[3] = red;
        palette = colors;
    }

}
