/*
 * Builds a path of sampled points from a command string of move digits '0' to '8' and letter
 * markers. It stores each point's position, an interpolation point, a heading angle in degrees and
 * that angle's sine and cosine in parallel arrays. Queries then blend between neighbouring slots
 * using a fixed-point cursor whose integer part is the slot index and whose fraction is the blend
 * weight. Instances come from a shared ObjectPool and follow a set order of calls. The no-arg
 * initialize creates the arrays and marks, the parameterized initialize loads a path and calls
 * rebuild, reset drops it, and dispose releases everything. A CollisionChecker decides which
 * points count as hits.
 */
package app.ui;

import neat.fixed.FixedPoint;
import neat.fixed.FixedValue;
import neat.fixed.plane.Geometry;
import neat.fixed.plane.Vec2;
import neat.fixed.space.Vec3;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.PooledList;
import neat.util.PooledText;
import neat.util.TextBuilder;

public class LayerRenderer implements Poolable {

	/**
	 * True only between a parameterized initialize with non-null commands and the next reset;
	 * indexAt, clampSet, isInside and clipTo throw messages[0] while it is false.
	 */
	private boolean ready;
	private FixedPoint lengthLimit = null;
	private CollisionChecker checker = null;
	private Vec3 origin = null;
	private PooledText commands = null;
	private PooledText rawCommands = null;
	private int kind;

	private int headCount;
	private int tailCount;

	private boolean smooth;
	/**
	 * Number of filled slots: one for the origin, one per move digit (including any '8' that
	 * smoothing inserts), plus headCount and tailCount padding slots.
	 */
	private int count;

	private long[] pointsA = null;
	private long[] pointsB = null;
	private long[] pointsC = null;
	/**
	 * During the walk in rebuild these hold the unit step leaving each point, and the padding
	 * passes read them as steps. copyBase and subdivide later replace them with positions, which
	 * evaluate interpolates.
	 */
	private long[] ctrlA = null;
	private long[] ctrlB = null;
	private long[] ctrlC = null;
	private long[] angles = null;
	private long[] sinTable = null;
	private long[] cosTable = null;
	/**
	 * One marker per slot. 'd' and 'e' record startMarks and endMarks, 'm' slots are collected
	 * into pathList, and 'p' marks a plain point.
	 */
	private char[] segmentTypes = null;
	private FixedPoint startMarks = null;
	private FixedPoint endMarks = null;
	private FixedPoint limitMark = null;
	private FixedPoint firstHit = null;
	private FixedPoint lastHit = null;
	private PooledList pathList = null;

	/**
	 * Every query overwrites these, so two queries on one instance must not overlap, and
	 * evaluateOffset relies on each helper it calls leaving its own scratch fields alone.
	 */
	private FixedPoint scratchCursor = null;
	private Vec3 scratchPointA = null;
	private Vec3 scratchPointB = null;
	private FixedPoint scratchValA = null;
	private FixedPoint scratchValB = null;
	private FixedPoint scratchAngle = null;

	/**
	 * One pool shared by every instance, created in the static block and used by obtain and
	 * recycle.
	 */
	private static ObjectPool pool;
	private static String[] messages;

	/**
	 * Calls reset first so the previous path's pooled objects are released. A null cmd then leaves
	 * the renderer not ready. The command text is copied, so the caller keeps its own cmd.
	 */
	public void initialize(int kind, int x, int y, PooledText cmd, int headCount,
			int tailCount, boolean smooth, int limit) {
		reset();
		if (cmd == null) {
			return;
		}
		ready = true;
		this.kind = kind;
		origin = Vec3.obtain();
		origin.set(x, y, 0L);
		commands = cmd.copy();
		this.headCount = headCount;
		this.tailCount = tailCount;
		this.smooth = smooth;
		lengthLimit = FixedPoint.obtain();
		lengthLimit.setFromLong(limit);
		rebuild();
	}

	/**
	 * Does nothing unless ready. The closing rebuild runs with commands null, so it only sets
	 * count to 0, sets every mark to -1 and empties pathList.
	 */
	public void reset() {
		if (!ready) {
			return;
		}
		ready = false;
		if (origin != null) {
			origin.release();
			origin = null;
		}
		if (lengthLimit != null) {
			lengthLimit.release();
			lengthLimit = null;
		}
		if (commands != null) {
			commands.release();
			commands = null;
		}
		if (rawCommands != null) {
			rawCommands.release();
			rawCommands = null;
		}
		rebuild();
	}

	public int getKind() {
		return kind;
	}

