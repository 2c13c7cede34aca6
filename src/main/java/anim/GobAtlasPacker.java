/*
 * Merges the images of several GobSets into one texture: sets are collected with add or addSource,
 * then pack places each image with a PixmapPacker, shifts that set's gob clips by the placement,
 * and points every set at the single generated texture. After a pack has run, adding throws and
 * further pack calls do nothing.
 */
package anim;

import app.render.AppInstance;
import app.render.TextureImage;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.math.Rectangle;
import game.scene.SceneManager;

import java.util.ArrayList;

public class GobAtlasPacker
{
  private boolean packed;
  private ArrayList<GobSet> sets = new ArrayList<GobSet>();

  private void checkNotPacked()
  {
    if (packed) throw new RuntimeException();
  }

  public static boolean canPack()
  {
    // Packing is skipped when the smaller screen side divided by the platform factor is 360 or
    // less, e.g. 720 with factor 2.
    float scale = Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
    scale /= AppInstance.getInstance().getPlatform().getPhysicalToLogicalScaleFactor();
    return !(scale <= 360);
  }

  public void add(GobSet gobSet)
  {
    checkNotPacked();
    sets.add(gobSet);
  }
  
  public void addSource(MarkupFont font)
  {
    checkNotPacked();
    sets.add(font.getFontData());
  }
  
  public void pack(int width, int height)
  {
    // When canPack is false, packed stays unset, so sets can still be added and a later call may
    // pack.
    if (!canPack()) return;
    if (!packed)
    {
      packed = true;
      Texture.TextureFilter filter = Texture.TextureFilter.Nearest;
      PixmapPacker packer = new PixmapPacker(
                            width,
                            height, 
                            Pixmap.Format.RGBA8888, 
                            0,
                            false
                            );
      for (GobSet set : sets)
      {
        String name = set.getResourceId();
        TextureImage image = set.getImageOf();
        System.out.println("Merge: #" + sets.indexOf(set) + ": " + image);
        Rectangle bounds = packer.pack(name, image.getPixmap());
        // Clips move by where the image landed, so each gob keeps covering the same pixels.
        set.offsetGobs(bounds.getX(), bounds.getY());
      }
      packer.generateTextureAtlas(filter, filter, false);
       // More than one page throws, so width and height must hold all images together.
       if (packer.getPages().size > 1) throw new UnsupportedOperationException();
       Texture texture = packer.getPages().get(0).getTexture();
      TextureImage image = new TextureImage(texture);
      for (GobSet set : sets)
      {
        set.setImage(image);
      }
      packer.dispose();
    }
  }
}
