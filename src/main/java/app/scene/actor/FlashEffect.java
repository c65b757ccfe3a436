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
  public PooledText startColor = null;
  public PooledText endColor = null;
  public PooledText flashColor = null;
  public PooledText fadeColor = null;
  private static Class classRef;
  private static String lookupKey;
  
  public Widget createAction(WidgetHost info)
  {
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
  
  public void reset()
  {
    super.reset();
  }
  
  public void release()
  {
    if (this.flashSprite != null)
    {
      this.flashSprite.recycle();
      this.flashSprite = null;
    }
    if (this.startColor != null)
    {
      this.startColor.recycle();
      this.startColor = null;
    }
    if (this.endColor != null)
    {
      this.endColor.recycle();
      this.endColor = null;
    }
    if (this.flashColor != null)
    {
      this.flashColor.recycle();
      this.flashColor = null;
    }
    if (this.fadeColor != null)
    {
      this.fadeColor.recycle();
      this.fadeColor = null;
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