	/**
	 * Requires the no-arg initialize to have created the marks and pathList, and a checker to be
	 * set once commands exist. Steps run in this order: smooth the commands, count the slots, walk
	 * the moves, pad the head and tail, compute the angles and trig tables, then find the marks
	 * and hits.
	 */
	private void rebuild() {
		count = 0;
		startMarks.setFromLong(-1L);
		endMarks.setFromLong(-1L);
		limitMark.setFromLong(-1L);
		firstHit.setFromLong(-1L);
		lastHit.setFromLong(-1L);
		pathList.clear();
		pathList.setSize(0);
		if (commands == null) {
			return;
		}
		int cmdLen = commands.length();
		if (cmdLen == 0) {
			return;
		}
		// rawCommands keeps the unsmoothed text, so later rebuilds skip this pass instead of
		// inserting '8's a second time.
		if (smooth && rawCommands == null) {
			// insert '8' after some diagonal moves to even out the path speed
			TextBuilder builder = TextBuilder.obtain();
			long diagCost = FixedPoint.encodeParts(1, 412);
			long orthCost = FixedPoint.encodeParts(1, 0);
			FixedPoint.encodeParts(0, 5);
			FixedPoint budget = FixedPoint.obtain();
			for (int i = 0; i < cmdLen; i++) {
				char cmd = commands.charAt(i);
				if (cmd < '0' || cmd > '8') {
					builder.append(cmd);
					continue;
				}
				boolean keep = false;
				switch (cmd) {
					case 48: // '0'
					case 50: // '2'
					case 53: // '5'
					case 55: // '7'
						// Every move then subtracts orthCost. Orthogonal moves therefore leave the
						// budget unchanged, diagonal moves raise it by diagCost minus orthCost,
						// and '8' lowers it by orthCost.
						budget.addLong(diagCost);
						keep = true;
						break;

					case 49: // '1'
					case 51: // '3'
					case 52: // '4'
					case 54: // '6'
						budget.addLong(orthCost);
						break;

					default:
						break;
				}
				budget.subtractLong(orthCost);
				if (budget.isAtMostLong(0L) || !keep) {
					builder.append(cmd);
					continue;
				}
				// An '8' is inserted only when the output length is a multiple of 3; for a
				// diagonal as the very first command the builder is empty, so it qualifies. The
				// inserted '8' adds a slot with no displacement, and its cost comes off the
				// budget.
				if (builder.length() % 3 != 0) {
					builder.append(cmd);
					continue;
				}
				budget.subtractLong(orthCost);
				builder.append(cmd);
				builder.append('8');
			}

			budget.release();
			rawCommands = commands;
			commands = builder.build();
			cmdLen = commands.length();
		}
		// The origin takes one slot before any move. For "44e" with no padding, count becomes 3.
		count++;
		for (int i = 0; i < cmdLen; i++) {
			char cmd = commands.charAt(i);
			if (cmd >= '0' && cmd <= '8') {
				count++;
			}
		}

		count += headCount + tailCount;
		// The arrays are allocated with 5000 slots in the no-arg initialize. A longer path throws
		// messages[1] with the count appended.
		if (pointsA.length < count) {
			throw new RuntimeException((new StringBuffer(messages[1])).append(
					count).toString());
		}
		// Each pass writes the current position into slot curIdx with the pending segType. A
		// letter command only sets segType for the next point and does not advance. Any letter
		// other than 'd' or 'e' stays in effect for all later points until another letter replaces
		// it.
		char segType = 'p';
		int curIdx = headCount;
		Vec3 pos = Vec3.obtain();
		pos.set(origin);
		Vec3 step = Vec3.obtain();
		for (int cmdIdx = 0;; cmdIdx++) {
			pointsA[curIdx] = pos.x.rawValue();
			pointsB[curIdx] = pos.y.rawValue();
			pointsC[curIdx] = pos.z.rawValue();
			ctrlA[curIdx] = 0L;
			ctrlB[curIdx] = 0L;
			ctrlC[curIdx] = 0L;
			segmentTypes[curIdx] = segType;
			if (segType == 'd') {
				if (startMarks.equalsLong(-1L)) {
					startMarks.setFromLong(curIdx);
				}
				segType = 'p';
			} else if (segType == 'e') {
				if (endMarks.equalsLong(-1L)) {
					endMarks.setFromLong(curIdx);
				}
				segType = 'p';
				if (cmdIdx >= cmdLen) {
					break;
				}
			}
			// If no 'e' was seen, one more pass rewrites the final slot as 'e' without advancing.
			// For "4": slot 0 holds the origin, slot 1 holds the origin plus (1,0). Slot 1 is then
			// rewritten as 'e', endMarks becomes 1, and the loop breaks.
			if (cmdIdx >= cmdLen) {
				if (!endMarks.equalsLong(-1L)) {
					break;
				}
				segType = 'e';
				continue;
			}
			char cmd = commands.charAt(cmdIdx);
			boolean isMove = cmd >= '0' && cmd <= '8';
			if (!isMove) {
				segType = cmd;
				continue;
			}
			step.reset();
			// Digits map to unit steps on a 3x3 grid: '0' (-1,-1), '1' (0,-1), '2' (1,-1), '3'
			// (-1,0), '4' (1,0), '5' (-1,1), '6' (0,1), '7' (1,1) and '8' (0,0).
			switch (cmd) {
				case 48: // '0'
					step.x.setFromLong(-1L);
					step.y.setFromLong(-1L);
					break;

				case 49: // '1'
					step.y.setFromLong(-1L);
					break;

				case 50: // '2'
					step.x.setFromLong(1L);
					step.y.setFromLong(-1L);
					break;

				case 51: // '3'
					step.x.setFromLong(-1L);
					break;

				case 52: // '4'
					step.x.setFromLong(1L);
					break;

				case 53: // '5'
					step.x.setFromLong(-1L);
					step.y.setFromLong(1L);
					break;

				case 54: // '6'
					step.y.setFromLong(1L);
					break;

				default:
					if (cmd == '8') {
						step.x.setFromLong(0L);
						step.y.setFromLong(0L);
					} else if (cmd == '7') {
						step.x.setFromLong(1L);
						step.y.setFromLong(1L);
					}
					break;
			}
			ctrlA[curIdx] = step.x.rawValue();
			ctrlB[curIdx] = step.y.rawValue();
			ctrlC[curIdx] = step.z.rawValue();
			pos.add(step);
			curIdx++;
		}

		// curIdx was not advanced on the final 'e' pass, so it is the index of the last written
		// slot.
		limitMark.setFromLong(curIdx);
		pos.release();
		step.release();
		Vec3 carry = Vec3.obtain();
		Vec3 carryStep = Vec3.obtain();
		// Fills the head backwards, because each slot is its successor minus a step, and the
		// successor must already be set. Each step is copied from the slot ten places later.
		if (headCount > 0) {
			int i = headCount - 1;
			do {
				int src = i + 10;
				segmentTypes[i] = 'p';
				ctrlA[i] = ctrlA[src];
				ctrlB[i] = ctrlB[src];
				ctrlC[i] = ctrlC[src];
				carry.x.setRaw(pointsA[i + 1]);
				carry.y.setRaw(pointsB[i + 1]);
				carry.z.setRaw(pointsC[i + 1]);
				carryStep.x.setRaw(ctrlA[i]);
				carryStep.y.setRaw(ctrlB[i]);
				carryStep.z.setRaw(ctrlC[i]);
				carry.sub(carryStep);
				pointsA[i] = carry.x.rawValue();
				pointsB[i] = carry.y.rawValue();
				pointsC[i] = carry.z.rawValue();
			} while (--i >= 0);
		}
		// Starts at the last command point, recomputing it from its predecessor and marking it
		// 'p', then extends forward. Each new point is the previous point plus the previous step,
		// where each step is copied from ten slots earlier (or slot 0). With a tail present,
		// limitMark moves to the last slot.
		if (tailCount > 0) {
			limitMark.setFromLong(count - 1);
			for (int i = count - tailCount - 1; i < count; i++) {
				int dst = Math.max(0, i - 10);
				segmentTypes[i] = 'p';
				ctrlA[i] = ctrlA[dst];
				ctrlB[i] = ctrlB[dst];
				ctrlC[i] = ctrlC[dst];
				carry.x.setRaw(pointsA[i - 1]);
				carry.y.setRaw(pointsB[i - 1]);
				carry.z.setRaw(pointsC[i - 1]);
				carryStep.x.setRaw(ctrlA[i - 1]);
				carryStep.y.setRaw(ctrlB[i - 1]);
				carryStep.z.setRaw(ctrlC[i - 1]);
				carry.add(carryStep);
				pointsA[i] = carry.x.rawValue();
				pointsB[i] = carry.y.rawValue();
				pointsC[i] = carry.z.rawValue();
			}
		}
		carry.release();
		carryStep.release();
		if (startMarks.equalsLong(-1L)) {
			startMarks.setFromLong(0L);
		}
		if (endMarks.equalsLong(-1L)) {
			endMarks.setFromLong(count - 1);
		}
		// The jump shrinks by halves near the end. For count 40 the sampled indices are 0, 32, 36,
		// 38 and 39. subdivide fills in the slots between each pair of consecutive samples.
		if (smooth) {
			// sample every stride-th point and interpolate the ones between
			int stride = 32;
			int dirtyFrom = -1;
			int i = 0;
			do {
				copyBase(i);
				computeAngle(i, stride);
				if (dirtyFrom >= 0) {
					subdivide(dirtyFrom, i);
				}
				dirtyFrom = i;
				while (true) {
					i += stride;
					if (i < count || stride == 1) {
						break;
					}
					i -= stride;
					stride >>= 1;
				}
			} while (i < count);
		} else {
			// Without smoothing, every slot keeps its own position and gets an angle measured over
			// a window of 8 points.
			for (int i = 0; i < count; i++) {
				copyBase(i);
				computeAngle(i, 8);
			}
		}
		for (int i = 0; i < count; i++) {
			computeTrig(i);
		}
		// Each 'm' slot adds one pooled FixedPoint holding its index to pathList.
		for (int i = 0; i < count; i++) {
			if (segmentTypes[i] == 'm') {
				FixedPoint snap = FixedPoint.obtain();
				snap.setFromLong(i);
				pathList.add(snap);
			}
		}
		// firstHit is the first slot the checker accepts, or 0 if none. lastHit is the last
		// accepted slot, or count - 1 if none, and is raised to firstHit if it falls below it.
		Vec3 cursor = Vec3.obtain();
		for (int i = 0; i < count; i++) {
			cursor.x.setRaw(pointsA[i]);
			cursor.y.setRaw(pointsB[i]);
			cursor.z.setRaw(pointsC[i]);
			if (checker.accepts(this, cursor)) {
				firstHit.setFromLong(i);
				break;
			}
		}

		cursor.release();
		if (firstHit.equalsLong(-1L)) {
			firstHit.setFromLong(0L);
		}
		cursor = Vec3.obtain();
		for (int i = count - 1; i >= 0; i--) {
			cursor.x.setRaw(pointsA[i]);
			cursor.y.setRaw(pointsB[i]);
			cursor.z.setRaw(pointsC[i]);
			if (checker.accepts(this, cursor)) {
				lastHit.setFromLong(i);
				break;
			}
		}

		cursor.release();
		if (lastHit.equalsLong(-1L)) {
			lastHit.setFromLong(count - 1);
		} else if (lastHit.isLessThan(firstHit)) {
			lastHit.assign(firstHit);
		}
	}

