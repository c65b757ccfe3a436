/*
 * Pooled record of references for an actor: a parent link, a callback text, a target node, an
 * animator handle, an effect source and a phase number. Instances come from a class-wide
 * ObjectPool; reset sets phase to -1 after the base reset, and release returns each held object
 * before the base release.
 */
package app.scene.actor;

import neat.util.PooledText;
import neat.core.pool.PooledObject;
import neat.core.pool.PoolRef;
import neat.media.fixed.handle.FixedHandle;
import neat.fixed.source.FixedSource;
import neat.system.ObjectPool;

public class ActorState
  extends PooledObject
{
  private static ObjectPool pool;
  public PoolRef parentLink = null;
  public PooledText callback = null;
  public PoolRef targetNode = null;
  public int phase;
  public FixedHandle animator = null;
  public FixedSource effect = null;
  private static Class classRef;
  private static String lookupKey;
  
  public void recycle()
  {
    pool.recycle(this);
  }
  
  /**
   * Same pooled instance as obtain, typed as the base PooledObject.
   */
  public static PooledObject newShadow()
  {
    return (PooledObject)pool.obtain();
  }
  
  public static ActorState obtain()
  {
    return (ActorState)pool.obtain();
  }
  
  public void reset()
  {
    // Base reset runs first so the phase value set below is not overwritten.
    super.reset();
    this.phase = -1;
  }
  
  /**
   * Each reference is handed back at most once and nulled, so release can run again; the effect is
   * freed with free rather than recycled.
   */
  public void release()
  {
    if (this.parentLink != null)
    {
      this.parentLink.recycle();
      this.parentLink = null;
    }
    if (this.callback != null)
    {
      this.callback.recycle();
      this.callback = null;
    }
    if (this.targetNode != null)
    {
      this.targetNode.recycle();
      this.targetNode = null;
    }
    if (this.animator != null)
    {
      this.animator.recycle();
      this.animator = null;
    }
    if (this.effect != null)
    {
      this.effect.free();
      this.effect = null;
    }
    // Base release runs last, after this class's references are gone.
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
        key = 39;
        break;
      case 1: 
        key = 66;
        break;
      case 2: 
        key = 105;
        break;
      case 3: 
        key = 95;
        break;
      default: 
        key = 17;
      }
      chars[index] = ((char)(chars[index] ^ key));
    }
    lookupKey = new String(chars).intern();
    pool = new ObjectPool(ActorState.class);
  }
}
