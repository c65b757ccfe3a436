/*
 * Drives a pooled overlay view through a small integer state machine and places its level image, a
 * side hint image and a tappable track area around an attached target item. Configuration arrives
 * through applyConfig(PooledWidget), which resets state, builds the main renderer, parses
 * candidate offsets, creates the track buttons and loads hint settings before entering state 1.
 * Each update tick advances the state timer and the hint's oscillation phase, while progress,
 * position and signal callbacks re-sync the renderer, track mask and hint. Pooled objects taken
 * here are released by matching release methods, and onRelease calls all of them.
 */
package app.game;

import app.scene.actor.ImageWidget;
import app.scene.actor.PooledWidget;
import app.scene.actor.ProxyBinding;
import app.scene.actor.ProxyRef;
import app.gfx.BlendedDrawable;
import app.gfx.PooledBlendedDrawable;
import app.gfx.ViewComponent;
import app.gfx.Engine;
import app.gfx.geom.Rect;
import app.ui.FocusTracker;
import app.ui.PooledHolder;
import app.ui.PooledItemView;
import neat.util.IntList;
import neat.util.PooledText;
import neat.util.TextUtil;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.fixed.FixedPoint;
import neat.fixed.geom.Transform;
import neat.fixed.space.Vec3;
import neat.fixed.plane.Vec2;
import neat.core.pool.PoolRef;
import neat.system.ObjectPool;

public class StateMachineView extends FadeTransition implements WidgetListener, PointerTarget {

	/**
	 * Shared pool that obtain() takes views from and dispose() returns them to; created in the
	 * static initializer.
	 */
	private static ObjectPool pool;

	/**
	 * Current state code; setState and advanceState give meaning to 0, 1, 3, 10 to 13, 20 and 21.
	 */
	private int viewState;

	/**
	 * Time accumulated in the current state, in the same units as update's dt; setState sets it
	 * back to zero on every transition.
	 */
	private int stateTime;

	private boolean paused;

	private int level;

	/**
	 * Set only by setHoldTime and cleared by resetFrom; decides whether state 10 goes through the
	 * hold states 20 and 21 or straight to 3.
	 */
	private boolean hasHoldTime;

	private int holdTime;

	private ViewComponent renderer = null;

	private Vec3 transform = null;

	private PoolRef levelOneImage = null;

	private PoolRef levelTwoImage = null;

	/**
	 * Level whose image the renderer currently shows, or 0 for none; refreshImage compares it with
	 * level so the source is swapped only when the level changes.
	 */
	private int shownLevel;

	/**
	 * Candidate horizontal offsets parsed from a comma-separated config string; layoutSteps
	 * combines them with rowSteps to try cell positions.
	 */
	private IntList columnSteps = null;

	private IntList rowSteps = null;

	private MenuItem target = null;

	/**
	 * Base rectangle offset to each candidate cell; altBounds is tried on the first layout pass
	 * and defaults to a copy of this.
	 */
	private Rect bounds = null;

	private Rect altBounds = null;

	private PoolRef leftImage = null;

	private PoolRef backImage = null;

	/**
	 * Gap added beyond the target's half width when the hint is placed to its left or right.
	 */
	private int swipeOffset;

	/**
	 * Probe rectangle used to test how much a hint on either side would overlap this view; null
	 * disables the probe and a plain centre test is used instead.
	 */
	private Rect swipeBounds = null;

	private ViewComponent hintRenderer = null;

	private int hintState;

	private Vec3 hintTransform = null;

	/**
	 * flashStep scales the hint's side-to-side oscillation, flashLength is one cycle in update
	 * time units, flashOffset is the hint's z offset and flashPhase is the position within the
	 * cycle.
	 */
	private int flashStep;

	private int flashLength;

	private int flashOffset;

	private int flashPhase;

	/**
	 * trackBounds keeps the unmoved track rectangle and trackMask is re-derived from it at the
	 * current screen position for hit tests.
	 */
	private Rect trackBounds = null;

	private Rect trackMask = null;

	private Widget upButton = null;

	private Widget downButton = null;

	private Widget clickButton = null;

	private void resetFrom(ImageWidget source) {
		resetState();
		viewState = 0;
		paused = false;
		level = 0;
		hasHoldTime = false;
	}

	private void resetState() {
		viewState = 0;
	}

