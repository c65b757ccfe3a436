/*
 * Pooled menu entry that decides whether it can act from an enabled flag, optional left and right
 * holders each gated by a focus flag, and its registration with a scene layer. setListener moves
 * that registration between layers, onListenerRemoved marks the item removed when its own layer
 * drops it, and isReady combines all of these conditions. Instances come from one class-wide
 * ObjectPool; reset obtains a tween rectangle, clear undoes the view and layer links, and release
 * also frees the tween.
 */
package app.game;

import app.ui.LayerListener;
import app.ui.PooledHolder;
import app.ui.SceneLayer;
import app.gfx.geom.Rect;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.system.Poolable;

public class MenuItem
  implements LayerListener, Poolable
{
  private static ObjectPool pool;
  public boolean enabled;
  public PooledObject view = null;
  public boolean leftFocus;
  public PooledHolder leftTarget = null;
  public boolean rightFocus;
  public PooledHolder rightTarget = null;
  public boolean removed;
  /**
   * Change this only through setListener so the layer's listener list and this field stay in step.
   */
  public SceneLayer listener = null;
  public boolean locked;
  /**
   * Obtained in reset and released in release; clear only empties its contents.
   */
  public Rect tween = null;
  private static Class classRef;
  private static String lookupKey;
  
  /**
   * Neutral state without freeing the tween: the view is recycled, the item unregisters before
   * forgetting its layer, and the enabled and focus flags keep their values.
   */
  public void clear()
  {
    if (this.view != null)
    {
      this.view.recycle();
      this.view = null;
    }
    this.leftTarget = null;
    this.rightTarget = null;
    if (this.listener != null)
    {
      this.listener.removeListener(this);
      this.listener = null;
    }
    this.removed = false;
    this.locked = false;
    this.tween.clear();
  }
  
  /**
   * Unregisters from the old layer before registering with the new one, so the item is never on
   * two layers; null just detaches.
   */
  public void setListener(SceneLayer listener)
  {
    if (this.listener != null) {
      this.listener.removeListener(this);
    }
    this.listener = listener;
    if (this.listener != null) {
      this.listener.addListener(this);
    }
  }
  
  /**
   * A side is checked only when both its target is non-null and its focus flag is set. Example:
   * leftFocus true and leftTarget not ready gives false, but leftFocus false ignores the left
   * target.
   */
  public boolean isReady()
  {
    if (!this.enabled) {
      return false;
    }
    if ((this.leftTarget != null) && (this.leftFocus) && (!this.leftTarget.ready)) {
      return false;
    }
    if ((this.rightTarget != null) && (this.rightFocus) && (!this.rightTarget.ready)) {
      return false;
    }
    return !this.removed;
  }
  
  /**
   * Ignores any other layer; for its own, it drops the reference without calling removeListener
   * again and becomes not ready.
   */
  public void onListenerRemoved(SceneLayer pLayer)
  {
    if (this.listener == pLayer)
    {
      this.listener = null;
      this.removed = true;
    }
  }
  
  public static MenuItem obtain()
  {
    return (MenuItem)pool.obtain();
  }
  
  public void recycle()
  {
    pool.recycle(this);
  }
  
  public void reset()
  {
    this.enabled = true;
    this.leftFocus = false;
    this.rightFocus = false;
    this.removed = false;
    this.locked = false;
    this.tween = Rect.obtain();
  }
  
  /**
   * clear must run first because it calls tween.clear() before the tween is released.
   */
  public void release()
  {
    clear();
    
    this.tween.release();
    this.tween = null;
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
        key = 29;
        break;
      case 1: 
        key = 69;
        break;
      case 2: 
        key = 110;
        break;
      case 3: 
        key = 54;
        break;
      default: 
        key = 72;
      }
      chars[index] = ((char)(chars[index] ^ key));
    }
    lookupKey = new String(chars).intern();
    pool = new ObjectPool(MenuItem.class);
  }
}
