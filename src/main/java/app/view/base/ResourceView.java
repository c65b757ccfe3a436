package app.view.base;

import app.view.Attachable;

import neat.util.PooledText;
import neat.core.view.ViewBase;

/**
 * An abstract view that optionally holds a {@link PooledText} resource,
 * which is released when the view stops.
 */
public abstract class ResourceView extends ViewBase {

	/**
	 * An optional resource that gets released when this view stops
	 */
	public PooledText resource = null;

	public static boolean enabled;

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		if (resource != null) {
			resource.release();
			resource = null;
		}

		super.onStop();
	}

	public abstract Attachable createDrawable();
}