	/**
	 * Some states act only as entry points and chain on at once: 10 goes to 20 when a hold time
	 * was set and to 3 otherwise, 11 and 12 go to 3, and 20 goes to 1 as soon as it is no longer
	 * locked. Because each nested call resets stateTime, the state left standing always starts
	 * with a fresh timer.
	 */
	private void setState(int next) {
		viewState = next;
		stateTime = 0;
		switch (viewState) {
			case 3: {
				startIdle();
				break;
			}
			case 10: {
				if (hasHoldTime) {
					setState(20);
				} else {
					setState(3);
				}
				break;
			}
			case 11:
			case 12: {
				setState(3);
				break;
			}
			case 20: {
				startHold();
				if (!isLocked()) {
					setState(1);
				}
				break;
			}
			case 21: {
				finishHold();
				break;
			}
			default: {
			}
		}
	}

	/**
	 * Enables the hold branch of state 10; a later configuration through resetFrom clears the flag
	 * again.
	 */
	public void setHoldTime(int value) {
		hasHoldTime = true;
		holdTime = value;
	}

	private void setPaused(boolean flag) {
		paused = flag;
	}

	/**
	 * Falls back to state 0 whenever the view is inactive. Otherwise it adds the elapsed time and
	 * checks exit conditions, so with holdTime 500 and dt 16 a locked state 20 reaches 21 on the
	 * 32nd tick, when stateTime is 512.
	 */
	private void advanceState(int amount) {
		if (!isActive()) {
			setState(0);
			return;
		}
		stateTime += amount;
		switch (viewState) {
			case 1: {
				if (canAdvance()) {
					setState(3);
				}
				break;
			}
			case 20: {
				// Leaving for state 1 resets stateTime to 0, so the hold check below then fires
				// only when holdTime is zero or less.
				if (!isLocked()) {
					setState(1);
				}
				if (stateTime >= holdTime) {
					setState(21);
				}
				break;
			}
			// State 13 is set when stepping up; it raises the level by one, which swaps the image
			// and track buttons, then returns to state 1 on the next tick.
			case 13: {
				setLevel(level + 1);
				setState(1);
				break;
			}
			default: {
			}
		}
	}

	/**
	 * Returns early for the current level so the image and track buttons are refreshed only on a
	 * real change.
	 */
	private void setLevel(int newLevel) {
		if (level == newLevel) {
			return;
		}
		level = newLevel;
		refreshImage();
		updateTrack();
	}

	/**
	 * Builds the main renderer from the config's child, throwing if the factory returns null, and
	 * records its layout position as the base offset. shownLevel is forced to 0 so refreshImage
	 * re-applies the source even if level is unchanged.
	 */
	private void applyConfig(ImageWidget config) {
		releaseRenderers();
		if (config.sliderChild != null) {
			renderer = getViewFactory().createDefaultComponent(config.sliderChild);
			if (renderer == null)
				throw new RuntimeException(messages[0] + config.sliderChild);
			// Starts disabled; refreshImage enables it only once an image for the current level
			// exists and the view is visible with non-zero alpha.
			renderer.setEnabled(false);
		}
		transform = Vec3.obtain();
		if (renderer != null) {
			Transform place = renderer.getLayoutSpec(); transform.x.set(place.x); transform.y.set(place.y); place.release();
		}
		shownLevel = 0;
		refreshImage();
	}

	private void releaseRenderers() {
		if (renderer != null) {
			renderer.dispose();
			renderer = null;
		}
		if (levelOneImage != null) {
			levelOneImage.release();
			levelOneImage = null;
		}
		if (levelTwoImage != null) {
			levelTwoImage.release();
			levelTwoImage = null;
		}
		if (transform != null) {
			transform.release();
			transform = null;
		}
	}

	/**
	 * Retains each bound image so it stays valid after the binding is released; releaseRenderers
	 * drops these references.
	 */
	private void applyImages(ProxyBinding binding) {
		if (binding.firstImage != null) {
			levelOneImage = binding.firstImage.retain();
		}
		if (binding.secondImage != null) {
			levelTwoImage = binding.secondImage.retain();
		}
		refreshImage();
	}

	/**
	 * Two levels exist only when a second image is bound; otherwise the top level is 1.
	 */
	private int maxLevel() {
		if (levelTwoImage == null) {
			return 1;
		} else {
			return 2;
		}
	}

