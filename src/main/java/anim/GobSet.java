/*
 * Owns an image and an array of Gobs decoded from a binary resource by load, plus extra gobs made
 * through createGob such as nine-patch cells. load reads a version byte, a size, two char words of
 * flags telling which of ten per-gob fields are present and whether each is a byte or a short,
 * then a data block from which each gob's fields are decoded and passed to Gob.readFields. The
 * image is set separately, by setImage or by GobAtlasPacker, and offsetGobs shifts every clip when
 * the image moves into an atlas.
 */
package anim;

import app.asset.AssetLoader;
import app.render.TextureImage;
import com.badlogic.gdx.utils.Disposable;
import game.scene.SceneManager;

import java.io.DataInputStream;
import java.util.ArrayList;

/**
 * A GobSet describes gob collection and how they relate to some image atlas.
 */
public class GobSet
implements Disposable  
{
  /**
   * Static decode buffers reused by every load call and allocated on first use.
   */
  private static boolean flagBits[];
  private static byte typeBits[];
  private static short valueShorts[];
  public TextureImage image;
  Gob gobs[];
  Animation animSet;
  public int index;
  String resourceId = "";
  String imageId = "";
  String animId = "";
  private float stretchX = 1;
  private float stretchY = 1;
  /**
   * Gobs made by createGob; offsetGobs moves them along with the loaded ones.
   */
  private ArrayList<Gob> gobList = new ArrayList<Gob>(16);
  public boolean fontFlag = false;
  
  public void setImage(TextureImage image)
  {
    this.image = image;
  }

  @Override
  public void dispose()
  {
    if (image != null) image.dispose();
  }
  
  public void offsetGobs(float x, float y)
  {
    for (Gob gob : gobList)
    {
      gob.clipX += x;
      gob.clipY += y;
    }
    for (short i = 0; i < gobs.length; i++)
    {
      gobs[i].clipX += x;
      gobs[i].clipY += y;
    }
  }

  public Gob createGob()
  {
    Gob gob = new Gob(this);
    gobList.add(gob);
    return gob;
  }

  /**
   * Get the animation id.
   */
  public String getAnimId()
  {
    return animId;
  }
  
  /**
   * Get the animation set for this GobSet, if any.
   */
  public Animation getAnimSet()
  {
    return animSet;
  }

  public Animation getAnimations()
  {
    return animSet;
  }

  public NinePatchSprite getAnim(int animNumber)
  {
    return getAnimSet().getFrameAt(animNumber);
  }

  public NinePatchSprite getPatch(int animNumber)
  {
    return getAnim(animNumber);
  }

  public NinePatchSprite getSpriteDef(int animNumber)
  {
    return getAnim(animNumber);
  }

  public NinePatchSprite getEntry(int animNumber)
  {
    return getAnim(animNumber);
  }

  public NinePatchSprite getSlice(int animNumber)
  {
    return getAnim(animNumber);
  }

  /**
   * A player of the animation set, started at the given animation.
   */
  public AnimPlayer getAnimPlayer(int animNumber)
  {
    return new AnimPlayer(this, animNumber);
  }

  public Gob getGob(int gobNumber)
  {
    return gobs[gobNumber];
  }

  public Gob getFrame(int gobNumber)
  {
    return gobs[gobNumber];
  }

  public Gob getIcon(int gobNumber)
  {
    return gobs[gobNumber];
  }

  public Gob getSprite(int gobNumber)
  {
    return gobs[gobNumber];
  }

  public Gob getImage(int gobNumber)
  {
    return gobs[gobNumber];
  }

  public Gob image(int gobNumber)
  {
    return gobs[gobNumber];
  }

  public Gob gob(int gobNumber)
  {
    return gobs[gobNumber];
  }

  public Gob get(int gobNumber)
  {
    return gobs[gobNumber];
  }

  public Gob getColor(int gobNumber)
  {
    return gobs[gobNumber];
  }

  public Gob getTouchedPixelColor(int gobNumber)
  {
    return gobs[gobNumber];
  }

  public Gob[] getGobs()
  {
    return gobs;
  }

  public Gob[] getSprites()
  {
    return gobs;
  }

  public Gob[] getFrames()
  {
    return gobs;
  }

  public TextureImage getImageOf()
  {
    return image;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("GobSet:$");
    builder.append(Integer.toHexString(System.identityHashCode(this)));
    if (resourceId != "") builder.append(", resourceId:").append(resourceId);
    if (imageId != "")    builder.append(", imageId:"   ).append(imageId);
    if (animId != "")     builder.append(", animId:"    ).append(animId);
    if (stretchX != 1)    builder.append(", stretchX:"  ).append(stretchX);
    if (stretchY != 1)    builder.append(", stretchY:"  ).append(stretchY);
    if (gobs != null)
    {
      builder.append(", gobs.size:").append(gobs.length);
      if (gobs.length > 0) builder.append(", image:").append(image);
    }
    if (animSet != null)  builder.append(", animSet:"   ).append(animSet);
    return builder.toString();
  }


  public String getResourceId()
  {
    return resourceId + "";
  }

  /**
   * Load gob definitions from the given resource.
   */
  public void load(String file)
  {
    try
    {
      DataInputStream dataInputStream = AssetLoader.openDataInput(file);
      resourceId = file;
      imageId = AssetLoader.getImagePath(file);
      animId = AssetLoader.getAnimationPath(file);
      if (file.contains("font")) fontFlag = true;
      byte version = dataInputStream.readByte();
      // Only debug mode rejects a version other than 7; otherwise decoding goes on regardless.
      if ((SceneManager.debugMode) && (version != 7))
      {
        throw new RuntimeException("Attempted to load incompatible gob (resourceId=" + file + ")" +
                                   " Gob version is " + version + " instead of 7", null);
      }
      short totalFieldsDataSize = dataInputStream.readShort();
      // The size counts the two flag chars read next, four bytes, so the data block holds size
      // minus 4.
      byte animFieldsData[] = new byte[totalFieldsDataSize - 4];
      char fieldTypesCPU = dataInputStream.readChar();
      char fieldTypesGPU = dataInputStream.readChar();
      // The low 12 bits of the second word give the gob count, and its top four bits become flags
      // 16 to 19.
      int bit = 0x8000, gobCount = fieldTypesGPU & 0xFFF;
      dataInputStream.readFully(animFieldsData);
      if (flagBits == null)
      {
        flagBits = new boolean[20];
        typeBits = new byte[10];
        valueShorts = new short[10];
      }
      for (int i = 0; i < 4; i++)
      {
        flagBits[i + 16] = (fieldTypesGPU & bit) != 0;
        bit >>= 1;
      }
      // the low 16 flags are set where the corresponding bit is clear
      for (int i = 0; i < 16; i++)
      {
        flagBits[i] = (fieldTypesCPU >> i & 1) == 0;
      }
      // each of the 10 fields gets a size: 0 absent, 1 byte, 2 short
      for (int typeIndex = 0, flagIndex = 5, field = 0; field < 3; field++)
      {
        for (int maxIndex = (field == 0) ? 2 : 4, index = 0; index < maxIndex; index++)
        {
          final boolean groupPresent = flagBits[field];
          typeBits[typeIndex++] = (byte)(groupPresent ? (flagBits[flagIndex++] ? 2 : 1) : 0);
        }
      }
      gobs = new Gob[gobCount];
      // create gob array first, though without data
      for (int i = 0; i < gobCount; i++)
      {
        gobs[i] = new Gob(this);
      }
      // Data is stored field by field, each field holding one value per gob, so gob i reads at i
      // times the entry size and then skips the rest of the column. Example: 3 byte fields, gob 1
      // reads offsets 1 and 4.
      for (int i = 0; i < gobCount; i++)
      {
        int j = 0, dataIndex = 0;
        for (; j < valueShorts.length; j++)
        {
          int shift = typeBits[j] - 1;
          int value = (shift >= 0) ? (dataIndex += (i << shift)) :
                      0;
          if (shift == 0)
          {
            byte field = animFieldsData[dataIndex];
            // Entries 0, 1, 6 and 7, the offsets and collision position, are sign-extended; other
            // bytes are read unsigned.
            value = ((j > 1) && (j != 6) && (j != 7)) ? field & 255 : field;
            dataIndex += ((gobCount - i) << shift);
          }
          else if (shift > 0)
          {
            // Shorts are read big-endian.
            value = ((animFieldsData[dataIndex] & 255) << 8) | (animFieldsData[dataIndex + 1] & 255);
            dataIndex += ((gobCount - i) << shift);
          }          
          valueShorts[j] = (short)value;
        }
        gobs[i].readFields(valueShorts);
      }
    }
    catch(Exception ioe)
    {
      // I/O errors and readFields check failures alike are rethrown as an unchecked exception.
      throw new RuntimeException(ioe);
    }
  }

  public TextureImage createImage()
  {
    // Builds a new texture from the path found by load, without storing it in image.
    return new TextureImage(imageId);
  }


  public void setAnimId(String animId)
  {
    this.animId = animId;
  }
  
  public void setAnimSet(Animation animSet)
  {
    // Also copies the set's name into animId; null leaves the old id.
    this.animSet = animSet;
    if (animSet != null) setAnimId(animSet.getName());
  }
  
  public void setGobs(Gob gobs[])
  {
    this.gobs = gobs;
  }

}