	private void copyBase(int idx) {
		ctrlA[idx] = pointsA[idx];
		ctrlB[idx] = pointsB[idx];
		ctrlC[idx] = pointsC[idx];
	}

	/**
	 * The window of width stride is centred on idx, then shifted to fit inside [0, count-1]. For
	 * count 10, idx 9 and stride 8, the window becomes 1 to 9. The angle is that of the xy
	 * difference between the window's two ends.
	 */
	private void computeAngle(int idx, int stride) {
		int lower;
		boolean overflow = (lower = idx - stride / 2) < 0;
		if (overflow) {
			lower = 0;
		}
		int upper;
		overflow = (upper = lower + stride) >= count;
		if (overflow) {
			upper = count - 1;
			lower = upper - stride;
			if (lower < 0) lower = 0;
		}
		Vec2 dir = Vec2.obtain();
		dir.x.setRaw(pointsA[lower]);
		dir.y.setRaw(pointsB[lower]);
		Vec2 scratch = Vec2.obtain();
		scratch.x.setRaw(pointsA[upper]);
		scratch.y.setRaw(pointsB[upper]);
		scratch.sub(dir);
		FixedPoint angle = Geometry.angleOf(scratch.x, scratch.y);
		dir.release();
		scratch.release();
		angles[idx] = angle.rawValue();
		angle.release();
	}