	/**
	 * Level 1 maps to levelOneImage and level 2 to levelTwoImage. Any other level, or a missing
	 * image, disables the renderer and resets shownLevel to 0 so a later call retries, returning
	 * before the overlay is repositioned.
	 */
	private void refreshImage() {
		if (shownLevel != level) {
			shownLevel = level;
			PoolRef image = null;
			if (shownLevel == 1) {
				image = levelOneImage;
			} else if (shownLevel == 2) {
				image = levelTwoImage;
			}
			if (image == null) {
				if (renderer != null) {
					renderer.setEnabled(false);
				}
				shownLevel = 0;
				return;
			}
			if (renderer instanceof PooledBlendedDrawable) {
				((PooledBlendedDrawable) renderer).setSource(image.getValue().getName());
			}
		}
		// Zero alpha counts as hidden; full alpha uses setPrimary and partial alpha, for example
		// 0.4, is passed to setBlend.
		boolean enabled = isVisible();
		float weight = getAlpha();
		if (enabled) {
			if (weight == 0.0f) {
				enabled = false;
			}
		}
		if (!enabled) {
			if (renderer != null) {
				renderer.setEnabled(false);
			}
		} else if (renderer != null) {
			if (renderer instanceof BlendedDrawable) {
				if (weight == 1.0f) {
					((BlendedDrawable) renderer).setPrimary();
				} else {
					((BlendedDrawable) renderer).setBlend(weight);
				}
			}
			renderer.setEnabled(true);
		}
		updateOverlay();
	}

	/**
	 * Places the renderer at the layout offset plus this view's top-left corner, truncated to
	 * whole units; for offset (12, 8) and position (100, 50) the source becomes (112, 58).
	 */
	private final void updateOverlay() {
		if (renderer == null) {
			return;
		}
		Vec3 vector = Vec3.obtain();
		vector.x.set(transform.x); vector.y.set(transform.y); vector.z.set(transform.z);
		vector.x.addInt(getPosition().left); vector.y.addInt(getPosition().top);
		Transform place = Transform.obtain(); place.set((int) vector.x.toLong(), (int) vector.y.toLong(), 0); renderer.setSource(place); place.release();
		vector.release();
	}

	/**
	 * Entries that fail to parse get the -1000 default and are skipped, so "10,x,30" gives the
	 * list 10, 30, and a literal -1000 is dropped as well. Without a thumbA rectangle the base
	 * bounds default to (0, 0, 2, 2).
	 */
	private void setupBounds(ImageWidget config) {
		releaseBounds();
		if (config.iconChild != null) {
			columnSteps = IntList.obtain();
			PooledList splitter = TextUtil.split(config.iconChild, ',');
			PooledIterator cursor = splitter.iterator();
			for (; cursor.hasNext(); ) {
				int value = TextUtil.parseInt((PooledText)cursor.next(), -1000);
				if (value == -1000) continue;
				columnSteps.add(value);
			}
			cursor.release();
			splitter.clear();
			splitter.release();
			cursor = null;
			splitter = null;
		}
		if (config.bannerChild != null) {
			rowSteps = IntList.obtain();
			PooledList splitter = TextUtil.split(config.bannerChild, ',');
			PooledIterator cursor = splitter.iterator();
			for (; cursor.hasNext(); ) {
				int value = TextUtil.parseInt((PooledText)cursor.next(), -1000);
				if (value == -1000) continue;
				rowSteps.add(value);
			}
			cursor.release();
			splitter.clear();
			splitter.release();
			cursor = null;
			splitter = null;
		}
		if (config.thumbA != null) {
			bounds = config.thumbA.computeBounds();
		} else {
			bounds = Rect.obtain();
			bounds.set(0, 0, 2, 2);
		}
		if (config.thumbB != null) {
			altBounds = config.thumbB.computeBounds();
		} else {
			altBounds = Rect.obtain();
			altBounds.set(bounds);
		}
	}

	/**
	 * Detaching first releases any attached target, since the layout it was placed against is
	 * being discarded.
	 */
	public void releaseBounds() {
		detach();
		if (columnSteps != null) {
			columnSteps.release();
			columnSteps = null;
		}
		if (rowSteps != null) {
			rowSteps.release();
			rowSteps = null;
		}
		if (bounds != null) {
			bounds.release();
			bounds = null;
		}
		if (altBounds != null) {
			altBounds.release();
			altBounds = null;
		}
	}

	/**
	 * Takes ownership of the item, which detach later releases, then moves this view next to it
	 * and updates the hint.
	 */
	public void attach(MenuItem item) {
		detach();
		target = item;
		layoutSteps();
		refreshHint();
	}

	public void attachDefault() {
		attach(MenuItem.obtain());
	}

	public void detach() {
		if (target != null) {
			target.release();
			target = null;
		}
		refreshHint();
	}

