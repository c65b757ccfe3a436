/*
 * Turns game events into guided prompts that are queued, ranked and shown as pages. applySettings
 * copies keyed tables from a GameState and builds Entry records from the Snapshot cells of the
 * node under rootKey. Event callbacks and timed ticks move entries into the shared candidates list
 * at a level from 0 to 3. pickBest ranks the usable candidates, and tryFire shows the winner's
 * page through the host's navigation stack, attaching a MenuItem plan from buildPlan. Every
 * instance comes from a static ObjectPool, and obtain must set host first, because almost every
 * method dereferences host.
 */
package app.ui;

import app.GameScreen;
import app.game.MenuItem;
import app.game.NavigationController;
import app.game.PointerTarget;
import app.game.StateMachineView;
import app.cache.settings.CellData;
import app.cache.settings.GameState;
import app.cache.settings.Snapshot;
import neat.fixed.FixedPoint;
import neat.fixed.space.Vec3;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.IntList;
import neat.util.PooledIterator;
import neat.util.TextUtil;
import neat.util.PooledList;
import neat.util.ObjectMap;
import neat.util.PooledText;
import neat.common.pool.Node;
import neat.util.pool.Source;

/**
 * Pooled object: obtain takes an instance from the pool and binds a host, recycle returns it, and
 * cleanup releases every table and unbinds the host.
 */
public class Controller implements Poolable {

	/**
	 * Key of the node whose cells loadPrimary loads into pendingRequests.
	 */
	private static final PooledText rootKey;

	private static ObjectPool pool;

	private ScreenView host = null;
	private boolean disposed;
	private ObjectMap nodeMap = null;
	private PooledList pendingRequests = null;
	private PooledList activeRequests = null;
	private ObjectMap requestMap = null;
	private PooledList candidates = null;
	private ObjectMap remapTable = null;
	private PooledText sideKeyA = null;
	private PooledText sideKeyB = null;
	private PooledText hintKey = null;
	private PooledText primaryKey = null;
	private PooledText secondaryKey = null;
	/**
	 * Countdown of cycleStep calls made while the primary entry cannot run; it refills from
	 * phaseLimit, which grows up to a cap. phaseTimer is a millisecond countdown, and -1 disables
	 * it.
	 */
	private int phase;
	private int phaseLimit;
	private int phaseTimer;
	private PooledText timerKey = null;
	/**
	 * Counterpart of phase and phaseLimit for stepTimer; timerLimit grows by 2 up to 11.
	 */
	private int timerCount;
	private int timerLimit;
	private PooledText routeKey = null;
	private PooledText routeKeyAlt = null;
	private PooledText hiddenKey = null;
	private ObjectMap indexMap = null;
	private PooledText selectionKey = null;
	private PooledText countKey = null;
	/**
	 * countLimit is the number of milliseconds countAccum must reach before tickCounts acts;
	 * countAccumAlt collects idle time while nothing is in play.
	 */
	private int countLimit;
	private int countAccum;
	private int countAccumAlt;
	private int elapsed;
	/**
	 * addElapsed collects frame time into batches of this many milliseconds before tickBoth runs.
	 */
	private int elapsedLimit = 1000;

	private static Class poolClass;

	private static Class contextClass;
	private static Class hostHandlerClass;

	/**
	 * Message fragments, each made by passing text through xorChars and then loadKey at class
	 * initialisation. Indices 0 and 1 frame the duplicate-key error, and index 2 prefixes the
	 * error for a non-Snapshot source.
	 */
	private static String[] strings = { loadKey(xorChars("")),
			loadKey(xorChars("")), loadKey(xorChars("")), loadKey(xorChars("")),
			loadKey(xorChars("")), loadKey(xorChars("")) };

	static {
		rootKey = PooledText.of(loadKey(xorChars("")));
		pool = new ObjectPool(Controller.class);
	}

	/**
	 * Per frame, only the best current candidate loses cooldown, while the timed counters run in
	 * 1000 ms batches. With 16 ms frames, elapsed reaches 1008 after 63 calls, is reset to 0, and
	 * tickBoth(1000) runs, so the 8 ms remainder is dropped.
	 */
	public void advanceTime(int dtMs) {
		decrementCooldown(dtMs);
		addElapsed(dtMs);
	}

	public void disableInput() {
		host.getGameScreen().setPaused(false);
	}

	/**
	 * resetAll runs first, so no tables from a previous state survive. Each loader also clears its
	 * own field before copying, so any one of them can be rerun alone.
	 */
	public void applySettings(GameState state) {
		resetAll();
		loadPrimary(state);
		loadTables(state);
		loadTimers(state);
		loadBuffers(state);
		loadHints(state);
		loadRoutes(state);
		loadHidden(state);
		loadIndex(state);
		loadCounts(state);
		resetProgress();
	}

	private void resetAll() {
		reserved();
		clearTables();
		clearTimers();
		clearBuffers();
		clearHints();
		clearRoutes();
		clearHidden();
		clearIndex();
		clearCounts();
		releaseAll();
	}

	/**
	 * If state.nodes is null, the request lists and requestMap stay null. findEntry then returns
	 * null for every key, so all acquire paths do nothing until a state with nodes is applied.
	 */
	private void loadPrimary(GameState state) {
		releaseAll();
		if (state.nodes == null) {
			return;
		}
		nodeMap = ObjectMap.obtain();
		PooledIterator it = state.nodes.iterator();
		while (it.hasNext()) {
			PooledText key = (PooledText) it.next();
			Node node = (Node) state.nodes.get(key);
			// Keys are copied so the map owns its own pooled texts, independent of the state's
			// lifetime.
			nodeMap.put(key.copy(), node.getValue());
		}
		it.release();

		pendingRequests = PooledList.obtain();
		activeRequests = PooledList.obtain();
		requestMap = ObjectMap.obtain();
		candidates = PooledList.obtain();

		loadActions(rootKey, pendingRequests);
	}

	/**
	 * releaseList must run before requestMap is freed, because it removes each listed entry's key
	 * from that map. The lists and the map are created together in loadPrimary, so if one is
	 * non-null the others are too.
	 */
	private void releaseAll() {
		releaseList(activeRequests);
		releaseList(pendingRequests);

		if (candidates != null) {
			candidates.release();
			candidates = null;
		}

		if (requestMap != null) {
			requestMap.clear();
			requestMap.release();
			requestMap = null;

			if (pendingRequests != null) {
				pendingRequests.clear();
			}
			if (activeRequests != null) {
				activeRequests.clear();
			}
		}

		if (pendingRequests != null) {
			pendingRequests.reset();
			pendingRequests.release();
			pendingRequests = null;
		}
		if (activeRequests != null) {
			activeRequests.reset();
			activeRequests.release();
			activeRequests = null;
		}
		if (nodeMap != null) {
			nodeMap.clear();
			nodeMap.release();
			nodeMap = null;
		}
	}