	/**
	 * Writes the midpoint slot as the average of the two end slots, then recurses into each half
	 * until the ends are adjacent. Sample gaps are at most 32 slots, so the recursion stays
	 * shallow.
	 */
	private void subdivide(int from, int to) {
		int mid = (from + to) / 2;
		if (mid <= from || mid >= to) {
			return;
		}
		Vec2 ctrlHigh = Vec2.obtain();
		ctrlHigh.x.setRaw(ctrlA[from]);
		ctrlHigh.y.setRaw(ctrlB[from]);
		Vec2 ctrlLow = Vec2.obtain();
		ctrlLow.x.setRaw(ctrlA[to]);
		ctrlLow.y.setRaw(ctrlB[to]);
		ctrlHigh.add(ctrlLow);
		ctrlHigh.scale(FixedPoint.HALF);
		ctrlA[mid] = ctrlHigh.x.rawValue();
		ctrlB[mid] = ctrlHigh.y.rawValue();
		ctrlHigh.release();
		ctrlLow.release();
		FixedPoint cHigh = FixedPoint.obtain();
		cHigh.setRaw(ctrlC[from]);
		FixedPoint cLow = FixedPoint.obtain();
		cLow.setRaw(ctrlC[to]);
		cHigh.add(cLow);
		cHigh.divideLong(2L);
		ctrlC[mid] = cHigh.rawValue();
		cHigh.release();
		cLow.release();
		// average the two angles along the shorter arc
		FixedPoint aHigh = FixedPoint.obtain();
		aHigh.setRaw(angles[from]);
		FixedPoint aLow = FixedPoint.obtain();
		aLow.setRaw(angles[to]);
		FixedPoint delta = FixedPoint.obtain();
		delta.assign(aLow).subtract(aHigh);
		// Adding 360 to the lower angle keeps the average on the short arc. For 350 and 10: the
		// gap of 340 exceeds 180, so 10 becomes 370, the half gap is 10, and 360 mod 360 gives 0.
		if (delta.isNegative()) {
			delta.negate();
			if (delta.isGreaterThanLong(180L)) {
				aLow.addLong(360L);
			}
		} else if (delta.isGreaterThanLong(180L)) {
			aHigh.addLong(360L);
		}
		delta.assign(aLow).subtract(aHigh);
		delta.divideLong(2L);
		aHigh.add(delta);
		aHigh.moduloLong(360L);
		if (aHigh.isNegative()) {
			aHigh.addLong(360L);
		}
		angles[mid] = aHigh.rawValue();
		aHigh.release();
		aLow.release();
		delta.release();
		subdivide(from, mid);
		subdivide(mid, to);
	}

