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

    public boolean enabled4 = true;

    public ScaledSprite()
    {
    }

    @Override
    public boolean update(int timeElapsed) {
        // While enabled4 is false the animation does not advance and the update reports false.
        return enabled4 ? super.update(timeElapsed) : false;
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
    public void drawContent(Graphics g, float x2, float y2, int timeElapsed)
    {
        // The graphics scale is saved here and restored after drawing, so the extra sprite scale
        // never reaches later draws.
        float scale2 = g.getScaleX();
        g.setScale(g.getScaleX() * scale);
        if(skin != null)
            getAnimSet().shader = skin;
        int color = g.getPaintARGB();
        g.setPaintARGB(ColorUtil.multiply(color, colorIndex));
        float x3 = 0.0F;
        float y3 = 0.0F;
        if(centered && getBoxFrame() != null)
        {
            x3 -= getBoxFrame().left;
            y3 -= getBoxFrame().top;
        }
        // Positions are divided by scale because the graphics scale was just multiplied by it.
        // With scale 2, x2 = 100 becomes 50 and still lands at 100 on screen.
        super.drawContent(g, x2 / scale + x3, y2 / scale + y3, timeElapsed);
        g.setScale(scale2);
        g.setPaintARGB(color);
    }

    public ScaledSprite(Animation animation, int animIndex)
    {
        super(animation, animIndex);
    }
}