	/**
	 * Empties the target list, drops all queued candidates, then creates one Entry per cell of the
	 * node's Snapshot. Each entry is keyed by its cell key in the shared requestMap. A node whose
	 * source is not a Snapshot raises a RuntimeException.
	 */
	private void loadActions(PooledText key, PooledList list) {
		releaseList(list);

		if (nodeMap == null || key == null) {
			return;
		}

		releaseCandidates();

		Node node = (Node) nodeMap.get(key);
		if (node == null) {
			return;
		}

		Source source = node.getSource();
		if (source instanceof Snapshot) {
			Snapshot snapshot = (Snapshot) source;
			PooledIterator it = snapshot.keys();
			while (it.hasNext()) {
				PooledText cellKey = (PooledText) it.next();
				CellData cell = (CellData) snapshot.get(cellKey);
				// requestMap is shared by pendingRequests and activeRequests, so a cell key
				// already loaded from either list throws instead of silently replacing the entry.
				if (requestMap.containsKey(cellKey)) {
					throw new RuntimeException(
							new StringBuffer(strings[0])
							.append(cellKey)
							.append(strings[1])
							.append(node)
							.toString());
				}

				Entry entry = Entry.obtain();
				requestMap.put(cellKey.copy(), entry);
				if (list != null) {
					list.add(entry);
				}

				entry.key = cellKey.copy();
				entry.cellA = cell.cellA;
				entry.gameBit = cell.gameBit;
				entry.baseLevel = cell.baseLevel;
				// level stays 0 until acquire sets it; count and kind are also set only when the
				// entry is queued.
				entry.level = 0;
				entry.priority = cell.priority;
				entry.needsMuted = cell.needsMuted;
				entry.secondMode = cell.secondMode;
				entry.thirdMode = cell.thirdMode;
				// Any mode flag makes the entry combined, which in isUsable restricts it to times
				// when the host is paused.
				entry.combined = cell.combined || entry.secondMode || entry.thirdMode;
				if (cell.hintPage != null) {
					entry.cellValue = cell.hintPage.duplicate();
				}
			}
			it.release();
			snapshot.release();
		} else {
			throw new RuntimeException(strings[2] + node);
		}
	}

	/**
	 * Removes each entry's key from requestMap through a temporary copy and then clears the list.
	 * The Entry objects are not recycled here.
	 */
	private void releaseList(PooledList list) {
		if (list == null) {
			return;
		}

		releaseCandidates();
		PooledIterator it = list.iterator();
		while (it.hasNext()) {
			Entry entry = (Entry) it.next();
			PooledText key = entry.key.copy();
			requestMap.remove(key);
			key.release();
		}
		it.release();
		list.clear();
	}

	/**
	 * Replaces activeRequests with the cells of the host's current node. Along the way it empties
	 * candidates, so every queued prompt is dropped.
	 */
	public void refreshTarget() {
		loadActions(host.getCurrentKey(), activeRequests);
	}

	public void releaseActive() {
		releaseList(activeRequests);
	}

	private Entry findEntry(PooledText key) {
		if (key != null && requestMap != null) {
			return (Entry) requestMap.get(key);
		}
		return null;
	}

	/**
	 * True only while the entry sits in candidates, that is, after it was acquired and before it
	 * was fired or released.
	 */
	private boolean isReady(PooledText key) {
		Entry entry = findEntry(key);
		if (entry == null) {
			return false;
		}
		return candidates.contains(entry);
	}

	/**
	 * Queues an entry at most once and returns null when the key is unknown, passesCheck fails or
	 * the entry is already queued. Levels 0 and 1 start the cooldown at baseLevel; levels 2 and 3
	 * start at 0, so tryFire can fire them at once. For example, with baseLevel 3000 and level 0,
	 * count is 3000 and must run down through decrementCooldown first.
	 */
	private Entry acquire(PooledText key, int level) {
		Entry entry = findEntry(key);
		if (entry == null) {
			return null;
		}

		if (!passesCheck(entry, level)) {
			return null;
		}

		if (candidates.contains(entry)) {
			return null;
		}
		candidates.add(entry);

		entry.kind = 0;
		entry.count = (level >= 2) ? 0 : entry.baseLevel;
		entry.level = level;
		return entry;
	}

	/**
	 * Queues an entry that targets holders matching a code and index (kind 1). It keeps the entry
	 * only if buildPlan can produce a ready plan; otherwise the entry is removed again and null is
	 * returned. The plan built here is only a test and is released, and tryFire builds a new one.
	 */
	private Entry acquireTyped(PooledText key, int level, char code, int index) {
		Entry entry = acquire(key, level);
		if (entry == null) {
			return null;
		}

		entry.kind = 1;
		entry.query.code = code;
		entry.query.index = index;

		// Code 'x' keeps the given index. For other codes, a negative index is resolved through
		// the sequencer: flagged codes get -1, the rest get the sequencer's slot for the code.
		if (code != 'x' && index < 0) {
			Sequencer sequencer = host.getSequencer();
			if (sequencer != null) {
				if (Sequencer.isFlagged(code)) {
					entry.query.index = -1;
				} else {
					entry.query.index = sequencer.slotOf(entry.query.code);
				}
			}
		}

		MenuItem menu = buildPlan(entry);
		boolean ready = false;
		if (menu != null) {
			ready = menu.isReady();
			menu.release();
		}

		if (!ready) {
			releaseOne(entry);
			return null;
		}
		return entry;
	}

	private void releaseEntry(PooledText key) {
		Entry entry = findEntry(key);
		if (entry == null) {
			return;
		}
		releaseOne(entry);
	}

	/**
	 * Removes the entry from candidates and recycles it; it stays in requestMap under its key.
	 */
	private void releaseOne(Entry entry) {
		if (entry == null) {
			return;
		}

		if (candidates == null) {
			return;
		}

		candidates.remove(entry);
		entry.recycle();
	}

	/**
	 * Drains candidates from the front, recycling each entry until the list is empty.
	 */
	private void releaseCandidates() {
		if (candidates == null) {
			return;
		}

		while (true) {
			Entry entry = candidates.isEmpty() ? null : (Entry) candidates.removeFirst();
			if (entry == null) {
				return;
			}
			entry.recycle();
		}
	}

