/*
 * Pooled PageConfig carrying fifty-one optional PoolRef slots, three layout integers and a pending
 * key text. createDrawable returns whatever NavigationController.getInstance() gives rather than
 * building from this node's fields. reset zeroes the three integers after the base reset; release
 * recycles each non-null slot and then the key, nulls each field, and finally calls
 * PageConfig.release.
 */
package app.scene.actor;

import app.game.NavigationController;
import app.cache.data.PageConfig;
import app.view.Attachable;
import neat.util.PooledText;
import neat.core.pool.PooledObject;
import neat.core.pool.PoolRef;
import neat.system.ObjectPool;

public class SpriteNode
  extends PageConfig
{
  private static ObjectPool pool;
  /**
   * Every slot is owned by this node: release recycles it and clears the field, so storing a
   * PoolRef here hands over responsibility for returning it.
   */
  public PoolRef slot01 = null;
  public PoolRef slot02 = null;
  public PoolRef slot03 = null;
  public PoolRef slot04 = null;
  public PoolRef slot05 = null;
  public PoolRef slot06 = null;
  public PoolRef slot07 = null;
  public PoolRef slot08 = null;
  public PoolRef slot09 = null;
  public PoolRef slot10 = null;
  public PoolRef slot11 = null;
  public PoolRef slot12 = null;
  public PoolRef slot13 = null;
  public PoolRef slot14 = null;
  public PoolRef slot15 = null;
  public PoolRef slot16 = null;
  public PoolRef slot17 = null;
  public PoolRef slot18 = null;
  public PoolRef slot19 = null;
  public PoolRef slot20 = null;
  public PoolRef slot21 = null;
  public PoolRef slot22 = null;
  public PoolRef slot23 = null;
  public PoolRef slot24 = null;
  public PoolRef slot25 = null;
  public PoolRef slot26 = null;
  public PoolRef slot27 = null;
  public PoolRef slot28 = null;
  public PoolRef slot29 = null;
  public PoolRef slot30 = null;
  public PoolRef slot31 = null;
  public PoolRef slot32 = null;
  public PoolRef slot33 = null;
  public PoolRef slot34 = null;
  public PoolRef slot35 = null;
  public PoolRef slot36 = null;
  public PoolRef slot37 = null;
  public PoolRef slot38 = null;
  public PoolRef slot39 = null;
  public PoolRef slot40 = null;
  public PoolRef slot41 = null;
  public PoolRef slot42 = null;
  public PoolRef slot43 = null;
  public PoolRef slot44 = null;
  public PoolRef slot45 = null;
  public PoolRef slot46 = null;
  public PoolRef slot47 = null;
  public PoolRef slot48 = null;
  public PoolRef slot49 = null;
  public PoolRef slot50 = null;
  public PoolRef slot51 = null;
  /**
   * These three are set to 0 by reset; the slots and pendingKey are left alone there and cleared
   * only in release.
   */
  public int stackSize;
  public int viewWidth;
  public int pageSpacing;
  /**
   * Released with the slots, after all fifty-one of them.
   */
  public PooledText pendingKey = null;
  private static Class classRef;
  private static String lookupKey;
  
  /**
   * No field of this node is read; the result depends only on NavigationController.
   */
  public Attachable createDrawable()
  {
    return NavigationController.getInstance();
  }
  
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
  
  public static SpriteNode obtain()
  {
    return (SpriteNode)pool.obtain();
  }
  
  public void reset()
  {
    // Base reset runs first so the zeroes below are not overwritten.
    super.reset();
    this.stackSize = 0;
    this.viewWidth = 0;
    this.pageSpacing = 0;
  }
  
  /**
   * Null checks let release run on a node with only some slots filled, and nulling each field
   * makes a repeat call do nothing.
   */
  public void release()
  {
    if (this.slot01 != null)
    {
      // The field is cleared only after recycle, since clearing first would lose the only handle
      // to return it.
      this.slot01.recycle();
      this.slot01 = null;
    }
    if (this.slot02 != null)
    {
      this.slot02.recycle();
      this.slot02 = null;
    }
    if (this.slot03 != null)
    {
      this.slot03.recycle();
      this.slot03 = null;
    }
    if (this.slot04 != null)
    {
      this.slot04.recycle();
      this.slot04 = null;
    }
    if (this.slot05 != null)
    {
      this.slot05.recycle();
      this.slot05 = null;
    }
    if (this.slot06 != null)
    {
      this.slot06.recycle();
      this.slot06 = null;
    }
    if (this.slot07 != null)
    {
      this.slot07.recycle();
      this.slot07 = null;
    }
    if (this.slot08 != null)
    {
      this.slot08.recycle();
      this.slot08 = null;
    }
    if (this.slot09 != null)
    {
      this.slot09.recycle();
      this.slot09 = null;
    }
    if (this.slot10 != null)
    {
      this.slot10.recycle();
      this.slot10 = null;
    }
    if (this.slot11 != null)
    {
      this.slot11.recycle();
      this.slot11 = null;
    }
    if (this.slot12 != null)
    {
      this.slot12.recycle();
      this.slot12 = null;
    }
    if (this.slot13 != null)
    {
      this.slot13.recycle();
      this.slot13 = null;
    }
    if (this.slot14 != null)
    {
      this.slot14.recycle();
      this.slot14 = null;
    }
    if (this.slot15 != null)
    {
      this.slot15.recycle();
      this.slot15 = null;
    }
    if (this.slot16 != null)
    {
      this.slot16.recycle();
      this.slot16 = null;
    }
    if (this.slot17 != null)
    {
      this.slot17.recycle();
      this.slot17 = null;
    }
    if (this.slot18 != null)
    {
      this.slot18.recycle();
      this.slot18 = null;
    }
    if (this.slot19 != null)
    {
      this.slot19.recycle();
      this.slot19 = null;
    }
    if (this.slot20 != null)
    {
      this.slot20.recycle();
      this.slot20 = null;
    }
    if (this.slot21 != null)
    {
      this.slot21.recycle();
      this.slot21 = null;
    }
    if (this.slot22 != null)
    {
      this.slot22.recycle();
      this.slot22 = null;
    }
    if (this.slot23 != null)
    {
      this.slot23.recycle();
      this.slot23 = null;
    }
    if (this.slot24 != null)
    {
      this.slot24.recycle();
      this.slot24 = null;
    }
    if (this.slot25 != null)
    {
      this.slot25.recycle();
      this.slot25 = null;
    }
    if (this.slot26 != null)
    {
      this.slot26.recycle();
      this.slot26 = null;
    }
    if (this.slot27 != null)
    {
      this.slot27.recycle();
      this.slot27 = null;
    }
    if (this.slot28 != null)
    {
      this.slot28.recycle();
      this.slot28 = null;
    }
    if (this.slot29 != null)
    {
      this.slot29.recycle();
      this.slot29 = null;
    }
    if (this.slot30 != null)
    {
      this.slot30.recycle();
      this.slot30 = null;
    }
    if (this.slot31 != null)
    {
      this.slot31.recycle();
      this.slot31 = null;
    }
    if (this.slot32 != null)
    {
      this.slot32.recycle();
      this.slot32 = null;
    }
    if (this.slot33 != null)
    {
      this.slot33.recycle();
      this.slot33 = null;
    }
    if (this.slot34 != null)
    {
      this.slot34.recycle();
      this.slot34 = null;
    }
    if (this.slot35 != null)
    {
      this.slot35.recycle();
      this.slot35 = null;
    }
    if (this.slot36 != null)
    {
      this.slot36.recycle();
      this.slot36 = null;
    }
    if (this.slot37 != null)
    {
      this.slot37.recycle();
      this.slot37 = null;
    }
    if (this.slot38 != null)
    {
      this.slot38.recycle();
      this.slot38 = null;
    }
    if (this.slot39 != null)
    {
      this.slot39.recycle();
      this.slot39 = null;
    }
    if (this.slot40 != null)
    {
      this.slot40.recycle();
      this.slot40 = null;
    }
    if (this.slot41 != null)
    {
      this.slot41.recycle();
      this.slot41 = null;
    }
    if (this.slot42 != null)
    {
      this.slot42.recycle();
      this.slot42 = null;
    }
    if (this.slot43 != null)
    {
      this.slot43.recycle();
      this.slot43 = null;
    }
    if (this.slot44 != null)
    {
      this.slot44.recycle();
      this.slot44 = null;
    }
    if (this.slot45 != null)
    {
      this.slot45.recycle();
      this.slot45 = null;
    }
    if (this.slot46 != null)
    {
      this.slot46.recycle();
      this.slot46 = null;
    }
    if (this.slot47 != null)
    {
      this.slot47.recycle();
      this.slot47 = null;
    }
    if (this.slot48 != null)
    {
      this.slot48.recycle();
      this.slot48 = null;
    }
    if (this.slot49 != null)
    {
      this.slot49.recycle();
      this.slot49 = null;
    }
    if (this.slot50 != null)
    {
      this.slot50.recycle();
      this.slot50 = null;
    }
    if (this.slot51 != null)
    {
      this.slot51.recycle();
      this.slot51 = null;
    }
    // The key follows the slots so every reference of this class is returned before the base class
    // releases its own.
    if (this.pendingKey != null)
    {
      this.pendingKey.recycle();
      this.pendingKey = null;
    }
    // Base release runs last, once this class holds no references.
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
        key = 56;
        break;
      case 1: 
        key = 108;
        break;
      case 2: 
        key = 83;
        break;
      case 3: 
        key = 91;
        break;
      default: 
        key = 93;
      }
      chars[index] = ((char)(chars[index] ^ key));
    }
    lookupKey = new String(chars).intern();
    // The pool is built for SpriteNode, which makes the casts in obtain and newShadow sound.
    pool = new ObjectPool(SpriteNode.class);
  }
}
