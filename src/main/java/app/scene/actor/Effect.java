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
  public BoundsLayer timeline = null;
  public boolean finished;
  public int elapsed;
  public int frame;
  public PooledText callback = null;
  public PoolRef child = null;
  
  public abstract Widget createAction(WidgetHost info);
  
  public void reset()
  {
    super.reset();
    this.finished = false;
    this.elapsed = 0;
    this.frame = 0;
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
    if (this.timeline != null)
    {
      this.timeline.recycle();
      this.timeline = null;
    }
    if (this.callback != null)
    {
      this.callback.recycle();
      this.callback = null;
    }
    if (this.child != null)
    {
      this.child.recycle();
      this.child = null;
    }
    super.release();
  }
}