	public void notifyTarget() {
		NavigationController nav = host.getPageStack();
		if (nav == null) {
			return;
		}

		PointerTarget pointer = (PointerTarget) nav.findPage(PointerTarget.class);
		if (pointer == null) {
			return;
		}

		pointer.show();
	}

	/**
	 * Among usable candidates, a lower priority number wins, and on equal priority the smaller
	 * count wins; on a full tie the earlier entry stays. For (priority 2, count 0), (1, 500), (1,
	 * 200), it returns (1, 200). It returns null whenever a page is on top of the navigation
	 * stack.
	 */
	private Entry pickBest() {
		if (candidates == null) {
			return null;
		}
		if (candidates.isEmpty()) {
			return null;
		}
		if (!hasHost()) {
			return null;
		}

		Entry best = null;
		int bestCooldown = 0;
		int bestPriority = 1000;

		PooledIterator it = candidates.iterator();
		while (it.hasNext()) {
			Entry entry = (Entry) it.next();
			if (!isUsable(entry)) {
				continue;
			}

			boolean take = false;
			if (best == null) {
				take = true;
			} else if (entry.priority < bestPriority) {
				take = true;
			} else if (entry.priority == bestPriority && entry.count < bestCooldown) {
				take = true;
			}

			if (take) {
				best = entry;
				bestCooldown = entry.count;
				bestPriority = entry.priority;
			}
		}
		it.release();
		return best;
	}

	/**
	 * Only the entry pickBest returns counts down, and the count stops at 0. A count of 50 reduced
	 * by 80 becomes 0, not -30.
	 */
	private void decrementCooldown(int amount) {
		Entry entry = pickBest();
		if (entry == null) {
			return;
		}
		if (entry.count > 0) {
			entry.count -= amount;
			if (entry.count <= 0) {
				entry.count = 0;
			}
		}
	}

	/**
	 * True only when a navigation stack exists and no page is currently on top of it.
	 */
	public boolean hasHost() {
		NavigationController nav = host.getPageStack();
		if (nav == null) {
			return false;
		}
		if (nav.topPage() != null) {
			return false;
		}
		return true;
	}

