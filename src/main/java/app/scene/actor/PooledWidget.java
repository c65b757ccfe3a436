package app.scene.actor;

import neat.util.PooledText;
import neat.graphics.pool.PooledNode;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import app.game.NavigationController;
import app.game.NavigationViewBase;

// Root of the pooled widget hierarchy. Each concrete subclass keeps its own
// object pool and supplies its renderer through createRenderer().
public class PooledWidget extends PooledObject
{
	public PooledText key = null;

	public PooledNode primaryNode = null;

	public PooledNode secondaryNode = null;

	// Per-instance state register, reset to 0 on reuse.
	public int stateCode;

	public PooledText limbB = null;

	// The base widget has no renderer of its own.
	public NavigationViewBase createRenderer(NavigationController nc)	{ throw new RuntimeException(lookupStrings[0]); }

	// Returns this instance to the owning pool.
	public void recycle()	{ pool.free(this); }

	// Takes an instance from this class's pool.
	public static PooledObject newShadow()	{ return (PooledObject)pool.obtain(); }

	// Takes an instance from this class's pool.
	public static app.scene.actor.PooledWidget obtain()
	{
		return (app.scene.actor.PooledWidget)app.scene.actor.PooledWidget.pool.obtain();
	}

	// The widget object pool.
	private static ObjectPool pool;

	// Resets the fields to their defaults for reuse.
	public void reset()	{ super.reset(); stateCode = 0; }

	// Frees every child reference and clears it.
	public void releaseChildren()
	{
		if(key != null)
		{
			key.release();
			key = null;
		}
		if(primaryNode != null)
		{
			primaryNode.free();
			primaryNode = null;
		}
		if(secondaryNode != null)
		{
			secondaryNode.free();
			secondaryNode = null;
		}
		if(limbB != null)
		{
			limbB.release();
			limbB = null;
		}
		super.clear();
	}

	// The pool's clean-up frees the children.
	public void clear()	{ releaseChildren(); }

	// Resolves a class by name, rethrowing a missing class as NoClassDefFoundError.
	static Class loadClass(String name)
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

	// Class of the pooled instances, resolved once.
	private static Class poolClass;

	public static boolean enabled;

	// The decoded string table.
	private static String[] lookupStrings;

	static	// Runs exactly once, the first time this class is touched.
	{
		String[] strArr = new String[2];
		// XOR obfuscated string table. The actual values are hidden at rest
		// and only materialise in memory when the class is first touched.
		char[] chars = "".toCharArray();
		int length = chars.length;
		int index = 0;
		if(length>0) do // XOR decoding loop.
		{
			chars[index] = (char)(chars[index] ^ "\024g=\006\022".charAt(index % 5));
			index++;
		} while(length > index);
		String s = new String(chars).intern();
		strArr[0] = s;
		// XOR obfuscated string table. The actual values are hidden at rest
		// and only materialise in memory when the class is first touched.
		char[] chars1 = "".toCharArray();
		length = chars1.length;
		index = 0;
		if(length>0) do // XOR decoding loop.
		{
			chars1[index] = (char)(chars1[index] ^ "\024g=\006\022".charAt(index % 5));
			index++;
		} while(length > index);
		String s1 = new String(chars1).intern();
		strArr[1] = s1;
		lookupStrings = strArr;
		pool = new ObjectPool(PooledWidget.class);
	}
}