	/**
	 * angles holds degrees, so each one is converted to radians before its sine and cosine are
	 * stored.
	 */
	private void computeTrig(int idx) {
		FixedPoint rad = FixedPoint.obtain();
		rad.setRaw(angles[idx]);
		rad.toRadians();
		FixedPoint s = FixedPoint.obtain();
		s.assign(rad).sin();
		sinTable[idx] = s.rawValue();
		s.release();
		FixedPoint c = FixedPoint.obtain();
		c.assign(rad).cos();
		cosTable[idx] = c.rawValue();
		c.release();
		rad.release();
	}

	/**
	 * Overwrites endMarks unless mark is null or already equal to it.
	 */
	public void addMark(FixedValue mark) {
		if (mark == null) {
			return;
		}
		if (endMarks.equalsValue(mark)) {
			return;
		}

		endMarks.assign(mark);
	}

	/**
	 * Floors the cursor and clamps the result to [0, count-1]. 3.7 gives 3, and -0.2 floors to -1,
	 * which becomes 0.
	 */
	private int indexAt(FixedValue pos) {
		if (!ready) {
			throw new RuntimeException(messages[0]);
		}
		scratchCursor.assign(pos);
		scratchCursor.floor();
		int idx = (int) scratchCursor.integerValue();
		if (idx < 0) {
			idx = 0;
		} else if (idx >= count) {
			idx = count - 1;
		}
		return idx;
	}

	private void clampSet(FixedPoint dst, int idx) {
		if (!ready) {
			throw new RuntimeException(messages[0]);
		}
		if (idx < 0) {
			idx = 0;
		} else if (idx >= count) {
			idx = count - 1;
		}
		dst.setFromLong(idx);
	}

	/**
	 * Accepts cursors from 0 to limitMark inclusive, and overwrites scratchCursor as it checks.
	 */
	public boolean isInside(FixedValue cursor) {
		if (!ready) {
			throw new RuntimeException(messages[0]);
		}
		scratchCursor.assign(cursor);
		if (scratchCursor.isLessThanLong(0L)
				|| scratchCursor.isGreaterThan(limitMark)) {
			return false;
		}
		return true;
	}

	/**
	 * Clamps the cursor in place; the result is false whenever a clamp was needed.
	 */
	public boolean clipTo(FixedPoint cursor) {
		if (!ready) {
			throw new RuntimeException(messages[0]);
		}
		if (cursor.isLessThanLong(0L)) {
			cursor.setFromLong(0L);
			return false;
		}
		if (cursor.isGreaterThan(limitMark)) {
			cursor.assign(limitMark);
			return false;
		}
		return true;
	}

	/**
	 * The interpolation weight is the cursor's fractional part: 3.25 gives 0.25. It is zero
	 * outside the path or at slot count - 1 and beyond.
	 */
	private long lengthAt(FixedValue cursor) {
		if (!isInside(cursor)) {
			return FixedPoint.ZERO.rawValue();
		}
		scratchCursor.assign(cursor);
		if (scratchCursor.isAtLeastLong(count - 1)) {
			return FixedPoint.ZERO.rawValue();
		} else {
			scratchCursor.setIntegerPart(0);
			return scratchCursor.rawValue();
		}
	}