	/**
	 * Priority numbers above 0 are blocked while the sequencer is ready. Muted-only entries need
	 * the host muted. Combined entries need the host paused plus the matching second or third
	 * mode, and other entries need it not paused. Kind 0 then passes, while kinds other than 4 are
	 * blocked when the game core is in mode 1.
	 */
	private boolean isUsable(Entry entry) {
		if (entry.priority > 0) {
			Sequencer sequencer = host.getSequencer();
			if (sequencer != null && sequencer.isReady()) {
				return false;
			}
		}

		if (entry.needsMuted && !host.isMuted()) {
			return false;
		}

		if (entry.combined) {
			if (!host.isPaused()) {
				return false;
			}
			if (entry.secondMode) {
				if (!host.isSecondMode()) {
					return false;
				}
			} else if (entry.thirdMode) {
				if (!host.isThirdMode()) {
					return false;
				}
			}
		} else {
			if (host.isPaused()) {
				return false;
			}
		}

		if (entry.kind == 0) {
			return true;
		}

		if ((entry.kind != 4)) {
			GameCore core = host.getGameCore();
			if (core != null && core.getMode() == 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Pops the best candidate repeatedly until one can run and has a ready plan, or a null plan,
	 * which kind 0 entries produce. It then clears that entry's game bit and shows its page.
	 * Popped entries that fail are recycled at the top of the next loop pass. The chosen entry is
	 * recycled whether or not its page was shown.
	 */
	public boolean tryFire() {
		if (candidates == null || candidates.isEmpty()) {
			return false;
		}
		if (!hasHost()) {
			return false;
		}

		NavigationController nav = host.getPageStack();
		if (nav == null) {
			return false;
		}

		Entry chosen = null;
		MenuItem menu = null;
		Entry skipped = null;

		while (true) {
			if (skipped != null) {
				skipped.recycle();
				skipped = null;
			}
			if (menu != null) {
				menu.release();
				menu = null;
			}

			Entry next = pickBest();
			// A best entry still on cooldown is left queued and ends the attempt, so lower-ranked
			// entries never jump ahead of it.
			if (next == null || next.count > 0) {
				return false;
			}

			candidates.remove(next);
			skipped = next;

			if (!canRun(next)) {
				continue;
			}

			menu = buildPlan(next);
			if (menu == null || menu.isReady()) {
				chosen = next;
				break;
			}
		}

		applyFlag(chosen, false);

		boolean fired = false;
		if (chosen.cellValue != null && nav.showPage(chosen.cellValue)) {
			StateMachineView view = (StateMachineView) nav.findPage(StateMachineView.class);
			if (view != null) {
				if (chosen.hold) {
					view.setHoldTime(chosen.holdTime);
				}
				if (menu != null) {
					// The view now owns the plan, and nulling menu keeps the release below from
					// freeing it.
					view.attach(menu);
					menu = null;
				} else {
					view.detach();
				}
			}
			fired = true;
		}

		chosen.recycle();
		if (menu != null) {
			menu.release();
		}
		return fired;
	}

	private boolean isActivatable(PooledText key) {
		Entry entry = findEntry(key);
		if (entry == null) {
			return false;
		}
		return canRun(entry);
	}

	private boolean canUseAt(PooledText key, int level) {
		Entry entry = findEntry(key);
		if (entry == null) {
			return false;
		}
		return passesCheck(entry, level);
	}

	private boolean canRun(Entry entry) {
		return passesCheck(entry, entry.level);
	}

	/**
	 * Level 0 applies both tests; level 1 skips the paused test; level 2 skips the bit test; level
	 * 3 skips both. A negative gameBit means the entry has no bit to test.
	 */
	private boolean passesCheck(Entry entry, int level) {
		GameScreen screen = host.getGameScreen();
		if (screen == null) {
			return false;
		}

		if (level != 1 && level != 3) {
			if (!screen.isPaused()) {
				return false;
			}
		}

		if (entry.gameBit >= 0 && level != 2 && level != 3) {
			if (!screen.hasBit(entry.gameBit)) {
				return false;
			}
		}
		return true;
	}

	private void setFlag(PooledText key, boolean flag) {
		Entry entry = findEntry(key);
		if (entry == null) {
			return;
		}
		applyFlag(entry, flag);
	}

	/**
	 * Writes the flag into the screen bit of the entry; entries with a negative gameBit are left
	 * alone.
	 */
	private void applyFlag(Entry entry, boolean flag) {
		GameScreen screen = host.getGameScreen();
		if (screen == null) {
			return;
		}

		if (entry.gameBit >= 0) {
			screen.setBit(entry.gameBit, flag);
		}
	}

	/**
	 * Kind 0 yields null. Other kinds get a MenuItem that stays disabled unless its targets are
	 * found, so callers read isReady to tell a complete plan from a partial one. Kinds 1 and 3
	 * pick holders matching the query; kind 2 uses the entry's bounds; kind 4 picks a free slot
	 * from the game core by distance.
	 */
	private MenuItem buildPlan(Entry entry) {
		if (entry == null) {
			return null;
		}

		MenuItem menu = null;

		if (entry.kind != 0) {
			if (menu == null) {
				menu = MenuItem.obtain();
			}
			menu.enabled = false;

			if (entry.kind == 1 || entry.kind == 3) {
				if (entry.query.isEmpty()) {
					return menu;
				}

				// A listener view is attached only for codes other than 'm' whose query is
				// resolved, and only when the host is not playing or the kind is 3. If no view is
				// found, the disabled plan is returned.
				int kind = 0;
				if (entry.query.code != 'm' && (!host.isPlaying() || entry.kind == 3)
						&& Sequencer.isResolved(entry.query)) {
					kind = 1;
				}

				if (kind != 0) {
					PooledItemView view = host.findItemView(entry.query, true, true);
					if (view == null) {
						return menu;
					}
					menu.setListener(view);
				}

				boolean anyCode = false;
				if (entry.kind == 3) {
					anyCode = true;
				} else {
					if (host.isPlaying()) {
					} else {
						if (Sequencer.isResolved(entry.query)) {
							anyCode = true;
						}
					}
				}

				boolean focus = true;
				// Two targets are wanted while the host is playing, and one otherwise.
				int attempts = host.isPlaying() ? 2 : 1;

				PooledList list = host.findHolders(entry.query.index, entry.query.code, -1, anyCode, true, false);
				// For code 'm', too few holders triggers a second lookup with different arguments;
				// that result yields a single unfocused target.
				if (list.size() < attempts && entry.query.code == 'm') {
					list.release();
					list = host.findHolders(entry.query.index, entry.query.code, 1, false, false, false);
					focus = false;
					attempts = 1;
				}
				int fixedCode = -1;

				// Picks up to `attempts` items; the second must share the first one's index.
				int i = 0;
				while (i < attempts) {
					PooledHolder best = null;
					FixedPoint seen = FixedPoint.obtain();

					PooledIterator it = list.iterator();
					while (it.hasNext()) {
						PooledHolder c = (PooledHolder) it.next();
						if (c.active) {
							continue;
						}
						if (!c.ready) {
							continue;
						}
						// Negated queries match holders by code: skipped codes need the same code,
						// and primary codes need a holder with no code and a resolved state. Other
						// queries need a non-negated holder with the same index.
						if (entry.query.isNegated()) {
							if (Sequencer.isSkipped(entry.query.code)) {
								if (c.state.code != entry.query.code) {
									continue;
								}
							} else if (Sequencer.isPrimary(entry.query.code)) {
								if (c.state.hasCode() || !Sequencer.isResolved(c.state)) {
									continue;
								}
							}
						} else {
							if (c.state.isNegated()) {
								continue;
							}
							if (c.state.index != entry.query.index) {
								continue;
							}
						}

						// Once the first target is set, fixedCode holds its state index, so the
						// second target must share it.
						if (fixedCode >= 0) {
							if (c.state.index != fixedCode) {
								continue;
							}
						}

						// seen holds the buffer index of the current best, and a later holder
						// replaces it only when that index is lower. For buffer indexes 7, 3 and
						// 5, the holder at 3 is chosen.
						if (best != null) {
							if (!seen.isGreaterThanLong(c.buffer.index)) {
								continue;
							}
						}

						best = c;
						seen.setIntegerPart(c.buffer.index);
					}
					it.release();
					seen.release();

					if (best == null) {
						break;
					}

					// Removing the winner keeps the second pass from picking the same holder.
					list.remove(best);
					if (i == 0) {
						menu.leftTarget = best;
						menu.leftFocus = focus;
						fixedCode = best.state.index;
					} else {
						menu.rightTarget = best;
						menu.rightFocus = focus;
					}
					i += 1;
				}
				list.release();

				// A partial plan is returned disabled. For example, while playing, two targets are
				// wanted; if only one is found, leftTarget is set but acquireTyped still drops the
				// entry.
				if (i < attempts) {
					return menu;
				}

				menu.enabled = true;
				return menu;
			} else if (entry.kind == 2) {
				if (entry.bounds.isValid()) {
					menu.tween.set(entry.bounds);
					menu.locked = entry.bounded;
					menu.enabled = true;
				}
			} else if (entry.kind == 4) {
				GameCore core = host.getGameCore();
				if (core != null) {
					if ((core.getMode() == 1)) {
						// The core must accept the plan's tween; otherwise the plan stays
						// disabled.
						if (!core.tryAdd(menu.tween, false)) {
							return menu;
						}

						IntList map = host.getDistances(false);
						PooledHolder best = null;
						FixedPoint seen = FixedPoint.obtain();
						int bestCount = 0;

						PooledIterator it = core.iterateSlots();
						while (it.hasNext()) {
							PooledHolder c = (PooledHolder) it.next();
							if (c.active) {
								continue;
							}
							if (!c.ready) {
								continue;
							}
							if (c.state.hasCode() || c.state.isNegated()) {
								continue;
							}

							int count = 0;
							// A slot's distance comes from the host's list by state index, and is
							// 0 when the index is past its end. A larger distance wins, and on
							// equal distance the lower buffer index wins.
							if (c.state.index < map.size()) {
								count = map.get(c.state.index);
							}

							if (best != null) {
								if (bestCount > count) {
									continue;
								}
								if (bestCount == count) {
									if (!seen.isGreaterThanLong(c.buffer.index)) {
										continue;
									}
								}
							}

							best = c;
							seen.setIntegerPart(c.buffer.index);
							bestCount = count;
						}
						it.release();
						seen.release();
						map.release();

						if (best == null) {
							return menu;
						}

						menu.leftTarget = best;
						menu.leftFocus = true;
						menu.enabled = true;
						return menu;
					}
				}
			}
		}

		return menu;
	}

	private PointerTarget getPointerTarget() {
		NavigationController nav = host.getPageStack();
		if (nav == null) {
			return null;
		}

		return (PointerTarget) nav.findPage(PointerTarget.class);
	}

	/**
	 * False when no pointer page is open; otherwise it reports the pointer page's hit state.
	 */
	public boolean isBusy() {
		PointerTarget pointer = getPointerTarget();
		if (pointer == null) {
			return false;
		}
		return pointer.isHit();
	}

	/**
	 * These dispatchers forward to the open pointer page and do nothing, or return false, when
	 * none is open.
	 */
	public boolean tryDispatch(PooledHolder holder, boolean swipe) {
		PointerTarget pointer = getPointerTarget();
		if (pointer == null) {
			return false;
		}
		return pointer.handlePointer(holder, swipe);
	}

	public boolean tryDispatchItem(PooledItemView item) {
		PointerTarget pointer = getPointerTarget();
		if (pointer == null) {
			return false;
		}
		return pointer.handleKey(item);
	}

	private void dispatchOff(PooledHolder holder) {
		PointerTarget pointer = getPointerTarget();
		if (pointer == null) {
			return;
		}
		pointer.applyConfig(holder);
	}

	private void dispatchOn(PooledHolder holder) {
		PointerTarget pointer = getPointerTarget();
		if (pointer == null) {
			return;
		}
		pointer.onPointerUp(holder);
	}

	/**
	 * Pairs with a null value are skipped, and keys and values are copied so the table owns them.
	 */
	private void loadTables(GameState state) {
		clearTables();

		if (state.links != null) {
			remapTable = ObjectMap.obtain();
			PooledIterator it = state.links.iterator();
			while (it.hasNext()) {
				PooledText key = (PooledText) it.next();
				PooledText value = (PooledText) state.links.get(key);
				if (value == null) {
					continue;
				}
				remapTable.put(key.copy(), value.copy());
			}
			it.release();
		}

		if (state.sideKeysA != null) {
			sideKeyA = state.sideKeysA.copy();
		}
		if (state.sideKeysB != null) {
			sideKeyB = state.sideKeysB.copy();
		}
	}

	private void clearTables() {
		if (remapTable != null) {
			remapTable.clear();
			remapTable.release();
			remapTable = null;
		}
		if (sideKeyA != null) {
			sideKeyA.release();
			sideKeyA = null;
		}
		if (sideKeyB != null) {
			sideKeyB.release();
			sideKeyB = null;
		}
	}

	/**
	 * In first mode, the second or third mode returns its side key directly. Otherwise the given
	 * key, or the host's current key when none is given, is mapped through remapTable. The result
	 * is null when there is no table, which makes the acquire calls that use it do nothing.
	 */
	private PooledText resolveKey(PooledText key) {
		if (host.isFirstMode()) {
			if (host.isSecondMode()) {
				return sideKeyA;
			}

			if (host.isThirdMode()) {
				return sideKeyB;
			}
		}

		if (key == null) {
			key = host.getCurrentKey();
		}
		if (key == null) {
			return null;
		}

		return remapTable == null ? null : (PooledText) remapTable.get(key);
	}

	/**
	 * Queues the resolved entry at level 0 (both checks); playThird uses level 3 (neither check).
	 */
	private void playFirst() {
		acquire(resolveKey(null), 0);
	}

	private void playThird() {
		acquire(resolveKey(null), 3);
	}

	private void loadHints(GameState state) {
		clearHints();

		if (state.hintKeys != null) {
			hintKey = state.hintKeys.copy();
		}
	}

	private void clearHints() {
		if (hintKey != null) {
			hintKey.release();
			hintKey = null;
		}
	}

	/**
	 * Queues the hint entry only while few items are active and the cursor has fewer than 2
	 * pending. It then turns the entry into a bounded box (kind 2) at the sampler point halfway
	 * between the end marks and the layer origin. The box side is twice the cursor radius. For
	 * example, end marks 10 and origin 4 give a middle of 7, and a radius of 5 gives a 10 by 10
	 * box. Without a layer, the entry stays kind 0.
	 */
	private void handleCursor(Cursor cursor) {
		if (cursor == null) {
			return;
		}
		if (host.isSecondMode()) {
			return;
		}
		if (!isActivatable(hintKey)) {
			return;
		}
		if (host.getActiveCount() >= 3) {
			return;
		}
		if (cursor.countPending() >= 2) {
			return;
		}

		Entry entry = acquire(hintKey, 0);
		if (entry == null) {
			return;
		}

		FixedPoint middle = FixedPoint.obtain();
		LayerRenderer sampler = cursor.getSampler();
		middle.setFromValue(sampler.getEndMarks());

		SceneLayer scene = cursor.getLayer();
		if (scene != null) {
			middle.add(scene.origin);

			middle.divideLong(2L);
			Vec3 point = Vec3.obtain();
			sampler.evaluate(point, middle);

			int x = (int) point.getX().integerValue();
			int y = (int) point.getY().integerValue();
			int size = (int) cursor.getRadius().integerValue();

			entry.kind = 2;
			entry.bounds.set(x, y, size * 2, size * 2);
			entry.bounded = true;

			point.release();
		}

		middle.release();
	}

	private void loadTimers(GameState state) {
		clearTimers();

		if (state.primaryKeys != null) {
			primaryKey = state.primaryKeys.copy();
		}
		if (state.secondaryKeys != null) {
			secondaryKey = state.secondaryKeys.copy();
		}

		// The phase starts at 1 so that the first cycleStep without a runnable primary entry
		// reaches 0; the timer starts disabled.
		phase = 1;
		phaseLimit = 3;
		phaseTimer = -1;
	}

	private void clearTimers() {
		if (primaryKey != null) {
			primaryKey.release();
			primaryKey = null;
		}
		if (secondaryKey != null) {
			secondaryKey.release();
			secondaryKey = null;
		}
	}

	/**
	 * True while the secondary or the primary entry is queued; new primary prompts wait until both
	 * have fired or been released.
	 */
	private boolean anyPending() {
		if (secondaryKey != null && isReady(secondaryKey)) {
			return true;
		}

		if (primaryKey != null && isReady(primaryKey)) {
			return true;
		}

		return false;
	}

	/**
	 * While playing, queues the primary entry aimed at the hit holder. It uses level 1 when
	 * canSpend holds, which skips the paused check and starts the cooldown at baseLevel, and level
	 * 0 otherwise. A fast host gets a 10000 ms hold. phase is reset to 0 once the guards pass,
	 * even if acquiring fails.
	 */
	private void handleFirstHit(PooledHolder holder) {
		if (primaryKey == null) {
			return;
		}
		if (!canUseAt(primaryKey, 1)) {
			return;
		}

		if (!host.isPlaying()) {
			return;
		}

		if (holder == null) {
			return;
		}
		if (holder.state.isNegated()) {
			return;
		}

		if (anyPending()) {
			return;
		}

		boolean spend = canSpend();
		Entry entry = acquireTyped(primaryKey, spend ? 1 : 0, holder.state.code, holder.state.index);
		if (entry != null) {
			if (spend) {
				if (host.isFast()) {
					entry.hold = true;
					entry.holdTime = 10000;
				}
			}
		}
		phase = 0;
	}

	/**
	 * Mirrors handleFirstHit for when the host is not playing. Only items of kind 'x' with a
	 * non-negative index count.
	 */
	private void handleSceneHit(SceneLayer layer) {
		if (primaryKey == null) {
			return;
		}
		if (!canUseAt(primaryKey, 1)) {
			return;
		}
		if (host.isPlaying()) {
			return;
		}

		if (!(layer instanceof PooledItemView)) {
			return;
		}

		PooledItemView item = (PooledItemView) layer;
		char kind = item.getKind();
		if (kind != 'x') {
			return;
		}
		int targetIndex = item.getIndex();
		if (targetIndex < 0) {
			return;
		}

		if (anyPending()) {
			return;
		}

		boolean spend = canSpend();
		Entry entry = acquireTyped(primaryKey, spend ? 1 : 0, kind, targetIndex);
		if (entry != null) {
			if (spend) {
				if (host.isFast()) {
					entry.hold = true;
					entry.holdTime = 10000;
				}
			}
		}
		phase = 0;
	}

	private boolean canSpend() {
		if (primaryKey == null) {
			return false;
		}

		GameScreen screen = host.getGameScreen();
		if (screen.hasValue(null)) {
			return false;
		}

		if (host.getActiveCount() > 0) {
			return false;
		}

		if (host.isCharged()) {
			return false;
		}

		return true;
	}

	/**
	 * When canSpend holds, it sets the primary bit, lowers phaseLimit to 2 and starts a 20000 ms
	 * timer; otherwise it restores limit 3 and disables the timer.
	 */
	private void resetCounter() {
		phase = 1;

		if (canSpend()) {
			setFlag(primaryKey, true);
			phaseLimit = 2;
			phaseTimer = 20000;
		} else {
			phaseLimit = 3;
			phaseTimer = -1;
		}
	}

	/**
	 * Runs only while the timer is positive. On expiry, the timer is rearmed only if canSpend
	 * still holds; otherwise it stays at or below 0 and further ticks return at once. With 1000 ms
	 * ticks, a rearmed timer expires every 20 ticks.
	 */
	private void tickCounter(int dtMs) {
		if (phaseTimer <= 0) {
			return;
		}

		phaseTimer -= dtMs;
		if (phaseTimer > 0) {
			return;
		}

		if (canSpend()) {
			phaseTimer = 20000;
			flushQueued(false, false);
		}
	}

	/**
	 * Walks the host's active holders in order and queues a typed entry for the first one that
	 * acquireTyped accepts. A negated holder ends the walk with nothing queued. preferShort uses
	 * the secondary key when one is set. Both levels used here start with no cooldown.
	 */
	private void flushQueued(boolean allowSpend, boolean preferShort) {
		if (anyPending()) {
			return;
		}

		boolean spend = allowSpend & canSpend();
		PooledList list = host.getActiveList();
		if (!list.isEmpty()) {
			PooledIterator it = list.iterator();
			while (it.hasNext()) {
				PooledHolder c = (PooledHolder) it.next();
				if (c.state.isNegated()) {
					it.release();
					list.release();
					return;
				}

				PooledText key = null;
				if (preferShort) {
					key = secondaryKey;
				}
				if (key == null) {
					key = primaryKey;
				}

				Entry entry = acquireTyped(key, spend ? 3 : 2, c.state.code, c.state.index);
				if (entry == null) {
					continue;
				}
				if (spend && host.isFast()) {
					entry.hold = true;
					entry.holdTime = 10000;
				}
				break;
			}
			it.release();
		}
		list.release();

		if (phaseTimer > 0) {
			phaseTimer = 20000;
		}
	}

	/**
	 * Clears the primary bit. phase climbs by one up to 2 while canSpend holds, and otherwise
	 * jumps to phaseLimit. A running timer is rearmed.
	 */
	private void afterAction(PooledHolder holder) {
		if (holder == null) {
			return;
		}

		setFlag(primaryKey, false);

		if (canSpend()) {
			if (phase < 2) {
				phase += 1;
			}
		} else {
			phase = phaseLimit;
		}

		if (phaseTimer > 0) {
			phaseTimer = 20000;
		}
	}

	/**
	 * While the primary entry cannot run, each call counts phase down, and only the call that
	 * reaches 0 refills it from phaseLimit and goes on to flush. The limit then grows by 1 up to 3
	 * when canSpend holds, and by 2 up to 11 otherwise. For example, with phase 1 and limit 3
	 * without spend, the first call flushes and sets phase 3 and limit 5; the next flush is three
	 * calls later.
	 */
	private void cycleStep(boolean allowSpend, boolean preferShort) {
		if (primaryKey == null && secondaryKey == null) {
			return;
		}

		if (!isActivatable(primaryKey)) {
			phase -= 1;
			if (phase > 0) {
				return;
			}

			phase = phaseLimit;
			if (canSpend()) {
				phaseLimit += 1;
				if (phaseLimit >= 3) {
					phaseLimit = 3;
				}
			} else {
				phaseLimit += 2;
				if (phaseLimit >= 11) {
					phaseLimit = 11;
				}
			}
		}

		flushQueued(allowSpend, preferShort);
	}

	private void advanceForward() {
		cycleStep(true, true);
	}

	private void advanceBackward() {
		cycleStep(true, false);
	}

	private void loadBuffers(GameState state) {
		clearBuffers();

		if (state.timerKeys != null) {
			timerKey = state.timerKeys.copy();
		}

		timerCount = 1;
		timerLimit = 3;
	}

	private void clearBuffers() {
		if (timerKey != null) {
			timerKey.release();
			timerKey = null;
		}
	}

	/**
	 * Same countdown scheme as cycleStep, with growth of 2 capped at 11. The entry is queued at
	 * level 2, which checks only the paused state and starts with no cooldown.
	 */
	private void stepTimer() {
		if (timerKey == null) {
			return;
		}
		if (!isActivatable(timerKey)) {
			timerCount -= 1;
			if (timerCount > 0) {
				return;
			}

			timerCount = timerLimit;
			timerLimit += 2;
			if (timerLimit >= 11) {
				timerLimit = 11;
			}
		}

		acquire(timerKey, 2);
	}

	private void resetTimer() {
		timerCount = timerLimit;
	}

	private void loadRoutes(GameState state) {
		clearRoutes();

		if (state.routeKeys != null) {
			routeKey = state.routeKeys.copy();
		}
		if (state.routeKeysAlt != null) {
			routeKeyAlt = state.routeKeysAlt.copy();
		}
	}

	private void clearRoutes() {
		if (routeKey != null) {
			routeKey.release();
			routeKey = null;
		}
		if (routeKeyAlt != null) {
			routeKeyAlt.release();
			routeKeyAlt = null;
		}
	}

	/**
	 * Only codes passing Sequencer.isSkipped map to a key: 'b' to routeKey and 'm' to routeKeyAlt.
	 * Anything else gives null.
	 */
	private PooledText pickByCode(char code) {
		if (!Sequencer.isSkipped(code)) {
			return null;
		}

		PooledText key = null;
		switch (code) {
			case 'b':
				key = routeKey;
				break;
			case 'm':
				key = routeKeyAlt;
				break;
			default:
				break;
		}
		return key;
	}

	/**
	 * Only negated holders are routed, and while not playing only those with code 'm'.
	 */
	private void routeByDevice(PooledHolder holder) {
		if (holder == null) {
			return;
		}
		if (!holder.state.isNegated()) {
			return;
		}

		if (!host.isPlaying()) {
			if (holder.state.code != 'm') {
				return;
			}
		} else {
			if (!holder.state.isNegated()) {
				return;
			}
		}

		PooledText key = pickByCode(holder.state.code);
		if (key == null) {
			return;
		}

		acquireTyped(key, 0, holder.state.code, holder.state.index);
	}

	/**
	 * The item's code must pass both isPrimary here and isSkipped inside pickByCode. Index -1 lets
	 * acquireTyped resolve the slot.
	 */
	private void handleSceneTap(SceneLayer layer) {
		if (host.isPlaying()) {
			return;
		}

		if (!(layer instanceof PooledItemView)) {
			return;
		}

		char code = ((PooledItemView) layer).getKind();

		if (!Sequencer.isPrimary(code)) {
			return;
		}

		PooledText key = pickByCode(code);
		if (key == null) {
			return;
		}

		acquireTyped(key, 0, code, -1);
	}

	private void clearPath(PooledHolder holder) {
		if (holder == null) {
			return;
		}

		PooledText key = pickByCode(holder.state.code);
		if (key == null) {
			return;
		}

		setFlag(key, false);
	}

	private void loadHidden(GameState state) {
		clearHidden();

		if (state.hiddenKeys != null) {
			hiddenKey = state.hiddenKeys.copy();
		}
	}

	private void clearHidden() {
		if (hiddenKey != null) {
			hiddenKey.release();
			hiddenKey = null;
		}
	}

	/**
	 * Only scrollable items trigger the hidden prompt, and code 'j' with index -1 is resolved
	 * through the sequencer.
	 */
	private void handleHintPress(SceneLayer layer) {
		if (!(layer instanceof PooledItemView)) {
			return;
		}
		if (!((PooledItemView) layer).isScrollable()) {
			return;
		}

		if (!isActivatable(hiddenKey)) {
			return;
		}

		acquireTyped(hiddenKey, 0, 'j', -1);
	}

	private void handleHintRelease(SceneLayer layer) {
		if (!(layer instanceof PooledItemView)) {
			return;
		}
		if (!((PooledItemView) layer).isScrollable()) {
			return;
		}

		setFlag(hiddenKey, false);
	}

	private void loadIndex(GameState state) {
		clearIndex();

		// The map is created even when the state has no indexes, so refreshIndex still runs its
		// lookup and leaves selectionKey null.
		indexMap = ObjectMap.obtain();

		if (state.indexes != null) {
			PooledIterator it = state.indexes.iterator();
			while (it.hasNext()) {
				PooledText key = (PooledText) it.next();
				PooledText value = (PooledText) state.indexes.get(key);
				if (value == null) {
					continue;
				}
				indexMap.put(key.copy(), value.copy());
			}
			it.release();
		}

		refreshIndex();
	}

	private void clearIndex() {
		if (selectionKey != null) {
			selectionKey.release();
			selectionKey = null;
		}

		if (indexMap != null) {
			indexMap.clear();
			indexMap.release();
			indexMap = null;
		}
	}

	/**
	 * Looks up the host's index value, as text, in indexMap. The result is copied so selectionKey
	 * is released independently of the map's value. A negative value leaves the selection null.
	 */
	private void refreshIndex() {
		if (selectionKey != null) {
			selectionKey.release();
			selectionKey = null;
		}
		if (indexMap != null) {
			int current = host.getIndexValue();
			if (current >= 0) {
				PooledText lookup = TextUtil.valueOf(current);
				selectionKey = (PooledText) indexMap.get(lookup);
				lookup.release();
				if (selectionKey != null) {
					selectionKey = selectionKey.copy();
				}
			}
		}
	}

	private void handleWait(Cursor cursor) {
		if (cursor == null) {
			return;
		}
		if (!isActivatable(selectionKey)) {
			return;
		}

		if (host.getActiveCount() <= 0) {
			return;
		}
		if (cursor.countPending() >= 2) {
			return;
		}
		if (host.getLimit() <= 0) {
			return;
		}

		// A host that is not fast needs at least 12 from countOf and at most 8 from countOther; a
		// fast host needs at most 12 and at most 4.
		if (!host.isFast()) {
			if (host.countOf(false) < 12) {
				return;
			}
			if (host.countOther(true) > 8) {
				return;
			}
		} else {
			if (host.countOf(false) > 12) {
				return;
			}
			if (host.countOther(true) > 4) {
				return;
			}
		}

		Entry entry = acquire(selectionKey, 0);
		if (entry != null) {
			PanelController panel = host.getPanel();
			// The entry becomes a bounded box (kind 2) only when the panel accepts its bounds.
			if (panel != null && panel.handleTouch(entry.bounds)) {
				entry.kind = 2;
				entry.bounded = true;
			}
		}
	}

	/**
	 * Remembers the previous key (the selection, or the screen's current text) as a copy, because
	 * refreshIndex releases the old selectionKey. If the new selection differs, its bit is set.
	 * The selection is then written back to the screen.
	 */
	public void syncSelection() {
		PooledText key = null;
		if (selectionKey != null) {
			key = selectionKey;
		}

		if (key == null) {
			key = host.getGameScreen().getCurrentText();
		}
		if (key != null) {
			key = key.copy();
		}

		refreshIndex();

		if (key != null) {
			if (selectionKey != null && !selectionKey.equals(key)) {
				setFlag(selectionKey, true);
			}
			key.release();
		}

		if (selectionKey != null) {
			host.getGameScreen().setCurrentText(selectionKey);
		}
	}

	private void releaseSelection() {
		setFlag(selectionKey, false);
	}

	private void loadCounts(GameState state) {
		clearCounts();

		if (state.countKeys != null) {
			countKey = state.countKeys.copy();
		}

		countLimit = state.countLimits;
		countAccum = 0;
		countAccumAlt = 0;
	}

	private void clearCounts() {
		if (countKey != null) {
			countKey.release();
			countKey = null;
		}
	}

	/**
	 * With nothing in play, countAccumAlt must first pass 50000 ms; it is reset only in
	 * loadCounts. countAccum then has to reach countLimit, after which it restarts and the density
	 * checks decide whether the count entry is queued. With countLimit 5000 and 1000 ms ticks, the
	 * check runs every fifth tick.
	 */
	private void tickCounts(int dtMs) {
		if (!isActivatable(countKey)) {
			return;
		}
		if (!hasHost()) {
			return;
		}
		if (host.isPaused()) {
			return;
		}

		int inPlay = host.getActiveCount();
		if (inPlay <= 0) {
			countAccumAlt += dtMs;
			if (countAccumAlt <= 50000) {
				return;
			}
		}

		countAccum += dtMs;
		if (countAccum < countLimit) {
			return;
		}
		countAccum = 0;

		if (!host.isFast()) {
			if (inPlay <= 0 && host.countOther(true) > 3) {
				return;
			}

			Cursor cursor = host.getFrontCursor();
			if (cursor != null && cursor.countPending() <= 1) {
				return;
			}
		} else {
			if (inPlay <= 1 && host.countOther(true) > 3) {
				return;
			}

			if (inPlay <= 0) {
				Cursor cursor = host.getFrontCursor();
				if (cursor != null && cursor.countPending() <= 5) {
					return;
				}
			} else {
				Cursor cursor = host.getFrontCursor();
				if (cursor != null && cursor.countPending() <= 3) {
					return;
				}
			}
		}

		acquire(countKey, 0);
	}

	/**
	 * Drops the count entry from the queue and restarts its interval.
	 */
	private void resetAfterFire() {
		releaseEntry(countKey);
		countAccum = 0;
	}

	private void releaseAfter() {
		setFlag(countKey, false);
	}

	private void resetProgress() {
		reserved();
		elapsed = 0;
	}

	private void reserved() {}

	private void addElapsed(int dtMs) {
		elapsed += dtMs;
		if (elapsed >= elapsedLimit) {
			elapsed = 0;
			tickBoth(elapsedLimit);
		}
	}

	/**
	 * The timed counters advance only while the host is muted.
	 */
	private void tickBoth(int dtMs) {
		if (host.isMuted()) {
			tickCounter(dtMs);
			tickCounts(dtMs);
		}
	}

	public void restart() {
		playFirst();
		resetCounter();
	}

	public void onPause() {}

	public void onResume() {}

	/**
	 * Nothing runs unless the host has messages; each of the five handlers then gets the same
	 * cursor and layer and filters them itself.
	 */
	public void onUpdate(Cursor cursor, SceneLayer layer) {
		if (!host.hasMessages()) {
			return;
		}
		handleCursor(cursor);
		handleWait(cursor);
		handleHintPress(layer);
		handleSceneTap(layer);
		handleSceneHit(layer);
	}

	public void onStart(PooledHolder holder) {}

	public void onHit(PooledHolder holder) {
		routeByDevice(holder);
		handleFirstHit(holder);
	}

	public void onMove(PooledHolder holder) {
		stepTimer();
	}

	public void onSkip(PooledHolder holder) {
		advanceForward();
	}

	/**
	 * Order matters: the pointer page is updated and the route bit cleared before afterAction
	 * adjusts phase, and the count entry is dropped last.
	 */
	public void onDone(PooledHolder holder) {
		resetTimer();
		dispatchOff(holder);
		clearPath(holder);
		afterAction(holder);
		resetAfterFire();
	}

	public void onLeave(PooledHolder holder) {
		dispatchOn(holder);
	}

	public void onStep() {
		notifyTarget();
	}

	public void onRepeat() {
		notifyTarget();
		playThird();
	}

	public void onLoad() {
		notifyTarget();
	}

	public void onRestore() {
		notifyTarget();
		releaseSelection();
	}

	public void onEnd(Cursor cursor, SceneLayer layer) {
		handleHintRelease(layer);
	}

	public void onWait() {
		advanceBackward();
	}

	public void onCancel() {
		releaseAfter();
	}

	public static Controller obtain(ScreenView host) {
		Controller controller = (Controller) pool.take();
		controller.host = host;
		return controller;
	}

	public void recycle() {
		pool.give(this);
	}

	@Override
	public void dispose() {
		disposed = true;
	}

	@Override
	public void cleanup() {
		resetAll();
		host = null;
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the message.
	 */
	static Class loadClass(String n) {
		try {
			return Class.forName(n);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * Texts of length 0 or of 2 or more come back unchanged; only a single-character text has its
	 * character XORed with 0x4f. The loop never repeats, because a non-empty array either returns
	 * or leaves it.
	 */
	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 0) return chars;
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x4f;
		return chars;
	}

	// XORs every character with a five-value repeating key.
	private static String loadKey(char[] chars) {
		// Works in place on the given array; character n uses the key at position n % 5, and the
		// result is interned so equal texts share one String.
		int n = 0;
		if (chars.length > 0) do {
			int key;
			switch (n % 5) {
				case 0:
					key = 7;
					break;
				case 1:
					key = 14;
					break;
				case 2:
					key = 66;
					break;
				case 3:
					key = 91;
					break;
				default:
					key = 79;
					break;
			}
			chars[n] ^= key;
			n++;
		} while (n < chars.length);
		return new String(chars).intern();
	}

}