	/**
	 * Searches candidate cells in growing rings: ring i tries column i against rows below i, then
	 * row i against columns up to i. The first pass uses altBounds and the second bounds, stopping
	 * as soon as a cell overlaps nothing. limit starts at a per-screen base and ends as the chosen
	 * offset; subtracting the base gives the shift, so on a large screen choosing (420, 280) moves
	 * the view by (20, -20), and an empty list leaves it in place.
	 */
	private void layoutSteps() {
		int columns = 0;
		if (columnSteps != null) {
			columns = columnSteps.size();
		}
		int rows = 0;
		if (rowSteps != null) {
			rows = rowSteps.size();
		}
		Vec2 limit = Vec2.obtain();
		if (Engine.getInstance().isLargeScreen()) {
			limit.set(400L, 300L);
		} else {
			limit.set(260L, 195L);
		}
		FixedPoint maxGap = FixedPoint.obtain();
		// Start value larger than any expected overlap, so the first cell tried is always
		// recorded.
		maxGap.setFromLong(1000000L);
		boolean found = false;
		for (int pass = 0; pass < 2 && !found; ++pass) {
			boolean useAlt = pass == 0;
			int span = columns < rows ? rows : columns;
			for (int i = 0; i < span && !found; ++i) {
				if (i < columns) {
					int count = i < rows ? i : rows;
					for (int j = 0; j < count && !found; ++j) {
						found |= placeCell(limit, maxGap, i, j, useAlt);
					}
				}
				if (i < rows) {
					int count = i + 1 < columns ? i + 1 : columns;
					for (int j = 0; j < count && !found; ++j) {
						found |= placeCell(limit, maxGap, j, i, useAlt);
					}
				}
			}
		}
		if (Engine.getInstance().isLargeScreen()) {
			limit.x.subtractLong(400);
			limit.y.subtractLong(300);
		} else {
			limit.x.subtractLong(260);
			limit.y.subtractLong(195);
		}
		Rect offset = getPosition().copy();
		offset.offset((int) limit.x.toLong(), (int) limit.y.toLong());
		setPosition(offset);
		offset.release();
		limit.release();
		maxGap.release();
	}

	/**
	 * Scores a cell by the largest overlap with the target's tween area, the padded square around
	 * its listener's evaluated point and its left and right holders. A cell is recorded only when
	 * its score is below the best so far, and the return value tells the caller to stop once a
	 * score of zero is reached. With no target every score is zero, so the first cell tried wins.
	 */
	private boolean placeCell(Vec2 outStep, FixedPoint bestGap, int column, int row, boolean useAlt) {
		int columnOffset = columnSteps.get(column);
		int rowOffset = rowSteps.get(row);
		int best = 0;
		Rect cell = Rect.obtain();
		if (useAlt) {
			cell.set(altBounds);
		} else {
			cell.set(bounds);
		}
		cell.offset(columnOffset, rowOffset);
		if (target != null) {
			if (target.tween.isValid()) {
				int size = target.tween.overlapWith(cell);
				if (best < size) best = size;
			}
			if (target.listener != null) {
				Vec3 coords = Vec3.obtain(); target.listener.getRenderer().evaluate(coords, target.listener.getValue());
				int width = (int) coords.getX().toLong();
				int height = (int) coords.getY().toLong();
				int pad = 0;
				if (target.listener instanceof PooledItemView) {
					pad = (int) ((PooledItemView)target.listener).getStyle().toLong();
				}
				if (pad > 0) {
					Rect padRect = Rect.obtain();
					padRect.set(width - pad, height - pad, width + pad, height + pad);
					int size = padRect.overlapWith(cell);
					if (best < size) best = size;
					padRect.release();
				}
			}
			if (target.leftTarget != null) {
				if (target.leftTarget.area.isValid()) {
					int size = target.leftTarget.area.overlapWith(cell);
					if (best < size) best = size;
				}
			}
			if (target.rightTarget != null) {
				if (target.rightTarget.area.isValid()) {
					int size = target.rightTarget.area.overlapWith(cell);
					if (best < size) best = size;
				}
			}
			if (target.tween.isValid()) {
				int size = target.tween.overlapWith(cell);
				if (best < size) best = size;
			}
		}
		cell.release();
		cell = null;
		if (bestGap.isGreaterThanLong(best)) {
			outStep.x.setFromLong(columnOffset);
			outStep.y.setFromLong(rowOffset);
			bestGap.setFromLong(best);
		}
		return bestGap.isZero();
	}

	/**
	 * Overlap between a probe and this view's base bounds at its current position, with negative
	 * results clamped to 0; a null probe counts as no overlap.
	 */
	private int measureOverlap(Rect probe) {
		if (probe == null) return 0;
		Rect coords = getPosition();
		Rect padded = Rect.obtain();
		padded.set(bounds);
		padded.offset(coords.left, coords.top);
		int overlap = probe.overlapWith(padded);
		padded.release();
		if (overlap < 0) return 0;
		return overlap;
	}

