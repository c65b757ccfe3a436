package app.scene.actor;

import neat.graphics.pool.PooledNode;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import app.game.NavigationController;
import app.game.NavigationViewBase;
import app.game.Notice;

// Pooled widget whose renderer is a LabelRenderer.
public class LabelWidget extends AbstractWidget
{
	public PooledNode captionChild = null;

	public PooledNode valueChild = null;

	// Creates the renderer for this widget.
	public NavigationViewBase createRenderer(NavigationController nc)	{ return Notice.obtain(nc); }

	// Returns this instance to the owning pool.
	public void recycle()	{ pool3.free(this); }

	// Takes an instance from this class's pool.
	public static PooledObject newShadow()	{ return (PooledObject)pool3.obtain(); }

	// The widget object pool.
	private static ObjectPool pool3;

	// Class of the pooled instances, resolved once.
	private static Class poolClass3;

	// Takes an instance from this class's pool.
	public static app.scene.actor.LabelWidget obtainLabel()
	{
		return (app.scene.actor.LabelWidget)app.scene.actor.LabelWidget.pool3.obtain();
	}

	// Resets the fields to their defaults for reuse.
	public void reset()	{ super.reset(); }

	// Frees every child reference and clears it.
	public void releaseChildren()
	{
		if(captionChild != null)
		{
			captionChild.free();
			captionChild = null;
		}
		if(valueChild != null)
		{
			valueChild.free();
			valueChild = null;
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
			chars[index] = (char)(chars[index] ^ "Y\0262G0".charAt(index % 5));
			index++;
		} while(length > index);
		String s = new String(chars).intern();
		poolClassName = s;
		pool3 = new ObjectPool(LabelWidget.class);
	}
}
