package app.scene.actor;

import neat.util.PooledText;
import neat.graphics.pool.PooledNode;
import neat.system.ObjectPool;
import neat.core.pool.PooledObject;
import app.game.NavigationController;
import app.game.NavigationViewBase;
import app.game.Menu;

// Pooled panel widget whose renderer is a ListRenderer.
public class ListWidget extends AbstractPanelWidget
{
	public int selectedRow;

	public PooledText titleBar = null;

	public PooledText listHeader = null;

	public PooledText rowHeader = null;

	public PooledText rowFooter = null;

	public PooledText scrollBar = null;

	public PooledNode filterChild = null;

	// Creates the renderer for this widget.
	public NavigationViewBase createRenderer(NavigationController nc)	{ return Menu.obtain(nc); }

	// Returns this instance to the owning pool.
	public void recycle()	{ pool6.free(this); }

	// Takes an instance from this class's pool.
	public static PooledObject newShadow()	{ return (PooledObject)pool6.obtain(); }

	// The widget object pool.
	private static ObjectPool pool6;

	// Class of the pooled instances, resolved once.
	private static Class poolClass6;

	// Takes an instance from this class's pool.
	public static app.scene.actor.ListWidget obtainList()
	{
		return (app.scene.actor.ListWidget)app.scene.actor.ListWidget.pool6.obtain();
	}

	// Resets the fields to their defaults for reuse.
	public void reset()
	{
		super.reset();
		selectedRow = -1;
	}

	// Frees every child reference and clears it.
	public void releaseChildren()
	{
		if(titleBar != null)
		{
			titleBar.release();
			titleBar = null;
		}
		if(listHeader != null)
		{
			listHeader.release();
			listHeader = null;
		}
		if(rowHeader != null)
		{
			rowHeader.release();
			rowHeader = null;
		}
		if(rowFooter != null)
		{
			rowFooter.release();
			rowFooter = null;
		}
		if(scrollBar != null)
		{
			scrollBar.release();
			scrollBar = null;
		}
		if(filterChild != null)
		{
			filterChild.free();
			filterChild = null;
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
			chars[index] = (char)(chars[index] ^ "cvk_L".charAt(index % 5));
			index++;
		} while(length > index);
		String s = new String(chars).intern();
		poolClassName = s;
		pool6 = new ObjectPool(ListWidget.class);
	}
}
