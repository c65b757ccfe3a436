package app.scene.actor;

import app.gfx.geom.Rect;

// Middle layer of the widget hierarchy, holding the fields shared by
// LabelWidget, ImageWidget and the panel widgets.
public abstract class AbstractWidget extends PooledWidget
{
	public Rect layoutHandle = null;

	public boolean visibleFlag;

	public int frameIndex;

	public int rowCount;

	public int selectedIndex;

	public boolean dirtyFlag;

	public int anchorIndex;

	public float scaleFactor;

	public int offsetX;

	public int offsetY;

	// Resets the fields to their defaults for reuse.
	public void reset()
	{
		super.reset();
		visibleFlag = false;
		frameIndex = 0;
		rowCount = 0;
		selectedIndex = 0;
		dirtyFlag = false;
		stateCode = 2;
		anchorIndex = -1;
		scaleFactor = 1.0f;
		offsetX = 0;
		offsetY = 0;
	}

	// Frees every child reference and clears it.
	public void releaseChildren()
	{
		if(layoutHandle != null)
		{
			layoutHandle.release();
			layoutHandle = null;
		}
		super.releaseChildren();
	}
}
