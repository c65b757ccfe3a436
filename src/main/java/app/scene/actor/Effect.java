/*
 * Abstract pooled base for effects, holding a target, animator, hit area, hotkey text and child
 * reference plus loop state. Subclasses build the Widget in createAction; reset zeroes the loop
 * state and release recycles each held object before the base release.
 */
package app.scene.actor;

import app.game.Widget;
import app.game.WidgetHost;
import app.draw.shadow.BoundsLayer;
import neat.util.PooledText;
import neat.core.pool.PooledObject;
import neat.core.pool.PoolRef;
import neat.media.fixed.handle.FixedHandle;

public abstract class Effect
  extends PooledObject
{
  public PoolRef target = null;
  public FixedHandle animator = null;
  public BoundsLayer hitArea = null;
  public boolean cyclic;
  public int loopLength;
  public int loopPosition;
  public PooledText hotkeys = null;
  public PoolRef child = null;
  
  /**
   * FlashEffect answers with a new pooled widget for the host.
   */
  public abstract Widget createAction(WidgetHost info);
  
  public void reset()
  {
    super.reset();
    this.cyclic = false;
    this.loopLength = 0;
    this.loopPosition = 0;
  }
  
  public void release()
  {
    if (this.target != null)
    {
      this.target.recycle();
      this.target = null;
    }
    if (this.animator != null)
    {
      this.animator.recycle();
      this.animator = null;
    }
    if (this.hitArea != null)
    {
      this.hitArea.recycle();
      this.hitArea = null;
    }
    if (this.hotkeys != null)
    {
      this.hotkeys.recycle();
      this.hotkeys = null;
    }
    if (this.child != null)
    {
      this.child.recycle();
      this.child = null;
    }
    super.release();
  }
}
