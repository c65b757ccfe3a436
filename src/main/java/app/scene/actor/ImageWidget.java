package app.scene.actor;

import neat.util.PooledText;
import neat.graphics.pool.PooledNode;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import app.draw.shadow.BoundsLayer;
import app.game.NavigationController;
import app.game.NavigationViewBase;
import app.game.StateMachineView;

// Pooled widget with the most child slots; its renderer is a StateMachineView.
public class ImageWidget extends AbstractWidget
{
	public PooledText iconChild = null;

	public PooledText bannerChild = null;

	public BoundsLayer thumbA = null;

	public BoundsLayer thumbB = null;

	public PooledNode sliderChild = null;

	public BoundsLayer scrollChild = null;

	public PooledNode buttonA = null;

	public PooledNode buttonB = null;

	public PooledNode buttonC = null;

	public PooledNode buttonD = null;

	public PooledNode menuChild = null;

	public PooledNode menuTitleChild = null;

	public PooledNode menuItemChild = null;

	public PooledNode listChild = null;

	public PooledNode gridLayout = null;

	public float zoomLevel;

	public int maxCount;

	public PooledNode popupChild = null;

	public PooledNode tooltipChild = null;

	public int pageIndex;

	public BoundsLayer captionLabel = null;

	public int pendingCount;

	public int timeoutMs;

	public int retryCount;

	// Creates the renderer for this widget.
	public NavigationViewBase createRenderer(NavigationController nc)	{ return StateMachineView.obtain(nc); }

	// Returns this instance to the owning pool.
	public void recycle()	{ pool4.free(this); }

	// Takes an instance from this class's pool.
	public static PooledObject newShadow()	{ return (PooledObject)pool4.obtain(); }

	// The widget object pool.
	private static ObjectPool pool4;

	// Class of the pooled instances, resolved once.
	private static Class poolClass4;

	// Takes an instance from this class's pool.
	public static app.scene.actor.ImageWidget obtainImage()
	{
		return (app.scene.actor.ImageWidget)app.scene.actor.ImageWidget.pool4.obtain();
	}

	// Resets the fields to their defaults for reuse.
	public void reset()
	{
		super.reset();
		zoomLevel = 1.0f;
		maxCount = 0;
		pageIndex = 0;
		pendingCount = 0;
		timeoutMs = 1000;
		retryCount = 0;
	}

	// Frees every child reference and clears it.
	public void releaseChildren()
	{
		if(iconChild != null)
		{
			iconChild.release();
			iconChild = null;
		}
		if(bannerChild != null)
		{
			bannerChild.release();
			bannerChild = null;
		}
		if(thumbA != null)
		{
			thumbA.free();
			thumbA = null;
		}
		if(thumbB != null)
		{
			thumbB.free();
			thumbB = null;
		}
		if(sliderChild != null)
		{
			sliderChild.free();
			sliderChild = null;
		}
		if(scrollChild != null)
		{
			scrollChild.free();
			scrollChild = null;
		}
		if(buttonA != null)
		{
			buttonA.free();
			buttonA = null;
		}
		if(buttonB != null)
		{
			buttonB.free();
			buttonB = null;
		}
		if(buttonC != null)
		{
			buttonC.free();
			buttonC = null;
		}
		if(buttonD != null)
		{
			buttonD.free();
			buttonD = null;
		}
		if(menuChild != null)
		{
			menuChild.free();
			menuChild = null;
		}
		if(menuTitleChild != null)
		{
			menuTitleChild.free();
			menuTitleChild = null;
		}
		if(menuItemChild != null)
		{
			menuItemChild.free();
			menuItemChild = null;
		}
		if(listChild != null)
		{
			listChild.free();
			listChild = null;
		}
		if(gridLayout != null)
		{
			gridLayout.free();
			gridLayout = null;
		}
		if(popupChild != null)
		{
			popupChild.free();
			popupChild = null;
		}
		if(tooltipChild != null)
		{
			tooltipChild.free();
			tooltipChild = null;
		}
		if(captionLabel != null)
		{
			captionLabel.free();
			captionLabel = null;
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
			chars[index] = (char)(chars[index] ^ "b<LB\036".charAt(index % 5));
			index++;
		} while(length > index);
		String s = new String(chars).intern();
		poolClassName = s;
		pool4 = new ObjectPool(ImageWidget.class);
	}
}
