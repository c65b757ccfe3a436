package app.game;

import app.scene.actor.ImageWidget;
import app.scene.actor.PooledWidget;
import app.game.actor.ProxyBinding;
import app.scene.actor.ProxyRef;
import app.gfx.BlendedDrawable;
import app.gfx.PooledBlendedDrawable;
import app.gfx.ViewComponent;
import app.gfx.geom.Rect;
import app.ui.FocusTracker;
import app.ui.PooledHolder;
import app.ui.PooledItemView;
import neat.util.IntList;
import neat.util.PooledText;
import neat.util.TextUtil;
import neat.util.TokenSplitter;
import neat.util.ValueCursor;
import neat.fixed.FixedPoint;
import neat.fixed.geom.FixedCoords;
import neat.fixed.geom.FixedVector;
import neat.fixed.pair.FixedPair;
import neat.util.pool.DrawableHandle;
import neat.system.ObjectPool;

public class StateMachineView extends FadeTransition implements ActorHost, PointerTarget {

	private static ObjectPool pool;

	private int state2;

	private int stateTime;

	private boolean paused;

	private int level;

	private boolean hasTarget;

	private int targetValue;

	private ViewComponent renderer = null;

	private FixedVector transform = null;

	private DrawableHandle levelOneImage = null;

	private DrawableHandle levelTwoImage = null;

	private int shownLevel;

	private IntList columnSteps = null;

	private IntList rowSteps = null;

	private MenuItem target = null;

	private Rect bounds = null;

	private Rect altBounds = null;

	private DrawableHandle leftImage = null;

	private DrawableHandle backImage = null;

	private int swipeOffset;

	private Rect swipeBounds = null;

	private ViewComponent hintRenderer = null;

	private int hintState;

	private FixedVector hintTransform = null;

	private int flashStep;

	private int flashLength;

	private int flashOffset;

	private int flashPhase;

	private Rect trackBounds = null;

	private Rect trackMask = null;

	private Widget upButton = null;

	private Widget downButton = null;

	private Widget clickButton = null;

	private void resetFrom(ImageWidget source) {
		resetState();
		state2 = 0;
		paused = false;
		level = 0;
		hasTarget = false;
	}

	private void resetState() {
		state2 = 0;
	}

