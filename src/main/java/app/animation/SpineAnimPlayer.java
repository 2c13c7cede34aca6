/*
 * Plays and draws a Spine skeleton animation behind the ScaledSprite interface. A start method
 * builds the skeleton and the state on track 0, update advances and applies that state, and drawAt
 * renders the pose. Drawing depends on the shared static savedMatrix. applyWorldMatrixScaled saves
 * the batch transform and installs a world matrix, drawSpine places and draws the skeleton, and
 * restoreWorldMatrix must run afterwards to put the saved matrix back and clear it.
 */
package app.animation;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonRenderer;

import anim.ColorUtil;
import app.battle.UnitRace;
import app.maps.ColorScheme;
import app.render.GameApplication;
import app.render.Graphics;
import app.ui3.UiFactory;
import game.scene.SceneManager;

public class SpineAnimPlayer extends ScaledSprite
{

    private static SkeletonRenderer renderer;

    private static float spacingX = 80F;

    private static float spacingY = 144F;

    /**
     * Batch transform saved by applyWorldMatrixScaled; a non-null value means a world matrix is
     * installed and not yet restored, and another apply call throws.
     */
    private static Matrix4 savedMatrix;

    private AnimationState animState;

    private Skeleton skeleton;

    public int startedAnimIndex;

    private float height = 0.0F;

    private float width = 0.0F;

    public static Color colorOf(int color)
    {
        // The value -1 gives a fully transparent colour. Any other value indexes
        // ColorScheme.values() and passes its primary hue, saturation and brightness as the first
        // three Color channels, with alpha 1.
        if(color == -1)
            return new Color(0);
        int hsv = ColorScheme.values()[color].getHsvPrimary();
        return new Color(ColorScheme.hueOf(hsv), ColorScheme.saturationOf(hsv), ColorScheme.brightnessOf(hsv), 1.0F);
    }

    public static void applyWorldMatrix(Graphics g, float x, float y, float scale)
        throws Exception
    {
        applyWorldMatrixScaled(g, x, y, scale, OverlayCache.SPRITE_SIZE, false);
    }

    public static void applyWorldMatrixScaled(Graphics g, float x, float y, float scale, float sizeFactor, boolean flipX)
        throws Exception
    {
        g.beginTextures();
        GameApplication app = UiFactory.getInstance2().canvas;
        Matrix4 glMatrix = g.textures.getTransformMatrix();
        // Returns without saving anything when the batch has no transform matrix, so the paired
        // restore then does nothing.
        if(glMatrix == null)
            return;
        if(savedMatrix != null)
            throw new Exception("World matrix for spine has already been initialized!");
        savedMatrix = new Matrix4(glMatrix);
        // Converts to physical pixels. With graphics scale 1, scale 1 and a factor of 2, scale
        // becomes 0.5 times 160 over sizeFactor, and x = 100 with translateX = 20 becomes 50 + 10
        // = 60.
        scale = g.getScaleX() * scale / app.getPhysicalToLogicalScaleFactor() * 160F / sizeFactor;
        x = g.getScaleX() * x / app.getPhysicalToLogicalScaleFactor() + g.translateX / app.getPhysicalToLogicalScaleFactor();
        y = g.getScaleX() * y / app.getPhysicalToLogicalScaleFactor() + g.translateY / app.getPhysicalToLogicalScaleFactor();
        // The matrix gets the physical screen height minus y for its vertical position, and flipX
        // negates only the x scale.
        glMatrix.setToTranslationAndScaling(x, app.getPhysicalScreenSize().height - y, 0.0F, flipX ? -scale : scale, scale, scale);
        g.textures.setTransformMatrix(glMatrix);
    }

    public static void drawSpineAt(Graphics g, int paintColor, Skeleton skeleton, float x, float y, int frameWidth)
    {
        drawSpine(UnitLayerRenderer.batch, g, paintColor, skeleton, x, y, frameWidth);
    }

    public static void drawSpine(SkeletonRenderer skeletonRenderer, Graphics g, int paintColor, Skeleton skeleton, float x, float y, int frameWidth)
    {
        g.beginTextures();
        // Adds the spacing constants and divides by frameWidth. From drawAt with scale 1 and a
        // skeleton scale of 1, x goes from 0 to 80 and is placed at 80/160 = 0.5 sprite sizes, and
        // y becomes (-0 - 144)/160 = -0.9 sprite sizes.
        x += Math.abs(skeleton.getScaleX()) * spacingX;
        y = (-y - skeleton.getScaleY() * spacingY) / (float)frameWidth;
        skeleton.setX((x / (float)frameWidth) * OverlayCache.SPRITE_SIZE);
        skeleton.setY(y * OverlayCache.SPRITE_SIZE);
        skeleton.updateWorldTransform();
        try
        {
            int color = ColorUtil.rotateArgb(paintColor);
            skeleton.setColor(new Color(color));
            skeletonRenderer.draw((PolygonSpriteBatch) g.textures, skeleton);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            // An ArrayIndexOutOfBoundsException from colouring or rendering is printed and
            // swallowed, so the caller's drawing continues.
            e.printStackTrace();
        }
    }

    public static void restoreWorldMatrix(Graphics g)
    {
        if(savedMatrix != null)
        {
            g.textures.setTransformMatrix(savedMatrix);
            savedMatrix = null;
        }
    }

    @Override
    public boolean isFinished()
    {
        return animState.getCurrent(0).isComplete();
    }