	/**
	 * Blends linearly from slot idx to idx + 1. A cursor of 2.5 with x values 4 and 6 in those
	 * slots gives 5. The last slot is returned unblended.
	 */
	public void evaluate(Vec3 out, FixedValue cursor) {
		int idx = indexAt(cursor);
		scratchCursor.setRaw(lengthAt(cursor));
		scratchPointA.x.setRaw(ctrlA[idx]);
		scratchPointA.y.setRaw(ctrlB[idx]);
		scratchPointA.z.setRaw(ctrlC[idx]);
		if (idx == count - 1) {
			out.set(scratchPointA);
			return;
		}
		scratchPointB.x.setRaw(ctrlA[idx + 1]);
		scratchPointB.y.setRaw(ctrlB[idx + 1]);
		scratchPointB.z.setRaw(ctrlC[idx + 1]);
		out.set(scratchPointB);
		out.sub(scratchPointA);
		out.scale(scratchCursor);
		out.add(scratchPointA);
	}

	/**
	 * The two table values are blended straight, so the pair of sine and cosine results is not
	 * renormalized between slots.
	 */
	public void evaluateSin(FixedPoint out, FixedValue cursor) {
		int idx = indexAt(cursor);
		scratchCursor.setRaw(lengthAt(cursor));
		scratchValA.setRaw(sinTable[idx]);
		if (idx == count - 1) {
			out.assign(scratchValA);
			return;
		}
		scratchValB.setRaw(sinTable[idx + 1]);
		out.assign(scratchValB);
		out.subtract(scratchValA);
		out.multiply(scratchCursor);
		out.add(scratchValA);
	}

	public void evaluateCos(FixedPoint out, FixedValue cursor) {
		int idx = indexAt(cursor);
		scratchCursor.setRaw(lengthAt(cursor));
		scratchValA.setRaw(cosTable[idx]);
		if (idx == count - 1) {
			out.assign(scratchValA);
			return;
		}
		scratchValB.setRaw(cosTable[idx + 1]);
		out.assign(scratchValB);
		out.subtract(scratchValA);
		out.multiply(scratchCursor);
		out.add(scratchValA);
	}

	/**
	 * Blends along the shorter arc, just as subdivide does, and wraps the result into [0, 360).
	 */
	public void evaluateAngle(FixedPoint out, FixedValue cursor) {
		int idx = indexAt(cursor);
		scratchValA.setRaw(angles[idx]);
		if (idx == count - 1) {
			out.assign(scratchValA);
			return;
		}
		scratchValB.setRaw(angles[idx + 1]);
		scratchCursor.setRaw(lengthAt(cursor));
		out.assign(scratchValB).subtract(scratchValA);
		if (out.isNegative()) {
			out.negate();
			if (out.isGreaterThanLong(180L)) {
				scratchValB.addLong(360L);
			}
		} else if (out.isGreaterThanLong(180L)) {
			scratchValA.addLong(360L);
		}
		out.assign(scratchValB).subtract(scratchValA);
		out.multiply(scratchCursor);
		out.add(scratchValA);
		out.moduloLong(360L);
		if (out.isNegative()) {
			out.addLong(360L);
		}
	}

	/**
	 * Turns offset.x along the heading (cos, sin) and offset.y along its normal (-sin, cos), and
	 * copies z unchanged. At 90 degrees, offset (2,1) becomes (-1,2). With rotate false, the
	 * blended sine and cosine tables are used; with rotate true, the angle is blended first and
	 * its sine and cosine taken.
	 */
	public void evaluateOffset(Vec3 out, Vec3 offset, FixedValue cursor,
			boolean rotate) {
		if (!rotate) {
			FixedPoint sVal = scratchPointB.x;
			FixedPoint cVal = scratchPointB.y;
			evaluateSin(sVal, cursor);
			evaluateCos(cVal, cursor);
			Vec3 shifted = scratchPointA;
			shifted.x.assign(sVal).negate();
			shifted.y.assign(cVal);
			shifted.z.setFromLong(0L);
			shifted.scale(offset.y);
			out.set(shifted);
			shifted = scratchPointA;
			shifted.x.assign(cVal);
			shifted.y.assign(sVal);
			shifted.z.setFromLong(0L);
			shifted.scale(offset.x);
			out.add(shifted);
			out.z.set(offset.z);
		} else {
			FixedPoint ang = scratchAngle;
			evaluateAngle(ang, cursor);
			ang.toRadians();
			Vec3 shifted = scratchPointA;
			shifted.x.assign(ang).sin().negate();
			shifted.y.assign(ang).cos();
			shifted.z.setFromLong(0L);
			shifted.scale(offset.y);
			out.set(shifted);
			shifted = scratchPointA;
			shifted.x.assign(ang).cos();
			shifted.y.assign(ang).sin();
			shifted.z.setFromLong(0L);
			shifted.scale(offset.x);
			out.add(shifted);
			out.z.set(offset.z);
		}
	}