	private void setState(int next) {
		int requested = next;
		state2 = next;
		stateTime = 0;
		switch (state2) {
			case 3: {
				startIdle();
				break;
			}
			case 10: {
				if (hasTarget) {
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

	public void setTarget2(int value) {
		hasTarget = true;
		targetValue = value;
	}

	private void setPaused(boolean flag) {
		paused = flag;
	}

	private void advance2(int amount) {
		if (!isActive()) {
			setState(0);
			return;
		}
		stateTime += amount;
		switch (state2) {
			case 1: {
				if (canAdvance()) {
					setState(3);
				}
				break;
			}
			case 20: {
				if (!isLocked()) {
					setState(1);
				}
				if (stateTime >= targetValue) {
					setState(21);
				}
				break;
			}
			case 13: {
				setLevel(level + 1);
				setState(1);
				break;
			}
			default: {
			}
		}
	}

	private void setLevel(int newLevel) {
		if (level == newLevel) {
			return;
		}
		level = newLevel;
		refreshImage();
		updateTrack();
	}

	private void applyConfig(ImageWidget config) {
		releaseRenderers();
		if (config.sliderChild != null) {
			renderer = getScene().createView(config.sliderChild);
			if (renderer == null)
				throw new RuntimeException(messages[0] + config.sliderChild);
			renderer.setEnabled(false);
		}
		transform = FixedVector.obtain();
		if (renderer != null) {
			transform.set(renderer.getLayoutSpec());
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
			levelOneImage.dispose();
			levelOneImage = null;
		}
		if (levelTwoImage != null) {
			levelTwoImage.dispose();
			levelTwoImage = null;
		}
		if (transform != null) {
			transform.dispose();
			transform = null;
		}
	}

	private void applyImages(ProxyBinding binding) {
		if (binding.firstImage != null) {
			levelOneImage = binding.firstImage.retain();
		}
		if (binding.secondImage != null) {
			levelTwoImage = binding.secondImage.retain();
		}
		refreshImage();
	}

	private int maxLevel() {
		if (levelTwoImage == null) {
			return 1;
		} else {
			return 2;
		}
	}

	private void refreshImage() {
		if (shownLevel != level) {
			shownLevel = level;
			DrawableHandle image = null;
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
				((PooledBlendedDrawable) renderer).setDrawable(image);
			}
		}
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

	private final void updateOverlay() {
		if (renderer == null) {
			return;
		}
		FixedVector vector = FixedVector.obtain();
		vector.set(transform);
		vector.add(getPosition());
		renderer.setTransform(vector);
		vector.dispose();
	}

	private void setupBounds(ImageWidget config) {
		releaseBounds();
		if (config.iconChild != null) {
			columnSteps = IntList.obtain();
			TokenSplitter splitter = TextUtil.split(config.iconChild, ',');
			ValueCursor cursor = splitter.cursor();
			for (; cursor.hasNext(); ) {
				int value = TextUtil.parseInt((PooledText)cursor.next(), -1000);
				if (value == -1000) continue;
				columnSteps.add(value);
			}
			cursor.dispose();
			splitter.clear();
			splitter.dispose();
			cursor = null;
			splitter = null;
		}
		if (config.bannerChild != null) {
			rowSteps = IntList.obtain();
			TokenSplitter splitter = TextUtil.split(config.bannerChild, ',');
			ValueCursor cursor = splitter.cursor();
			for (; cursor.hasNext(); ) {
				int value = TextUtil.parseInt((PooledText)cursor.next(), -1000);
				if (value == -1000) continue;
				rowSteps.add(value);
			}
			cursor.dispose();
			splitter.clear();
			splitter.dispose();
			cursor = null;
			splitter = null;
		}
		if (config.thumbA != null) {
			bounds = config.thumbA.copy();
		} else {
			bounds = Rect.obtain();
			bounds.setRect(0, 0, 2, 2);
		}
		if (config.thumbB != null) {
			altBounds = config.thumbB.copy();
		} else {
			altBounds = Rect.obtain();
			altBounds.set(bounds);
		}
	}

	public void releaseBounds() {
		detach();
		if (columnSteps != null) {
			columnSteps.dispose();
			columnSteps = null;
		}
		if (rowSteps != null) {
			rowSteps.dispose();
			rowSteps = null;
		}
		if (bounds != null) {
			bounds.dispose();
			bounds = null;
		}
		if (altBounds != null) {
			altBounds.dispose();
			altBounds = null;
		}
	}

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
			target.dispose();
			target = null;
		}
		refreshHint();
	}

	private void layoutSteps() {
		int columns = 0;
		if (columnSteps != null) {
			columns = columnSteps.size();
		}
		int rows = 0;
		if (rowSteps != null) {
			rows = rowSteps.size();
		}
		FixedPair limit = FixedPair.obtain();
		if (Engine.getInstance().isLargeScreen()) {
			limit.set(400L, 300L);
		} else {
			limit.set(260L, 195L);
		}
		FixedPoint maxGap = FixedPoint.obtain();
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
		FixedVector offset = FixedVector.obtain();
		offset.set(getPosition());
		offset.x.add(limit.x);
		offset.y.add(limit.y);
		setPosition(offset);
		offset.dispose();
		limit.dispose();
		maxGap.dispose();
	}

	private boolean placeCell(FixedPair outStep, FixedPoint bestGap, int column, int row, boolean useAlt) {
		int columnOffset = columnSteps.get(column);
		int rowOffset = rowSteps.get(row);
		int best = 0;
		Rect cell = Rect.obtain();
		if (useAlt) {
			cell.set(altBounds);
		} else {
			cell.set(bounds);
		}
		cell.translate(columnOffset, rowOffset);
		if (target != null) {
			if (target.area.isValid()) {
				int size = target.area.overlapWith(cell);
				if (best < size) best = size;
			}
			if (target.focus != null) {
				FixedCoords coords = target.focus.getPosition();
				int width = (int) coords.getX().toLong();
				int height = (int) coords.getY().toLong();
				int pad = 0;
				if (target.focus instanceof PooledItemView) {
					pad = (int) ((PooledItemView)target.focus).getStyle().toLong();
				}
				if (pad > 0) {
					Rect padRect = Rect.obtain();
					padRect.setCorners(width - pad, height - pad, width + pad, height + pad);
					int size = padRect.overlapWith(cell);
					if (best < size) best = size;
					padRect.dispose();
				}
			}
			if (target.primary != null) {
				if (target.primary.area.isValid()) {
					int size = target.primary.area.overlapWith(cell);
					if (best < size) best = size;
				}
			}
			if (target.secondary != null) {
				if (target.secondary.area.isValid()) {
					int size = target.secondary.area.overlapWith(cell);
					if (best < size) best = size;
				}
			}
			if (target.area.isValid()) {
				int size = target.area.overlapWith(cell);
				if (best < size) best = size;
			}
		}
		cell.dispose();
		cell = null;
		if (bestGap.isGreaterThanLong(best)) {
			outStep.x.setFromLong(columnOffset);
			outStep.y.setFromLong(rowOffset);
			bestGap.setFromLong(best);
		}
		return bestGap.isZero();
	}

	private int measureOverlap(Rect probe) {
		if (probe == null) return 0;
		FixedCoords coords = getPosition();
		Rect padded = Rect.obtain();
		padded.set(bounds);
		padded.translate((int) coords.getX().toLong(), (int) coords.getY().toLong());
		int overlap = probe.overlapWith(padded);
		padded.dispose();
		if (overlap < 0) return 0;
		return overlap;
	}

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
			swipeBounds = config.captionLabel.copy();
		}
		hintState = 0;
		hintTransform = FixedVector.obtain();
		flashStep = config.flashStepBase;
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
			leftImage.dispose();
			leftImage = null;
		}
		if (backImage != null) {
			backImage.dispose();
			backImage = null;
		}
		if (swipeBounds != null) {
			swipeBounds.dispose();
			swipeBounds = null;
		}
		if (hintTransform != null) {
			hintTransform.dispose();
			hintTransform = null;
		}
	}

	private void refreshHint() {
		if (target != null && target.isReady()) {
			if (target.primary != null && target.primaryActive && (!target.primary.locked && target.primary.visible)) {
				FocusTracker tracker = Engine.getFocusTracker();
				if (tracker != null && tracker.getFocused() != target.primary) {
					showHint(1);
					return;
				}
			}
			if (target.secondary != null && target.secondaryActive && (!target.secondary.locked && target.secondary.visible)) {
				FocusTracker tracker = Engine.getFocusTracker();
				if (tracker != null && tracker.getFocused() != target.secondary) {
					showHint(2);
					return;
				}
			}
		}
		showHint(0);
	}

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
				if (target == null || (!target.isReady() || target.primary == null)) {
					break;
				}
				placeHint(target.primary);
				break;
			}
			case 2: {
				if (target == null || (!target.isReady() || target.secondary == null)) {
					break;
				}
				placeHint(target.secondary);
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

	private void placeHint(PooledHolder holder) {
		if (hintState != 1 && hintState != 2) {
			return;
		}
		FixedVector center = FixedVector.obtain();
		center.x.setFromLong((long) ((holder.area.left + holder.area.right) / 2));
		center.y.setFromLong((long) ((holder.area.top + holder.area.bottom) / 2));
		FixedVector size = FixedVector.obtain();
		size.set(holder.area.right - holder.area.left, holder.area.bottom - holder.area.top, 0L);
		size.scale(FixedPoint.SCALE);
		positionHint(center, size);
		center.dispose();
		size.dispose();
	}

	private void positionHint(FixedVector center, FixedVector size) {
		FixedVector offset = FixedVector.obtain();
		offset.z.setFromLong((long) flashOffset);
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
			probe.translate((int) probeX.toLong(), (int) center.y.toLong());
			int leftOverlap = measureOverlap(probe);
			probe.set(swipeBounds);
			probeX.set(size.x).addInt(swipeOffset).add(center.x);
			probe.translate((int) probeX.toLong(), (int) center.y.toLong());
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
			probe.dispose();
			probeX.dispose();
		} else {
			onLeft = center.x.isGreaterThanLong(300L);
		}
		DrawableHandle image;
		if (onLeft) {
			image = leftImage;
			offset.x.setFromLong((long) -swipeOffset);
			offset.x.subtract(size.x);
		} else {
			image = backImage;
			offset.x.setFromLong((long) swipeOffset);
			offset.x.add(size.x);
		}
		hintTransform.set(center);
		hintTransform.add(offset);
		if (image != null) {
			hintRenderer = getScene().createView(image);
			if (hintRenderer == null)
				throw new RuntimeException(messages[2] + image);
			hintRenderer.setEnabled(false);
		}
		offset.dispose();
		updateHintVisual();
	}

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

	private void updateHintTransform() {
		if (hintState == 0) {
			return;
		}
		if (hintRenderer == null) {
			return;
		}
		FixedVector vector = FixedVector.obtain();
		vector.x.setFromLong((long) flashPhase).divideBy(flashLength).multiplyBy(2L);
		vector.x.applyWave();
		vector.x.multiplyBy(flashStep);
		vector.add(hintTransform);
		hintRenderer.setTransform(vector);
		vector.dispose();
	}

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

	private void setupTrack(ImageWidget config) {
		releaseTrack();
		if (config.scrollChild != null) {
			trackMask = config.scrollChild.copy();
			if (!trackMask.isValid()) {
				trackMask.dispose();
				trackMask = null;
			} else {
				trackBounds = (Rect) trackMask.duplicate();
			}
		}
		if (config.buttonB != null) {
			downButton = createButton(config.buttonB);
		}
		if (config.buttonA != null) {
			upButton = createButton(config.buttonA);
		}
		if (config.buttonC != null) {
			clickButton = createButton(config.buttonC);
		}
		updateTrackSprite();
	}

	private void releaseTrack() {
		if (trackMask != null) {
			trackMask.dispose();
			trackMask = null;
		}
		if (trackBounds != null) {
			trackBounds.dispose();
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

	private final void updateTrackSprite() {
		if (transform == null) return;
		if (trackMask == null) return;
		FixedVector vector = FixedVector.obtain();
		vector.set(transform);
		vector.add(getPosition());
		trackMask.set(trackBounds);
		trackMask.translate((int) vector.x.toLong(), (int) vector.y.toLong());
		vector.dispose();
	}

	private boolean hitTrack(int x, int y) {
		if (trackMask == null) {
			return false;
		}
		if (!trackMask.contains(x, y)) {
			return false;
		}
		if (state2 != 1) {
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

	public boolean isReady() {
		return state2 == 3 || state2 == 0;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isHit() {
		return target != null;
	}

	public boolean handlePointer(PooledHolder view, boolean activated) {
		if (target == null) return false;
		if (!target.isReady()) return false;
		if (target.primary == view && (!activated || target.primaryActive)) return true;
		if (target.secondary == view && (!activated || target.secondaryActive)) return true;
		return false;
	}

	public boolean handleKey(PooledItemView view) {
		if (target == null) return false;
		if (!target.isReady()) return false;
		if (target.focus != null && target.focus != view) return false;
		return true;
	}

	public void applyConfig(PooledHolder view) {
		setState(11);
		refreshHint();
	}

	public void onPointerUp(PooledHolder view) {
		refreshHint();
	}

	protected void onSignal(ProxyRef signal) {
		super.onSignal(signal);
		if (!(signal instanceof ProxyBinding)) throw new RuntimeException(messages[1] + signal);
		applyImages((ProxyBinding) signal);
		setLevel(1);
	}

	protected void refresh() {
		super.refresh();
	}

	protected void notifyProgressListeners(float delta) {
		super.notifyProgressListeners(delta);
		refreshImage();
		updateTrack();
		updateHintVisual();
	}

	protected boolean canFinish() {
		return true;
	}

	protected void notifyKey() {
		super.notifyKey();
		updateOverlay();
		updateTrackSprite();
	}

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

	protected void update(int dt) {
		super.update(dt);
		advance2(dt);
		advanceFlash(dt);
	}

	protected void onStop() {
		super.onStop();
	}

	protected boolean onTap(int screenX, int screenY) {
		if (hitTrack(screenX, screenY)) {
			return true;
		}
		return super.onTap(screenX, screenY);
	}

	public static StateMachineView obtain(NavigationController owner) {
		StateMachineView view = (StateMachineView)pool.acquire();
		view.init(owner);
		return view;
	}

	public void dispose() {
		pool.release(this);
	}

	private static Class cachedClass;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static String[] messages;

	static {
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

		pool = new ObjectPool(cachedClass != null ? cachedClass : (cachedClass = loadClass(messages[3])));
	}

}