	/**
	 * Retains the left and right hint images and copies the spacing and oscillation settings; the
	 * phase restarts at 0 for each configuration.
	 */
	private void setupSwipe(ImageWidget config) {
		releaseSwipe();
		if (config.popupChild != null) {
			leftImage = config.popupChild.retain();
		}
		if (config.tooltipChild != null) {
			backImage = config.tooltipChild.retain();
		}
		swipeOffset = config.pageIndex;
		if (config.captionLabel != null) {
			swipeBounds = config.captionLabel.computeBounds();
		}
		hintState = 0;
		hintTransform = Vec3.obtain();
		flashStep = config.pendingCount;
		flashLength = config.timeoutMs;
		flashOffset = config.retryCount;
		flashPhase = 0;
	}

	private void releaseSwipe() {
		if (hintRenderer != null) {
			hintRenderer.dispose();
			hintRenderer = null;
		}
		hintState = 0;
		if (leftImage != null) {
			leftImage.release();
			leftImage = null;
		}
		if (backImage != null) {
			backImage.release();
			backImage = null;
		}
		if (swipeBounds != null) {
			swipeBounds.release();
			swipeBounds = null;
		}
		if (hintTransform != null) {
			hintTransform.release();
			hintTransform = null;
		}
	}

	/**
	 * Hint 1 points at the left holder and hint 2 at the right one, chosen only when the target is
	 * ready, the side has its focus flag, is unlocked and active, and a focus tracker exists that
	 * does not already focus that holder. The left side is checked first, and any other case
	 * clears the hint.
	 */
	private void refreshHint() {
		if (target != null && target.isReady()) {
			if (target.leftTarget != null && target.leftFocus && (!target.leftTarget.locked && target.leftTarget.active)) {
				FocusTracker tracker = FocusTracker.getInstance();
				if (tracker != null && tracker.getFocused() != target.leftTarget) {
					showHint(1);
					return;
				}
			}
			if (target.rightTarget != null && target.rightFocus && (!target.rightTarget.locked && target.rightTarget.active)) {
				FocusTracker tracker = FocusTracker.getInstance();
				if (tracker != null && tracker.getFocused() != target.rightTarget) {
					showHint(2);
					return;
				}
			}
		}
		showHint(0);
	}

	/**
	 * Always disposes the old hint renderer first. If placement produced no renderer, for example
	 * because the needed side image is missing, it recurses with kind 0, which stops at case 0 and
	 * leaves hintState cleared.
	 */
	private void showHint(int kind) {
		hintState = kind;
		if (hintRenderer != null) {
			hintRenderer.dispose();
			hintRenderer = null;
		}
		switch (hintState) {
			case 0: {
				return;
			}
			case 1: {
				if (target == null || (!target.isReady() || target.leftTarget == null)) {
					break;
				}
				placeHint(target.leftTarget);
				break;
			}
			case 2: {
				if (target == null || (!target.isReady() || target.rightTarget == null)) {
					break;
				}
				placeHint(target.rightTarget);
				break;
			}
			default: {
			}
		}
		if (hintRenderer == null) {
			showHint(0);
			return;
		}
		updateHintVisual();
	}

	/**
	 * Centre is the midpoint of the holder's area and size holds half its width and height; area
	 * (400, 100, 500, 140) gives centre (450, 120) and half size (50, 20).
	 */
	private void placeHint(PooledHolder holder) {
		if (hintState != 1 && hintState != 2) {
			return;
		}
		Vec3 center = Vec3.obtain();
		center.x.setFromLong((holder.area.left + holder.area.right) / 2);
		center.y.setFromLong((holder.area.top + holder.area.bottom) / 2);
		Vec3 size = Vec3.obtain();
		size.x.setFromLong(holder.area.right - holder.area.left); size.y.setFromLong(holder.area.bottom - holder.area.top);
		size.x.multiply(FixedPoint.HALF); size.y.multiply(FixedPoint.HALF);
		positionHint(center, size);
		center.release();
		size.release();
	}