	public FixedValue getStartMarks() {
		return startMarks;
	}

	public FixedValue getEndMarks() {
		return endMarks;
	}

	public FixedValue getLimit() {
		return limitMark;
	}

	/**
	 * Only the integer part of offset shifts which point is tested, and the reported indices stay
	 * unshifted. out0 defaults to 0, out1 defaults to count - 1, and out1 is never left below
	 * out0.
	 */
	public void findRange(FixedPoint out0, FixedPoint out1,
			FixedPoint selectRadius, FixedPoint offset, boolean strict) {
		int ofs = (int) offset.integerValue();
		out0.setFromLong(0L);
		boolean pass = false;
		Vec3 cursor = Vec3.obtain();
		for (int i = 0; i < count; i++) {
			int shifted = i + ofs;
			if (shifted < 0) {
				continue;
			}
			if (shifted >= count) {
				break;
			}
			cursor.x.setRaw(pointsA[shifted]);
			cursor.y.setRaw(pointsB[shifted]);
			cursor.z.setRaw(pointsC[shifted]);
			pass = false;
			if (strict) {
				pass = checker.acceptsStrict(this, cursor, selectRadius);
			} else {
				pass = checker.acceptsWithin(this, cursor, selectRadius);
			}
			if (pass) {
				out0.setFromLong(i);
				break;
			}
		}

		cursor.release();
		out1.setFromLong(count - 1);
		cursor = Vec3.obtain();
		for (int i = count - 1; i >= 0; i--) {
			int shifted = i + ofs;
			if (shifted < 0) {
				break;
			}
			if (shifted < count) {
				cursor.x.setRaw(pointsA[shifted]);
				cursor.y.setRaw(pointsB[shifted]);
				cursor.z.setRaw(pointsC[shifted]);
				pass = false;
				if (strict) {
					pass = checker.acceptsStrict(this, cursor, selectRadius);
				} else {
					pass = checker.acceptsWithin(this, cursor, selectRadius);
				}
				if (pass) {
					out1.setFromLong(i);
					break;
				}
			}
		}

		cursor.release();
		if (out1.isLessThan(out0)) {
			out1.assign(out0);
		}
	}

	/**
	 * Searches only slots strictly between the start mark's slot and the limit slot. With start 0
	 * and limit 5, slots 1 to 4 are checked. hits stays -1 if nothing is checked. d starts
	 * negative, so the first distance is always taken.
	 */
	public void collectHits(FixedPoint hits, Vec3 point) {
		hits.setFromLong(-1L);
		Vec3 step = Vec3.obtain();
		FixedPoint d = FixedPoint.obtain();
		d.setFromLong(-1L);
		int i = indexAt(getStartMarks());
		int stop = indexAt(getLimit());
		// find the index nearest to the given point
		while (++i < stop) {
			step.x.setRaw(pointsA[i]);
			step.y.setRaw(pointsB[i]);
			step.z.setRaw(pointsC[i]);
			step.sub(point);
			FixedPoint r = step.length();
			if (r.isLessThan(d) || d.isNegative()) {
				d.assign(r);
				clampSet(hits, i);
			}
			r.release();
		}
		d.release();
		step.release();
	}

	/**
	 * True when both cursors are inside and their gap is below the summed speeds. For 10 and 13
	 * with speeds 1 and 2, the gap of 3 is not below 3, so the result is false.
	 */
	public boolean intersects(FixedValue rangeA, FixedValue speedA,
			FixedValue rangeB, FixedValue speedB) {
		if (!isInside(rangeA)) {
			return false;
		}
		if (!isInside(rangeB)) {
			return false;
		}
		FixedPoint d = FixedPoint.obtain();
		d.assign(rangeB).subtract(rangeA);
		if (d.isNegative()) {
			d.negate();
		}
		FixedPoint f = FixedPoint.obtain();
		f.assign(speedA).add(speedB);
		boolean result = d.isLessThan(f);
		d.release();
		f.release();
		return result;
	}

	/**
	 * A zero hint takes its side from the order of the cursors: +1 when rangeB is below rangeA,
	 * otherwise -1. When the gap is below the summed speeds f, dist is moved by f to the hinted
	 * side of rangeB. It is then kept only if it lies inside the path, and is returned relative to
	 * rangeA. The returned value comes from the pool and passes to the caller.
	 */
	public FixedPoint intersection(FixedValue rangeA, FixedValue speedA,
			FixedValue rangeB, FixedValue speedB, int hint) {
		if (!isInside(rangeA)) {
			return null;
		}
		if (!isInside(rangeB)) {
			return null;
		}
		FixedPoint d = FixedPoint.obtain();
		d.assign(rangeB).subtract(rangeA);
		if (d.isNegative()) {
			d.negate();
			if (hint == 0) {
				hint = 1;
			}
		} else if (hint == 0) {
			hint = -1;
		}
		FixedPoint f = FixedPoint.obtain();
		f.assign(speedA).add(speedB);
		FixedPoint dist = FixedPoint.obtain();
		boolean inRange = d.isLessThan(f);
		if (inRange) {
			dist.add(rangeB);
			if (hint < 0) {
				dist.subtract(f);
			} else {
				dist.add(f);
			}
			if (!isInside(dist)) {
				dist.release();
				dist = null;
			} else {
				dist.subtract(rangeA);
			}
		}
		d.release();
		f.release();
		return dist;
	}

