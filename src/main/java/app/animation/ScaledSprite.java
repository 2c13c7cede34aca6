package app.animation;

import anim.AnimPlayer;
import anim.Animation;
import anim.ColorUtil;
import app.render.Graphics;
import ui.widget.UniformShader;

public class ScaledSprite extends AnimPlayer
{

    protected float scale = 1.0F;

    public UniformShader skin = null;

    public boolean centered = false;

    public int colorIndex = -1;

    public boolean animated = true;

    public ScaledSprite()
    {
    }

    @Override
    public boolean update(int timeElapsed) {
        // While animated is false the animation does not advance and the update reports false.
        return animated ? super.update(timeElapsed) : false;
    }


    public void setScale(float scale)
    {
        this.scale = scale;
    }

    @Override
    public float getHeight(int timeElapsed)
    {
        return super.getHeight(timeElapsed) * scale;
    }

    @Override
    public float getWidth(int timeElapsed)
    {
        return super.getWidth(timeElapsed) * scale;
    }

    @Override
    public void drawContent(Graphics g, float x, float y, int timeElapsed)
    {
        // The graphics scale is saved here and restored after drawing, so the extra sprite scale
        // never reaches later draws.
        float savedScale = g.getScaleX();
        g.setScale(g.getScaleX() * scale);
        if(skin != null)
            getAnimSet().shader = skin;
        int color = g.getPaintARGB();
        g.setPaintARGB(ColorUtil.multiply(color, colorIndex));
        float offsetX = 0.0F;
        float offsetY = 0.0F;
        if(centered && getBoxFrame() != null)
        {
            offsetX -= getBoxFrame().left;
            offsetY -= getBoxFrame().top;
        }
        // Positions are divided by scale because the graphics scale was just multiplied by it.
        // With scale 2, x = 100 becomes 50 and still lands at 100 on screen.
        super.drawContent(g, x / scale + offsetX, y / scale + offsetY, timeElapsed);
        g.setScale(savedScale);
        g.setPaintARGB(color);
    }

    public ScaledSprite(Animation animation, int animIndex)
    {
        super(animation, animIndex);
    }
}