	/**
	 * Centres left of 150 put the hint on the right and centres right of 650 put it on the left.
	 * Between them, the probe is tried on both sides and the side that overlaps this view more is
	 * avoided, leaning left when the centre is past 300. The hint then sits swipeOffset plus half
	 * the width away, so centre 450, half width 50 and swipeOffset 10 give x = 390 on the left.
	 */
	private void positionHint(Vec3 center, Vec3 size) {
		Vec3 offset = Vec3.obtain();
		offset.z.setFromLong(flashOffset);
		boolean onLeft;
		if (center.x.isLessThanLong(150L)) {
			onLeft = false;
		} else if (center.x.isGreaterThanLong(650L)) {
			onLeft = true;
		} else if (swipeBounds != null) {
			Rect probe = Rect.obtain();
			FixedPoint probeX = FixedPoint.obtain();
			probe.set(swipeBounds);
			probeX.set(size.x).addInt(swipeOffset).negate().add(center.x);
			probe.offset((int) probeX.toLong(), (int) center.y.toLong());
			int leftOverlap = measureOverlap(probe);
			probe.set(swipeBounds);
			probeX.set(size.x).addInt(swipeOffset).add(center.x);
			probe.offset((int) probeX.toLong(), (int) center.y.toLong());
			int rightOverlap = measureOverlap(probe);
			if (center.x.isGreaterThanLong(300L)) {
				if (leftOverlap > 0 && leftOverlap > rightOverlap) {
					onLeft = false;
				} else {
					onLeft = true;
				}
			} else if (rightOverlap > 0 && rightOverlap > leftOverlap) {
				onLeft = true;
			} else {
				onLeft = false;
			}
			probe.release();
			probeX.release();
		} else {
			onLeft = center.x.isGreaterThanLong(300L);
		}
		PoolRef image;
		if (onLeft) {
			image = leftImage;
			offset.x.setFromLong(-swipeOffset);
			offset.x.subtract(size.x);
		} else {
			image = backImage;
			offset.x.setFromLong(swipeOffset);
			offset.x.add(size.x);
		}
		// hintTransform stores the rest position; updateHintTransform adds the oscillation on top
		// of it each frame.
		hintTransform.x.set(center.x); hintTransform.y.set(center.y); hintTransform.z.set(center.z);
		hintTransform.add(offset);
		if (image != null) {
			hintRenderer = getViewFactory().createDefaultComponent(image);
			if (hintRenderer == null)
				throw new RuntimeException(messages[2] + image);
			hintRenderer.setEnabled(false);
		}
		offset.release();
		updateHintVisual();
	}

	/**
	 * Hidden when the view is hidden, no hint kind is set or the hint alpha is zero; otherwise the
	 * position is refreshed before the renderer is enabled.
	 */
	private void updateHintVisual() {
		boolean visible = isVisible() && hintState != 0;
		float alpha = getHintAlpha();
		if (visible && alpha == 0.0f) {
			visible = false;
		}
		if (!visible) {
			if (hintRenderer != null) {
				hintRenderer.setEnabled(false);
			}
		} else {
			updateHintTransform();
			if (hintRenderer != null) {
				if (hintRenderer instanceof BlendedDrawable) {
					((BlendedDrawable) hintRenderer).setBlend(alpha);
				}
				hintRenderer.setEnabled(true);
			}
		}
	}

	/**
	 * The x shift is the phase as a fraction of flashLength, doubled, passed through sinPi and
	 * scaled by flashStep; phase 250 of 1000 feeds 0.5 into sinPi.
	 */
	private void updateHintTransform() {
		if (hintState == 0) {
			return;
		}
		if (hintRenderer == null) {
			return;
		}
		Vec3 vector = Vec3.obtain();
		vector.x.setFromLong(flashPhase).divideInt(flashLength).multiplyLong(2L);
		vector.x.sinPi();
		vector.x.multiplyInt(flashStep);
		vector.add(hintTransform);
		Transform place = Transform.obtain(); place.set((int) vector.x.toLong(), (int) vector.y.toLong(), 0); hintRenderer.setSource(place); place.release();
		vector.release();
	}

	/**
	 * The phase wraps only once it exceeds flashLength, so a phase exactly equal to the length is
	 * kept; phase 1010 of 1000 becomes 10.
	 */
	private void advanceFlash(int amount) {
		if (hintState == 0) {
			return;
		}
		flashPhase += amount;
		if (flashPhase > flashLength) {
			flashPhase %= flashLength;
		}
		updateHintTransform();
	}

	/**
	 * An invalid track rectangle is dropped, leaving hit tests off. Buttons B, A and C become the
	 * down, up and click widgets. updateTrackSprite needs the transform set by
	 * applyConfig(ImageWidget), so that must run first.
	 */
	private void setupTrack(ImageWidget config) {
		releaseTrack();
		if (config.scrollChild != null) {
			trackMask = config.scrollChild.computeBounds();
			if (!trackMask.isValid()) {
				trackMask.release();
				trackMask = null;
			} else {
				trackBounds = trackMask.copy();
			}
		}
		if (config.buttonB != null) {
			downButton = createWidget(config.buttonB);
		}
		if (config.buttonA != null) {
			upButton = createWidget(config.buttonA);
		}
		if (config.buttonC != null) {
			clickButton = createWidget(config.buttonC);
		}
		updateTrackSprite();
	}

