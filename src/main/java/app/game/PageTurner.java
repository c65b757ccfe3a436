/*
 * Pooled, ticked animation that reveals a view over a time span. advance adds each tick's time to
 * elapsed while state is 1 and, unless skipAnim is set, to scrolled through scrollBy, which turns
 * scrolled into two ratios, fraction and shift, clamped to 0..1. applyProgress combines them with
 * progress to set the view's clip, blend and visibility. When elapsed reaches span, state becomes
 * 2 and both ratios are forced to 1; obtain binds a NavigationController and release frees the
 * view and both rectangles.
 */
package app.game;

import app.timing.Ticker;
import app.gfx.BlendedDrawable;
import app.gfx.PooledBlendedDrawable;
import app.gfx.ViewComponent;
import app.gfx.geom.Rect;
import neat.util.PooledText;
import neat.system.ObjectPool;
import neat.system.Poolable;

public class PageTurner
  implements Poolable, Ticker
{
  private static ObjectPool pool;
  private NavigationController page = null;
  private ViewComponent view = null;
  private boolean animating;
  private float progress;
  private Rect tweenStart = null;
  private Rect tweenEnd = null;
  /**
   * 0 makes advance a no-op, 1 is the only state that accumulates time, and 2 is set once elapsed
   * reaches span.
   */
  private int state;
  private int elapsed;
  private int scrolled;
  /**
   * Same units as advance's timing; scrollBy divides by span - 150, so span must exceed 150.
   */
  private int span;
  private float fraction;
  private float shift;
  private PooledText callback = null;
  private boolean skipAnim;
  private static Class classRef;
  private static String lookupKey;
  
  /**
   * Each field is nulled after release, so a second call does nothing.
   */
  private void releaseTweens()
  {
    if (this.view != null)
    {
      this.view.recycle();
      this.view = null;
    }
    if (this.tweenStart != null)
    {
      this.tweenStart.release();
      this.tweenStart = null;
    }
    if (this.tweenEnd != null)
    {
      this.tweenEnd.release();
      this.tweenEnd = null;
    }
  }
  
  /**
   * The view shows only when state is not 0, animating is set, progress is positive and at least
   * one ratio is above zero; otherwise it is disabled.
   */
  private void applyProgress()
  {
    if (this.view == null) {
      return;
    }
    boolean visible = (this.state != 0) && (this.animating) && (this.progress > 0.0F) && ((this.fraction > 0.0F) || (this.shift > 0.0F));
    if (visible)
    {
      float effect = this.progress;
      // This kind of view is revealed by clipping and keeps the full progress as its effect; other
      // views scale effect by fraction instead.
      if ((this.view instanceof PooledBlendedDrawable))
      {
        Rect clip = this.tweenStart.copy();
        // The clip keeps tweenStart's top and grows its bottom with fraction. Example: top 0,
        // bottom 101, fraction 0.5 gives bottom 0 + 1 + (int)(0.5 * 100) = 51.
        clip.bottom = (this.tweenStart.top + (1 + (int)(this.fraction * (this.tweenStart.bottom - this.tweenStart.top - 1))));
        
        clip.intersect(this.tweenEnd);
        // An empty intersection with tweenEnd hides the view; the copied rectangle is released on
        // both paths.
        if (!clip.isValid())
        {
          clip.release();
          visible = false;
          this.view.setEnabled(visible);
          return;
        }
        ((PooledBlendedDrawable)this.view).setClipRect(clip);
        clip.release();
      }
      else
      {
        effect *= this.fraction;
      }
      if ((this.view instanceof BlendedDrawable))
      {
        // An effect of exactly 1 switches to the primary state instead of a full blend.
        if (effect == 1.0F) {
          ((BlendedDrawable)this.view).setPrimary();
        } else {
          ((BlendedDrawable)this.view).setBlend(effect);
        }
      }
    }
    this.view.setEnabled(visible);
  }
  
  public void advance(int timing)
  {
    if (this.view == null) {
      return;
    }
    if (this.state == 0) {
      return;
    }
    if (this.state == 1)
    {
      // Elapsed decides completion while scrolled drives the visuals; with skipAnim set, the
      // ratios stay put until completion forces them to 1.
      this.elapsed += timing;
      if (this.elapsed >= this.span)
      {
        this.state = 2;
        
        this.fraction = 1.0F;
        this.shift = 1.0F;
        
        applyProgress();
      }
      if (!this.skipAnim) {
        // After completion state is 2, so this call returns at once.
        scrollBy(timing);
      }
    }
  }
  
  private void scrollBy(int timing)
  {
    if (this.state != 1) {
      return;
    }
    this.scrolled += timing;
    if (this.scrolled >= this.span) {
      this.scrolled = this.span;
    }
    // fraction rises only after the first 150 units. Example: span 450, scrolled 300 gives (300 -
    // 150) / 300 = 0.5, while shift is 300 / 300 = 1.
    this.fraction = ((float)(this.scrolled - 150) / (this.span - 150));
    if (this.fraction >= 1.0F) {
      this.fraction = 1.0F;
    } else if (this.fraction < 0.0F) {
      this.fraction = 0.0F;
    }
    this.shift = ((float)this.scrolled / (this.span - 150));
    if (this.shift >= 1.0F) {
      this.shift = 1.0F;
    } else if (this.shift < 0.0F) {
      this.shift = 0.0F;
    }
    applyProgress();
  }
  
  public static PageTurner obtain(NavigationController page)
  {
    PageTurner turner = (PageTurner)pool.obtain();
    turner.page = page;
    return turner;
  }
  
  public void recycle()
  {
    pool.recycle(this);
  }
  
  /**
   * Only animating and progress are reset; timing fields keep their previous values.
   */
  public void reset()
  {
    this.animating = false;
    this.progress = 0.0F;
  }
  
  public void release()
  {
    releaseTweens();
    this.page = null;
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
        key = 58;
        break;
      case 1: 
        key = 6;
        break;
      case 2: 
        key = 113;
        break;
      case 3: 
        key = 108;
        break;
      default: 
        key = 66;
      }
      chars[index] = ((char)(chars[index] ^ key));
    }
    lookupKey = new String(chars).intern();
    pool = new ObjectPool(PageTurner.class);
  }
}
