/*
 * Pooled Effect that adds a sprite reference and four image texts for idle, focus, hover and
 * pressed, and builds its action as a PooledWidget for the given host. Its release recycles these
 * five first and then calls Effect.release, so one call frees both the added and the inherited
 * references.
 */
package app.scene.actor;

import app.game.PooledWidget;
import app.game.Widget;
import app.game.WidgetHost;
import neat.util.PooledText;
import neat.core.pool.PooledObject;
import neat.core.pool.PoolRef;
import neat.system.ObjectPool;

public class FlashEffect
  extends Effect
{
  private static ObjectPool pool;
  public PoolRef flashSprite = null;
  public PooledText idleImage = null;
  public PooledText focusImage = null;
  public PooledText hoverImage = null;
  public PooledText pressedImage = null;
  private static Class classRef;
  private static String lookupKey;
  
  public Widget createAction(WidgetHost info)
  {
    // A fresh pooled widget on each call; the effect keeps no reference to it.
    return PooledWidget.obtain(info);
  }
  
  public void recycle()
  {
    pool.recycle(this);
  }
  
  public static PooledObject newShadow()
  {
    return (PooledObject)pool.obtain();
  }
  
  public static FlashEffect obtain()
  {
    return (FlashEffect)pool.obtain();
  }
  
  /**
   * Adds nothing to Effect.reset; the sprite and image fields keep their values until release
   * clears them.
   */
  public void reset()
  {
    super.reset();
  }
  
  /**
   * Null checks let release run on a partly filled effect, and nulling makes a repeat call skip
   * each field.
   */
  public void release()
  {
    if (this.flashSprite != null)
    {
      this.flashSprite.recycle();
      this.flashSprite = null;
    }
    if (this.idleImage != null)
    {
      this.idleImage.recycle();
      this.idleImage = null;
    }
    if (this.focusImage != null)
    {
      this.focusImage.recycle();
      this.focusImage = null;
    }
    if (this.hoverImage != null)
    {
      this.hoverImage.recycle();
      this.hoverImage = null;
    }
    if (this.pressedImage != null)
    {
      this.pressedImage.recycle();
      this.pressedImage = null;
    }
    super.release();
  }
  
  /**
   * Rethrows the checked ClassNotFoundException as an unchecked NoClassDefFoundError with the same
   * message.
   */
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
        key = 15;
        break;
      case 1: 
        key = 24;
        break;
      case 2: 
        key = 38;
        break;
      case 3: 
        key = 120;
        break;
      default: 
        key = 37;
      }
      chars[index] = ((char)(chars[index] ^ key));
    }
    lookupKey = new String(chars).intern();
    pool = new ObjectPool(FlashEffect.class);
  }
}