	private void releaseTrack() {
		if (trackMask != null) {
			trackMask.release();
			trackMask = null;
		}
		if (trackBounds != null) {
			trackBounds.release();
			trackBounds = null;
		}
		if (downButton != null) {
			downButton.dispose();
			downButton = null;
		}
		if (upButton != null) {
			upButton.dispose();
			upButton = null;
		}
		if (clickButton != null) {
			clickButton.dispose();
			clickButton = null;
		}
	}

	/**
	 * At a level with a higher one available only the up button is enabled; at the top level only
	 * the down button is, so with two images level 1 enables up and level 2 enables down.
	 */
	private void updateTrack() {
		if (level > 0) {
			boolean hasNext = maxLevel() > level;
			if (downButton != null) {
				downButton.setEnabled(!hasNext);
			}
			if (upButton != null) {
				upButton.setEnabled(hasNext);
			}
		}
		invalidate();
	}

	/**
	 * Moves the track mask to the base track rectangle offset by the renderer's layout position
	 * plus this view's corner; it is skipped until both exist.
	 */
	private final void updateTrackSprite() {
		if (transform == null) return;
		if (trackMask == null) return;
		Vec3 vector = Vec3.obtain();
		vector.x.set(transform.x); vector.y.set(transform.y); vector.z.set(transform.z);
		vector.x.addInt(getPosition().left); vector.y.addInt(getPosition().top);
		trackMask.set(trackBounds);
		trackMask.offset((int) vector.x.toLong(), (int) vector.y.toLong());
		vector.release();
	}

	/**
	 * Any tap inside the mask is consumed, but acts only in state 1 with input enabled. A shown
	 * down button starts state 10 and a shown up button starts state 13, and when both are shown
	 * the second call wins.
	 */
	private boolean hitTrack(int x, int y) {
		if (trackMask == null) {
			return false;
		}
		if (!trackMask.contains(x, y)) {
			return false;
		}
		if (viewState != 1) {
			return true;
		}
		if (!isInputEnabled()) {
			return true;
		}
		if (downButton != null && downButton.isShown()) {
			setState(10);
		}
		if (upButton != null && upButton.isShown()) {
			setState(13);
		}
		return true;
	}

	/**
	 * Ignored while locked; the down, up and click buttons map to states 10 and 13 and to pausing
	 * respectively.
	 */
	public void onActivated(Widget source) {
		if (isLocked()) {
			return;
		}
		if (source == downButton) {
			setState(10);
		}
		if (source == upButton) {
			setState(13);
		}
		if (source == clickButton) {
			setPaused(true);
		}
	}

	public void onDeactivated(Widget source) {
	}

	/**
	 * Drops references to widgets detached elsewhere so releaseTrack will not dispose them again.
	 */
	public void onDetached(Widget source) {
		if (source == downButton) {
			downButton = null;
		}
		if (source == upButton) {
			upButton = null;
		}
		if (source == clickButton) {
			clickButton = null;
		}
	}

	public void show() {
		setState(12);
	}

