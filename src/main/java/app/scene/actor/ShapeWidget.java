package app.scene.actor;

import neat.util.PooledText;
import neat.graphics.pool.PooledNode;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import app.game.NavigationController;
import app.game.NavigationViewBase;
import app.game.StateTransition;

// Pooled widget whose renderer is a StateTransition.
public class ShapeWidget extends PooledWidget
{
	public PooledText headerChild = null;

	public PooledText footerChild = null;

	public PooledText leftChild = null;

	public PooledText rightChild = null;

	public PooledText topChild = null;

	public PooledText bottomChild = null;

	public PooledNode centerChild = null;

	public PooledNode cornerA = null;

	public PooledNode cornerB = null;

	public PooledNode cornerC = null;

	public PooledText cornerD = null;

	public PooledText labelChild = null;

	public PooledNode iconChild = null;

	public PooledNode badgeChild = null;

	public PooledNode tooltipChild = null;

	public PooledNode hintChild = null;

	public PooledNode overlayChild = null;

	public PooledNode shadowChild = null;

	// Creates the renderer for this widget.
	public NavigationViewBase createRenderer(NavigationController nc)	{ return StateTransition.obtain(nc); }

	// Returns this instance to the owning pool.
	public void recycle()	{ pool2.free(this); }

	// Takes an instance from this class's pool.
	public static PooledObject newShadow()	{ return (PooledObject)pool2.obtain(); }

	// The widget object pool.
	private static ObjectPool pool2;

	// Class of the pooled instances, resolved once.
	private static Class poolClass2;

	// Takes an instance from this class's pool.
	public static app.scene.actor.ShapeWidget obtainShape()
	{
		return (app.scene.actor.ShapeWidget)app.scene.actor.ShapeWidget.pool2.obtain();
	}

	// Resets the fields to their defaults for reuse.
	public void reset()	{ super.reset(); }

	// Frees every child reference and clears it.
	public void releaseChildren()
	{
		if(headerChild != null)
		{
			headerChild.release();
			headerChild = null;
		}
		if(footerChild != null)
		{
			footerChild.release();
			footerChild = null;
		}
		if(leftChild != null)
		{
			leftChild.release();
			leftChild = null;
		}
		if(rightChild != null)
		{
			rightChild.release();
			rightChild = null;
		}
		if(topChild != null)
		{
			topChild.release();
			topChild = null;
		}
		if(bottomChild != null)
		{
			bottomChild.release();
			bottomChild = null;
		}
		if(centerChild != null)
		{
			centerChild.free();
			centerChild = null;
		}
		if(cornerA != null)
		{
			cornerA.free();
			cornerA = null;
		}
		if(cornerB != null)
		{
			cornerB.free();
			cornerB = null;
		}
		if(cornerC != null)
		{
			cornerC.free();
			cornerC = null;
		}
		if(cornerD != null)
		{
			cornerD.release();
			cornerD = null;
		}
		if(labelChild != null)
		{
			labelChild.release();
			labelChild = null;
		}
		if(iconChild != null)
		{
			iconChild.free();
			iconChild = null;
		}
		if(badgeChild != null)
		{
			badgeChild.free();
			badgeChild = null;
		}
		if(tooltipChild != null)
		{
			tooltipChild.free();
			tooltipChild = null;
		}
		if(hintChild != null)
		{
			hintChild.free();
			hintChild = null;
		}
		if(overlayChild != null)
		{
			overlayChild.free();
			overlayChild = null;
		}
		if(shadowChild != null)
		{
			shadowChild.free();
			shadowChild = null;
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
			chars[index] = (char)(chars[index] ^ "\0169\001x\016".charAt(index % 5));
			index++;
		} while(length > index);
		String s = new String(chars).intern();
		poolClassName = s;
		pool2 = new ObjectPool(ShapeWidget.class);
	}
}
