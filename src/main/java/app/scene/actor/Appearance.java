/*
 * Pooled set of display settings: an alpha for each of idle, focus, hover and pressed, frame, loop
 * and sheet indices, timing and looping values, a click sound text and a smoothing flag. reset
 * restores defaults after the base reset, and release recycles the click sound before the base
 * release.
 */
package app.scene.actor;

import neat.util.PooledText;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

public class Appearance
  extends PooledObject
{
  private static ObjectPool pool;
  public float idleAlpha;
  public float focusAlpha;
  public float hoverAlpha;
  public float pressedAlpha;
  public int frameIndex;
  public int loopIndex;
  public int sheetIndex;
  public boolean timed;
  public int timeout;
  public boolean cyclic;
  public float loopFrom;
  public float loopTo;
  public int loopLength;
  public PooledText clickSound = null;
  public boolean smooth;
  private static Class classRef;
  private static String lookupKey;
  
  public void recycle()
  {
    pool.recycle(this);
  }
  
  public static PooledObject newShadow()
  {
    return (PooledObject)pool.obtain();
  }
  
  public static Appearance obtain()
  {
    return (Appearance)pool.obtain();
  }
  
  /**
   * Defaults: every alpha 1, every index -1, timed and smooth true, cyclic false, loop range 1 to
   * 1 with zero length and timeout 0.
   */
  public void reset()
  {
    super.reset();
    this.idleAlpha = 1.0F;
    this.focusAlpha = 1.0F;
    this.hoverAlpha = 1.0F;
    this.pressedAlpha = 1.0F;
    // -1 is the value an index holds after reset.
    this.frameIndex = -1;
    this.loopIndex = -1;
    this.sheetIndex = -1;
    this.timed = true;
    this.timeout = 0;
    this.cyclic = false;
    this.loopFrom = 1.0F;
    this.loopTo = 1.0F;
    this.loopLength = 0;
    this.smooth = true;
  }
  
  /**
   * clickSound is left alone by reset and is handed back only here, then nulled so a repeat call
   * skips it.
   */
  public void release()
  {
    if (this.clickSound != null)
    {
      this.clickSound.recycle();
      this.clickSound = null;
    }
    super.release();
  }
  
  static Class loadClass(String pInputClassName)
  {
    try
    {
      return Class.forName(pInputClassName);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  static
  {
    // Decodes the lookup key and creates the pool.
    char[] chars = "".toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 44;
        break;
      case 1: 
        key = 101;
        break;
      case 2: 
        key = 41;
        break;
      case 3: 
        key = 9;
        break;
      default: 
        key = 48;
      }
      chars[index] = ((char)(chars[index] ^ key));
    }
    lookupKey = new String(chars).intern();
    pool = new ObjectPool(Appearance.class);
  }
}