	/**
	 * True only while idle in state 3 or inactive in state 0.
	 */
	public boolean isReady() {
		return viewState == 3 || viewState == 0;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isHit() {
		return target != null;
	}

	/**
	 * Reports whether a target was attached before detaching it.
	 */
	public boolean reset() {
		boolean hit = isHit();
		detach();
		return hit;
	}

	/**
	 * A matching holder is accepted when not activated, and when activated only if its side's
	 * focus flag is set.
	 */
	public boolean handlePointer(PooledHolder view, boolean activated) {
		if (target == null) return false;
		if (!target.isReady()) return false;
		if (target.leftTarget == view && (!activated || target.leftFocus)) return true;
		if (target.rightTarget == view && (!activated || target.rightFocus)) return true;
		return false;
	}

	/**
	 * Accepts any view when the target has no listener, otherwise only that listener.
	 */
	public boolean handleKey(PooledItemView view) {
		if (target == null) return false;
		if (!target.isReady()) return false;
		if (target.listener != null && target.listener != view) return false;
		return true;
	}

	/**
	 * State 11 chains straight to state 3, which starts idle, before the hint is re-evaluated.
	 */
	public void applyConfig(PooledHolder view) {
		setState(11);
		refreshHint();
	}

	public void onPointerUp(PooledHolder view) {
		refreshHint();
	}

	/**
	 * Only a ProxyBinding is accepted. Its images are taken and level 1 is set, which shows the
	 * first image and updates the track buttons.
	 */
	protected void onSignal(ProxyRef signal) {
		super.onSignal(signal);
		if (!(signal instanceof ProxyBinding)) throw new RuntimeException(messages[1] + signal);
		applyImages((ProxyBinding) signal);
		setLevel(1);
	}

	protected void refresh() {
		super.refresh();
	}

	/**
	 * Each progress step can change alpha or visibility, so the image, track buttons and hint are
	 * re-applied.
	 */
	protected void notifyProgressListeners(float delta) {
		super.notifyProgressListeners(delta);
		refreshImage();
		updateTrack();
		updateHintVisual();
	}

	protected boolean canFinish() {
		return true;
	}

	/**
	 * Position changes move the overlay renderer and the track mask together.
	 */
	protected void notifyPosition() {
		super.notifyPosition();
		updateOverlay();
		updateTrackSprite();
	}

	/**
	 * The order matters: state is reset, the renderer and its transform are built, bounds are
	 * parsed, the track uses that transform, and hint settings are loaded last before entering
	 * state 1.
	 */
	protected void applyConfig(PooledWidget config) {
		super.applyConfig(config);
		if (!(config instanceof ImageWidget)) throw new RuntimeException(messages[1] + config);
		ImageWidget imageWidget = (ImageWidget)config;
		resetFrom(imageWidget);
		applyConfig(imageWidget);
		setupBounds(imageWidget);
		setupTrack(imageWidget);
		setupSwipe(imageWidget);
		setState(1);
	}

	/**
	 * Releases every pooled resource and resets the state before the superclass finishes
	 * releasing.
	 */
	protected void onRelease() {
		releaseRenderers();
		releaseBounds();
		releaseTrack();
		releaseSwipe();
		resetState();
		super.onRelease();
	}

	protected void onStart() {
		super.onStart();
		refreshImage();
		updateTrack();
		updateHintVisual();
	}

	/**
	 * The state machine advances before the hint phase, both by the same elapsed time.
	 */
	protected void update(int dt) {
		super.update(dt);
		advanceState(dt);
		advanceFlash(dt);
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * The track gets the tap first; other taps go to the superclass.
	 */
	protected boolean onTap(int screenX, int screenY) {
		if (hitTrack(screenX, screenY)) {
			return true;
		}
		return super.onTap(screenX, screenY);
	}

	/**
	 * Reuses a pooled instance and binds it to the owner; dispose() returns it to the same pool.
	 */
	public static StateMachineView obtain(NavigationController owner) {
		StateMachineView view = (StateMachineView)pool.acquire();
		view.init(owner);
		return view;
	}

	public void dispose() {
		pool.release(this);
	}

	private static Class cachedClass;

	/**
	 * Converts a missing class into NoClassDefFoundError carrying the original message.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static String[] messages;

	static {
		// Builds four message strings by transforming character arrays, interning each; messages
		// supplies the prefixes of this class's exception texts.
		String[] strings = new String[4];
		{
			char[] _chars = "".toCharArray(); 
			int _len = _chars.length; 
			for (int i = 0; i < _len; i++) {
				_chars[i] ^= i % 5 == 0 ? 9 : i % 5 == 1 ? 67 : i % 5 == 2 ? 115 : i % 5 == 3 ? 99 : 47; 
			} 
			String _s = new String(_chars).intern();
			strings[0] = _s;

			_chars = "".toCharArray(); 
			_len = _chars.length; 
			for (int i = 0; i < _len; i++) {
				_chars[i] ^= i % 5 == 0 ? 9 : i % 5 == 1 ? 67 : i % 5 == 2 ? 115 : i % 5 == 3 ? 99 : 47; 
			} 
			_s = new String(_chars).intern();
			strings[1] = _s;

			_chars = "".toCharArray(); 
			_len = _chars.length; 
			for (int i = 0; i < _len; i++) {
				_chars[i] ^= i % 5 == 0 ? 9 : i % 5 == 1 ? 67 : i % 5 == 2 ? 115 : i % 5 == 3 ? 99 : 47; 
			} 
			_s = new String(_chars).intern();
			strings[2] = _s;

			_chars = "".toCharArray(); 
			_len = _chars.length; 
			for (int i = 0; i < _len; i++) {
				_chars[i] ^= i % 5 == 0 ? 9 : i % 5 == 1 ? 67 : i % 5 == 2 ? 115 : i % 5 == 3 ? 99 : 47; 
			} 
			_s = new String(_chars).intern();
			strings[3] = _s;

		}
		messages = strings;

		// The pool is created after messages is filled, at class initialization.
		pool = new ObjectPool(StateMachineView.class);
	}

}