	/**
	 * The checker must be set here, before the parameterized initialize, because rebuild queries
	 * it.
	 */
	public static LayerRenderer obtain(CollisionChecker checker) {
		LayerRenderer renderer = (LayerRenderer) pool.obtain();
		renderer.checker = checker;
		return renderer;
	}

	public void recycle() {
		pool.release(this);
	}

	/**
	 * Runs once per use from the pool. The arrays are allocated only on first use and kept across
	 * reuse, while the marks and scratch objects are created fresh each time.
	 */
	public void initialize() {
		ready = false;
		kind = -1;
		headCount = 0;
		tailCount = 0;
		count = 0;
		if (pointsA == null) {
			pointsA = new long[5000];
			pointsB = new long[5000];
			pointsC = new long[5000];
			ctrlA = new long[5000];
			ctrlB = new long[5000];
			ctrlC = new long[5000];
			angles = new long[5000];
			sinTable = new long[5000];
			cosTable = new long[5000];
			segmentTypes = new char[5000];
		}
		startMarks = FixedPoint.fromInt(-1);
		endMarks = FixedPoint.fromInt(-1);
		limitMark = FixedPoint.fromInt(-1);
		firstHit = FixedPoint.fromInt(-1);
		lastHit = FixedPoint.fromInt(-1);
		pathList = PooledList.obtain();
		scratchCursor = FixedPoint.obtain();
		scratchPointA = Vec3.obtain();
		scratchPointB = Vec3.obtain();
		scratchValA = FixedPoint.obtain();
		scratchValB = FixedPoint.obtain();
		scratchAngle = FixedPoint.obtain();
	}

	/**
	 * After this the marks and scratch fields are null, so the no-arg initialize must run again
	 * before reuse.
	 */
	public void dispose() {
		reset();
		startMarks.release();
		startMarks = null;
		endMarks.release();
		endMarks = null;
		limitMark.release();
		limitMark = null;
		firstHit.release();
		firstHit = null;
		lastHit.release();
		lastHit = null;
		pathList.clear();
		pathList.release();
		pathList = null;
		scratchCursor.release();
		scratchCursor = null;
		scratchPointA.release();
		scratchPointA = null;
		scratchPointB.release();
		scratchPointB = null;
		scratchValA.release();
		scratchValA = null;
		scratchValB.release();
		scratchValB = null;
		scratchAngle.release();
		scratchAngle = null;
		checker.detach(this);
		checker = null;
	}

	private static Class cachedClass;

	/**
	 * Rethrows the checked ClassNotFoundException as a NoClassDefFoundError carrying the same
	 * message.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	static {
		// decode the message table, then create the pool for this class
		String s = "";
		char ac[];
		int j = (ac = s.toCharArray()).length;
		int i = 0;
		while (i < j) {
			// Index mod 5 picks the XOR key, so the key repeats every five characters.
			ac[i] ^= i % 5 == 0 ? 30 : i % 5 == 1 ? 6 : i % 5 == 2 ? 113 : i % 5 == 3 ? 76 : 15;
			i++;
		}
		String s1 = (new String(ac)).intern();
		s = "";
		j = (ac = s.toCharArray()).length;
		i = 0;
		while (i < j) {
			ac[i] ^= i % 5 == 0 ? 30 : i % 5 == 1 ? 6 : i % 5 == 2 ? 113 : i % 5 == 3 ? 76 : 15;
			i++;
		}
		String s2 = (new String(ac)).intern();
		s = "";
		j = (ac = s.toCharArray()).length;
		i = 0;
		while (i < j) {
			ac[i] ^= i % 5 == 0 ? 30 : i % 5 == 1 ? 6 : i % 5 == 2 ? 113 : i % 5 == 3 ? 76 : 15;
			i++;
		}
		String s3 = (new String(ac)).intern();
		// Index 0 is thrown when a renderer that is not ready is queried, and index 1 prefixes the
		// capacity error.
		messages = new String[] { s1, s2, s3 };
		pool = new ObjectPool(LayerRenderer.class);
	}
}
