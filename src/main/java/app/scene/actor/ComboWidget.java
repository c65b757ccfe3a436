package app.scene.actor;

import neat.graphics.pool.PooledNode;
import app.gfx.geom.Rect;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import app.game.NavigationController;
import app.game.NavigationViewBase;
import app.game.Panel;

// Pooled panel widget whose renderer is a ComboRenderer.
public class ComboWidget extends AbstractPanelWidget
{
	public int itemIndex;

	public PooledNode barChild = null;

	public PooledNode trackChild = null;

	public PooledNode thumbChild = null;

	public PooledNode leftArrow = null;

	public PooledNode rightArrow = null;

	public Rect transformState = null;

	// Creates the renderer for this widget.
	public NavigationViewBase createRenderer(NavigationController nc)	{ return Panel.obtain(nc); }

	// Returns this instance to the owning pool.
	public void recycle()	{ pool5.free(this); }

	// Takes an instance from this class's pool.
	public static PooledObject newShadow()	{ return (PooledObject)pool5.obtain(); }

	// The widget object pool.
	private static ObjectPool pool5;

	// Class of the pooled instances, resolved once.
	private static Class poolClass5;

	// Takes an instance from this class's pool.
	public static app.scene.actor.ComboWidget obtainCombo()
	{
		return (app.scene.actor.ComboWidget)app.scene.actor.ComboWidget.pool5.obtain();
	}

	// Resets the fields to their defaults for reuse.
	public void reset()
	{
		super.reset();
		itemIndex = -1;
	}

	// Frees every child reference and clears it.
	public void releaseChildren()
	{
		if(barChild != null)
		{
			barChild.clear();
			barChild.free();
			barChild = null;
		}
		if(trackChild != null)
		{
			trackChild.free();
			trackChild = null;
		}
		if(thumbChild != null)
		{
			thumbChild.free();
			thumbChild = null;
		}
		if(leftArrow != null)
		{
			leftArrow.free();
			leftArrow = null;
		}
		if(rightArrow != null)
		{
			rightArrow.free();
			rightArrow = null;
		}
		if(transformState != null)
		{
			transformState.release();
			transformState = null;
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
			chars[index] = (char)(chars[index] ^ "\031^\034?L".charAt(index % 5));
			index++;
		} while(length > index);
		String s = new String(chars).intern();
		poolClassName = s;
		pool5 = new ObjectPool(ComboWidget.class);
	}
}
