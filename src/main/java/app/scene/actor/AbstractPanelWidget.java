/*
 * Holds the state shared by panel widgets: seven pooled child nodes plus row and column offsets.
 * reset() applies the superclass defaults before zeroing the offsets. releaseChildren() frees each
 * child that is set, clears its slot, then passes on to the superclass so that the inherited
 * children are released as well.
 */
package app.scene.actor;

import neat.graphics.pool.PooledNode;

// Superclass of the panel widgets ComboWidget, ListWidget and SliderWidget.
public abstract class AbstractPanelWidget extends AbstractWidget
{
	public PooledNode titleChild = null;

	public PooledNode subtitleChild = null;

	public PooledNode actionChild = null;

	public PooledNode itemSource = null;

	public PooledNode footerSource = null;

	public PooledNode dataSource = null;

	public PooledNode selectionChild = null;

	public int rowOffset;

	public int columnOffset;

	// Resets the fields to their defaults for reuse.
	public void reset()
	{
		super.reset();
		rowOffset = 0;
		columnOffset = 0;
	}

	// Frees every child reference and clears it.
	public void releaseChildren()
	{
		// Clearing each slot after free() means a second call skips that slot and does not free
		// the node twice.
		if(titleChild != null)
		{
			titleChild.free();
			titleChild = null;
		}
		if(subtitleChild != null)
		{
			subtitleChild.free();
			subtitleChild = null;
		}
		if(actionChild != null)
		{
			actionChild.free();
			actionChild = null;
		}
		if(itemSource != null)
		{
			itemSource.free();
			itemSource = null;
		}
		if(footerSource != null)
		{
			footerSource.free();
			footerSource = null;
		}
		if(dataSource != null)
		{
			dataSource.free();
			dataSource = null;
		}
		if(selectionChild != null)
		{
			selectionChild.free();
			selectionChild = null;
		}
		// Runs last, so this class's children are freed before the layout handle and the base
		// nodes.
		super.releaseChildren();
	}
}