    @Override
    public boolean isLooping()
    {
        // Looping is reported as the inverse of completion of the track 0 entry, not from the loop
        // flag passed to startAnimation.
        return !isFinished();
    }

    @Override
    public void render(Graphics graphics)
    {
        super.render(graphics);
    }

    /**
     * Does nothing; animations here are chosen through the start methods, not by an index.
     */
    @Override
    public void setAnimIndex2(int index)
    {
    }

    @Override
    public boolean update(int timeElapsed)
    {
        // Advances the base player first, then steps the Spine state by the elapsed milliseconds
        // converted to seconds (16 ms becomes 0.016). It then marks the screen modified and
        // applies the state to the skeleton. The result is true in every case.
        super.update(timeElapsed);
        if(animState != null)
        {
            animState.update((float)timeElapsed * 0.001F);
            GameApplication.setScreenModified(true);
            animState.apply(skeleton);
            skeleton.updateWorldTransform();
        }
        return true;
    }

    public Skeleton getSkeleton()
    {
        return skeleton;
    }

    public float getDuration()
    {
        return animState.getCurrent(0).getAnimation().getDuration();
    }

    public int getDurationMs()
    {
        return (int)(getDuration() * 1000F);
    }

    public SpineAnimPlayer()
    {
    }

    public SpineAnimPlayer(float scale)
    {
        this.scale = scale;
    }

    public void playAnimForEntity(int entityId, UnitRace which, int animId)
    {
        // Resolves a sheet type for the race and uses it for both the skeleton data and the
        // animation-state data, then starts the idle animation looping.
        OverlayCache.SheetType sheet = OverlayCache.baseForTerrain(2, which);
        SkeletonData sheetObj = OverlayCache.loadSheetWithIndex(sheet, animId);
        AnimationStateData sheetSetAnimation = OverlayCache.getCacheForType(sheet);
        setAnimation(sheetObj, sheetSetAnimation, sheet.index);
    }

    public void playAnimIndex(int spriteIndex, int animId)
    {
        SkeletonData sheetObj = OverlayCache.loadSheetByIndex(spriteIndex, animId);
        AnimationStateData sheetSetAnimation = OverlayCache.getCacheForIndex(spriteIndex);
        setAnimation(sheetObj, sheetSetAnimation, spriteIndex);
    }

    public void setAnimation(SkeletonData sheetObj, AnimationStateData sheetSetAnimation, int index)
    {
        startAnimation(sheetObj, sheetSetAnimation, index, OverlayCache.AnimationState.IDLE.name, true);
    }

    public void startAnimation(SkeletonData sheetObj, AnimationStateData sheetSetAnimation, int index, String animationName, boolean loop)
    {
        // The state is set on track 0 and applied, and the world transform computed, before
        // initialized is set, so the first drawAt sees a posed skeleton.
        skeleton = new Skeleton(sheetObj);
        animState = new AnimationState(sheetSetAnimation);
        animState.setAnimation(0, animationName, loop);
        animState.apply(skeleton);
        skeleton.updateWorldTransform();
        startedAnimIndex = index;
        initialized = true;
    }

    public void startAnimationLooped(SkeletonData sheetObj, AnimationStateData sheetSetAnimation, int index, boolean loop)
    {
        startAnimation(sheetObj, sheetSetAnimation, index, OverlayCache.AnimationState.IDLE.name, loop);
    }

    @Override
    public float getHeight()
    {
        return height;
    }

    public float getHeightAt(int timeElapsed)
    {
        return height;
    }

    @Override
    public float getWidth()
    {
        return width;
    }

    public float getWidthAt(int timeElapsed)
    {
        return width;
    }

    @Override
    public float getHeight(int timeElapsed)
    {
        // Without a skeleton the size is a fixed 160; otherwise it is 160 times the skeleton's
        // scale, so a scale of 0.5 gives 80.
        if(skeleton == null)
            return 160F;
        else
            return skeleton.getScaleY() * 160F;
    }

    @Override
    public float getWidth(int timeElapsed)
    {
        if(skeleton == null)
            return 160F;
        else
            return skeleton.getScaleX() * 160F;
    }

    @Override
    public void drawAt(Graphics g, float x, float y, int timeElapsed)
    {
        // Skips drawing until a start method has set initialized and both skeleton and state
        // exist. In debug mode checkState first prints a stack trace if either is missing.
        if(!initialized)
            return;
        if(SceneManager.debugMode)
            checkState();
        if(skeleton == null || animState == null)
            return;
        int paintColor = g.getPaintARGB();
        try
        {
            applyWorldMatrix(g, x, y, scale);
            // Offsets are the spacing constants times (1 - scale), so scale 1 adds none and scale
            // 0.5 passes 40 and 72.
            drawSpine(renderer, g, paintColor, skeleton, spacingX * (1.0F - scale), spacingY * (1.0F - scale), 160);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs even when applyWorldMatrix throws, so the saved matrix is put back and the next
            // apply call is not rejected.
            restoreWorldMatrix(g);
        }
    }

    @Override
    protected void checkState()
    {
        if(skeleton == null || animState == null)
            (new Exception("Animation index set is not set. You can set it by calling setAnimIndex(int) method.")).printStackTrace();
    }

    @Override
    public int getAnimIndex()
    {
        return skeleton != null && animState != null ? 0 : -1;
    }

    @Override
    public String toString()
    {
        return "UnitSpineAnimPlayer: " + skeleton;
    }

    static
    {
        renderer = new SkeletonRenderer();
    }
}
