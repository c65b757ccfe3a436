package app.scene.actor;

import app.draw.shadow.BoundsLayer;
import neat.graphics.pool.PooledNode;
import neat.system.ObjectPool;
import neat.core.pool.PooledObject;
import app.game.NavigationController;
import app.game.NavigationViewBase;
import app.game.Effect;

// Pooled panel widget whose renderer is an Effect.
public class SliderWidget extends AbstractPanelWidget
{
	public BoundsLayer ribbonChild = null;

	public boolean pressed;

	public PooledNode knobChild = null;

	public PooledNode trackA = null;

	public PooledNode trackB = null;

	public PooledNode tickStyle = null;

	public PooledNode labelA = null;

	public PooledNode labelB = null;

	public float progressValue;

	public int stepCount;

	public PooledNode tipChild = null;

	public BoundsLayer focusChild = null;

	public PooledNode auxChild = null;

	public PooledNode dragB = null;

	// Creates the renderer for this widget.
	public NavigationViewBase createRenderer(NavigationController nc)	{ return Effect.obtain(nc); }

	// Returns this instance to the owning pool.
	public void recycle()	{ pool7.free(this); }

	// Takes an instance from this class's pool.
	public static PooledObject newShadow()	{ return (PooledObject)pool7.obtain(); }

	// Takes an instance from this class's pool.
	public static app.scene.actor.SliderWidget obtainSlider()
	{
		return (app.scene.actor.SliderWidget)app.scene.actor.SliderWidget.pool7.obtain();
	}

	// Resets the fields to their defaults for reuse.
	public void reset()
	{
		super.reset();
		pressed = false;
	}

	// Frees every child reference and clears it.
	public void releaseChildren()
	{
		if(ribbonChild != null)
		{
			ribbonChild.free();
			ribbonChild = null;
		}
		if(knobChild != null)
		{
			knobChild.free();
			knobChild = null;
		}
		if(trackA != null)
		{
			trackA.free();
			trackA = null;
		}
		if(trackB != null)
		{
			trackB.free();
			trackB = null;
		}
		if(tickStyle != null)
		{
			tickStyle.free();
			tickStyle = null;
		}
		if(labelA != null)
		{
			labelA.free();
			labelA = null;
		}
		if(labelB != null)
		{
			labelB.free();
			labelB = null;
		}
		if(tipChild != null)
		{
			tipChild.free();
			tipChild = null;
		}
		if(focusChild != null)
		{
			focusChild.free();
			focusChild = null;
		}
		if(auxChild != null)
		{
			auxChild.free();
			auxChild = null;
		}
		if(dragB != null)
		{
			dragB.free();
			dragB = null;
		}
		super.releaseChildren();
	}

	// Resolves a class by name, rethrowing a missing class as NoClassDefFoundError.
	static Class resolveClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// The widget object pool.
	private static ObjectPool pool7;

	// Class of the pooled instances, resolved once.
	private static Class poolClass7;

	// Decoded name of the pooled class.
	private static String poolClassName;

	static	// Runs exactly once, the first time this class is touched.
	{
		// XOR obfuscated string table. The actual values are hidden at rest
		// and only materialise in memory when the class is first touched.
		char[] chars = "".toCharArray();
		int length = chars.length;
		int index = 0;
		if(length>0) do // XOR decoding loop.
		{
			chars[index] = (char)(chars[index] ^ "+`AB\027".charAt(index % 5));
			index++;
		} while(length > index);
		String s = new String(chars).intern();
		poolClassName = s;
		pool7 = new ObjectPool(SliderWidget.class);
	}
}
