/*
 * Turns a text string with brace directives into positioned glyph placements and paints them, with
 * an optional secondary image layered under each glyph. onLayoutStart copies text and style from
 * the StyleSpec source and obtains pooled buffers. layoutText then splits the secondary text into
 * lines with wrapText and places each glyph from the LineLayout that Engine.layoutOf returns for
 * fontName. It aligns each line horizontally and the whole block vertically, and gathers
 * lineBounds and frameBounds. drawText walks the stored placements in up to two passes, and the
 * pass field tells computeWeightA/B which layer is being painted; onLayoutEnd releases everything
 * that onLayoutStart obtained.
 */
package app.gfx;

import app.gfx.primitives.Canvas;
import app.gfx.geom.Rect;
import app.gfx.spec.GlyphMetrics;
import app.gfx.spec.StyleSpec;

import neat.fixed.math.Matrix;
import neat.system.ObjectPool;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.PooledText;
import neat.util.TextBuilder;

public class TextFlow extends BlendedDrawable {
	/**
	 * The first character inside a brace directive is tested against these: the first three set
	 * alignX and the last three set alignY.
	 */
	private static final char
		ALIGN_LEFT = '<', ALIGN_CENTER = '=', ALIGN_RIGHT = '>',
		ALIGN_TOP = '^', ALIGN_MIDDLE = '-', ALIGN_BOTTOM = 'v';

	// Source state
	private PooledText fontName = null;
	/**
	 * Copy of spec.textStyle, passed to LineLayout.build when the glyph image is first needed.
	 */
	private PooledText sourceStyle = null;
	/**
	 * Lazily built by getGlyphImage and cached until releaseState clears it.
	 */
	private LayoutResult glyphImage = null;
	/**
	 * Loaded together with spaceLeft, lineSpacing and indentScale in loadSecondaryImage.
	 */
	private LayoutResult secondaryImage = null;
	private int spaceLeft, lineSpacing;
	private float indentScale;
	private boolean wrapWords, centered;
	private PooledText secondaryText = null;
	/**
	 * Every Placement of the current layout across all lines; layoutText returns early while this
	 * is null.
	 */
	private PooledList lines = null;
	/**
	 * lineBounds is the union of glyph boxes only; frameBounds also takes in the secondary boxes.
	 */
	private Rect lineBounds = null, frameBounds = null;
	private char alignX, alignY;
	/**
	 * 0 while glyphs are painted and 1 during the secondary layer; read by computeWeightA and
	 * computeWeightB.
	 */
	private int pass;

	private void resetLayoutState() {
		resetHook();
		pass = 0;
	}

	private void resetHook() {
		// empty
	}

	private void loadState() {
		// Releasing first lets a repeated call replace the copies without leaving old ones held.
		releaseState();

		StyleSpec spec = (StyleSpec) source;
		// A null text leaves fontName null, and getGlyphImage, layoutText and wrapText then return
		// early with nothing.
		if (spec.text != null)
			fontName = spec.text.copy();
		if (spec.textStyle != null)
			sourceStyle = spec.textStyle.copy();
		wrapWords = spec.wrap;
		centered = spec.center;
	}

	private void releaseState() {
		clearLines();
		clearGlyphImage();
		clearSecondaryImage();
		if (fontName != null) {
			fontName.release();
			fontName = null;
		}
		if (sourceStyle != null) {
			sourceStyle.release();
			sourceStyle = null;
		}
	}

	/**
	 * Returns the cached result, or builds it from sourceStyle; returns null when there is no font
	 * name or no layout for it.
	 */
	private LayoutResult getGlyphImage() {
		if (glyphImage != null)
			return glyphImage;
		if (fontName == null)
			return null;

		LineLayout layout = Engine.layoutOf(fontName);
		if (layout == null)
			return null;

		glyphImage = layout.build(sourceStyle);
		return glyphImage;
	}

	private void clearGlyphImage() { glyphImage = null; }

	/**
	 * Returns true when a secondary image exists. The spacing values are copied only on the first
	 * success; later calls return true without refreshing them.
	 */
	private boolean loadSecondaryImage() {
		if (secondaryImage != null)
			return true;
		if (fontName == null)
			return false;

		LineLayout layout = Engine.layoutOf(fontName);
		if (layout == null)
			return false;

		secondaryImage = layout.getSecondaryImage();
		if (secondaryImage == null)
			return false;

		spaceLeft = layout.getSpaceLeft();
		lineSpacing = layout.getLineSpacing();
		indentScale = layout.getIndentScale();
		return true;
	}

	private void clearSecondaryImage() { secondaryImage = null; }

	private void loadSecondary() {
		resetSecondary();

		StyleSpec spec = (StyleSpec) source;
		if (spec.secondary != null)
			secondaryText = spec.secondary.copy();
	}

	private void resetSecondary() { releaseSecondary(); }

	public void releaseSecondary() {
		clearLines();
		if (secondaryText != null) {
			secondaryText.release();
			secondaryText = null;
		}
	}

	/**
	 * Equal text returns without a relayout. Null text clears any stored text and relays out to an
	 * empty result. Null while nothing is stored returns at once.
	 */
	public void setSecondaryText(PooledText text) {
		if (secondaryText != null) {
			if (secondaryText.equals(text))
				return;
			secondaryText.release();
			secondaryText = null;
		} else if (text == null)
			return;

		if (text != null)
			secondaryText = text.copy();
		layoutText();
	}

	private void initBuffers() {
		// Must run before layoutText, which does nothing while lines is null; alignment restarts
		// at left/top.
		releaseBuffers();
		lines = PooledList.obtain();
		lineBounds = Rect.obtain();
		frameBounds = Rect.obtain();

		alignX = ALIGN_LEFT;
		alignY = ALIGN_TOP;
	}

	private void releaseBuffers() {
		clearLines();
		if (lines != null) {
			lines.release();
			lines = null;
		}
		if (lineBounds != null) {
			lineBounds.release();
			lineBounds = null;
		}
		if (frameBounds != null) {
			frameBounds.release();
			frameBounds = null;
		}
	}

	private void layoutText() {
		clearLines();
		if (lines == null)
			return;
		if (secondaryText == null)
			return;
		if (fontName == null)
			return;

		LineLayout layout = Engine.layoutOf(fontName);
		if (layout == null)
			return;

		int
			topPad = layout.getTopPadding(),
			leftPad = layout.getLeftPadding(),
			charSpacing = layout.getCharSpacing(),
			spaceWidth = layout.getSpaceWidth(),
			lineGap = layout.getLineGap();
		// Decides for every placement of this layout whether a secondary box is computed.
		boolean hasSecondary = loadSecondaryImage();

		alignX = ALIGN_LEFT;
		alignY = ALIGN_TOP;

		lineBounds.clear();
		frameBounds.clear();

		// Top of the current line; each pass ends with y = y + topPad + lineGap, so with topPad 10
		// and lineGap 4 lines start at 0, 14 and 28.
		int y = 0;
		// Working copy consumed line by line: each pass keeps only the part after the taken line
		// and releases the old copy.
		PooledText text = secondaryText.copy();
		TextBuilder line = TextBuilder.obtain();
		PooledList pending = PooledList.obtain();
		Rect
			textBounds = Rect.obtain(),
			newFrameBounds = Rect.obtain();

		for (;;) {
			int minGlyphBaseline = y + topPad;

			wrapText(text, line);

			// wrapText appends nothing once the text is used up, which is what ends the loop.
			if (line.length() == 0)
				break;

			PooledText rawLine = line.takeText();
			line.setLength(0);
			PooledText oldText = text;
			text = text.substring(rawLine.length());
			oldText.release();

			// Both boxes start zero-wide at x 0; the frame box is the glyph box shifted down by
			// lineSpacing.
			textBounds.left = 0;
			textBounds.top = y;
			textBounds.right = 0;
			textBounds.bottom = minGlyphBaseline;
			newFrameBounds.left = 0;
			newFrameBounds.top = y + lineSpacing;
			newFrameBounds.right = 0;
			newFrameBounds.bottom = minGlyphBaseline + lineSpacing;
			int penX = 0;

			for (int i = 0; i < rawLine.length(); i++) {
				boolean directive = false;
				char c = rawLine.charAt(i);
				PooledText name = null;

				if (c == '{') {
					int start = i;
					int end = rawLine.indexOf('}', start);

					// A brace without a closing brace aborts the whole layout.
					if (end == -1) {
						throw new RuntimeException(_lookupStrings[0]
								+ secondaryText);
					}

					i = end;

					// Empty braces leave c as '{', so "{}" is looked up as the glyph named "!{".
					// Directives other than alignment and "{!name}" are skipped here; "{n}" has
					// already ended the line in wrapText.
					if (end - start > 1) {
						directive = true;
						c = rawLine.charAt(start + 1);

						if (c == ALIGN_LEFT || c == ALIGN_CENTER
								|| c == ALIGN_RIGHT)
							alignX = c;
						else if (c == ALIGN_TOP || c == ALIGN_MIDDLE
								|| c == ALIGN_BOTTOM)
							alignY = c;
						else if (c == '!') {
							directive = false;
							// "{!name}" keeps the text from '!' to before '}', so the glyph key is
							// "!name".
							name = rawLine.substring(start + 1, end);
						}
					}
				}

				if (!directive) {
					// A space moves the pen without a placement but still widens the line box.
					if (c == ' ') {
						penX += spaceWidth;
						if (penX >= textBounds.right)
							textBounds.right = penX;
					} else {
						// If it's a normal character, look up a glyph named "!c".
						if (name == null) {
							TextBuilder nameBuffer = TextBuilder.obtain();
							nameBuffer.append('!');
							nameBuffer.append(c);
							name = nameBuffer.build();
						}

						GlyphMetrics g = layout.glyphFor(name);

						// A name with no glyph is skipped without moving the pen.
						if (g != null) {
							Placement p = Placement.obtain();
							// Places the glyph so its origin sits on the pen: penX 20, originX 5,
							// left 2 gives x 17.
							p.x = penX - (g.originX - g.left);
							p.y = y + topPad - (g.originY - g.top);
							p.bounds.left = g.left;
							p.bounds.top = g.top;
							p.bounds.right = g.right;
							p.bounds.bottom = g.bottom;
							p.bounds.normalize();
							if (!p.bounds.isValid())
								throw new RuntimeException(_lookupStrings[2]
										+ name + _lookupStrings[1] + fontName);
							p.hasSecondary = hasSecondary;

							if (p.hasSecondary) {
								// The secondary box keeps its offset from the glyph box, shifted
								// right by spaceLeft and down by lineSpacing.
								p.secondaryX = p.x
										+ (g.secondaryLeft - g.left) + spaceLeft;
								p.secondaryY = p.y
										+ (g.secondaryTop - g.top)
										+ lineSpacing;
								if (p.secondaryBounds == null)
									p.secondaryBounds = Rect.obtain();
								p.secondaryBounds.left = g.secondaryLeft;
								p.secondaryBounds.top = g.secondaryTop;
								p.secondaryBounds.right = g.secondaryRight;
								p.secondaryBounds.bottom = g.secondaryBottom;
								p.secondaryBounds.normalize();
								if (!p.secondaryBounds.isValid())
									throw new RuntimeException(_lookupStrings[3]
											+ name + _lookupStrings[1] + fontName);
							}

							// pending holds only this line's placements for horizontal alignment;
							// lines keeps all of them for vertical alignment and drawing.
							pending.add(p);
							lines.add(p);

							if (p.x < textBounds.left)
								textBounds.left = p.x;
							if (p.y < textBounds.top)
								textBounds.top = p.y;

							int glyphWidth = g.right - g.left;

							if (p.x + glyphWidth > textBounds.right)
								textBounds.right = p.x + glyphWidth;
							int glyphHeight = g.bottom - g.top;
							if (p.y + glyphHeight > textBounds.bottom)
								textBounds.bottom = p.y + glyphHeight;

							if (p.hasSecondary) {
								if (p.secondaryX < newFrameBounds.left)
									newFrameBounds.left = p.secondaryX;
								if (p.secondaryY < newFrameBounds.top)
									newFrameBounds.top = p.secondaryY;

								int secondaryWidth = g.secondaryRight
										- g.secondaryLeft;
								if (p.secondaryX + secondaryWidth > newFrameBounds.right)
									newFrameBounds.right = p.secondaryX
											+ secondaryWidth;

								int secondaryHeight = g.secondaryBottom
										- g.secondaryTop;
								if (p.secondaryY + secondaryHeight > newFrameBounds.bottom)
									newFrameBounds.bottom = p.secondaryY
											+ secondaryHeight;
							}

							// Pen advance is advanceX - originX + charSpacing: advanceX 12,
							// originX 5, charSpacing 1 moves it 8.
							penX += g.advanceX - g.originX + charSpacing;
						}
					}
				}

				if (name != null)
					name.release();
			}

			textBounds.normalize();
			newFrameBounds.normalize();

			// Align.
			int xAlignOffset = 0;

			// Line box 10..50 gives -30 when centred, -50 for right and -10 for left, so centred
			// lines straddle x 0 and left-aligned lines start at it.
			if (alignX == ALIGN_CENTER)
				xAlignOffset = -(textBounds.right + textBounds.left) / 2;
			else if (alignX == ALIGN_RIGHT)
				xAlignOffset = -textBounds.right;
			else
				xAlignOffset = -textBounds.left;

			if (xAlignOffset != 0) {
				PooledIterator cursor = pending.iterator();
				while (cursor.hasNext()) {
					Placement p = (Placement) cursor.next();
					p.x += xAlignOffset;
					p.secondaryX += xAlignOffset;
				}
				cursor.release();

				textBounds.offset(xAlignOffset, 0);
				newFrameBounds.offset(xAlignOffset, 0);
			}

			// Only valid boxes join the running unions; the first valid one seeds the union
			// through set.
			if (textBounds.isValid()) {
				if (lineBounds.isValid())
					lineBounds.union(textBounds);
				else
					lineBounds.set(textBounds);

				if (frameBounds.isValid())
					frameBounds.union(textBounds);
				else
					frameBounds.set(textBounds);
			}

			if (newFrameBounds.isValid()) {
				if (frameBounds.isValid())
					frameBounds.union(newFrameBounds);
				else
					frameBounds.set(newFrameBounds);
			}

			y = minGlyphBaseline + lineGap;
			pending.clear();
			rawLine.release();
		}

		text.release();
		line.release();
		pending.release();
		textBounds.release();
		newFrameBounds.release();

		// Align.
		int yAlignOffset = 0;

		// Uses the alignY last set by any line, applied to the whole block: lineBounds 0..60 with
		// middle gives -30.
		if (alignY == ALIGN_MIDDLE)
			yAlignOffset = -(lineBounds.bottom + lineBounds.top) / 2;
		else if (alignY == ALIGN_BOTTOM)
			yAlignOffset = -lineBounds.bottom;
		else
			yAlignOffset = -lineBounds.top;

		if (yAlignOffset != 0) {
			PooledIterator cursor = lines.iterator();
			while (cursor.hasNext()) {
				Placement p = (Placement) cursor.next();
				p.y += yAlignOffset;
				p.secondaryY += yAlignOffset;
			}
			cursor.release();

			lineBounds.offset(0, yAlignOffset);
			frameBounds.offset(0, yAlignOffset);
		}

		// Only centred flows pass the final frame to applyBounds.
		if (centered && frameBounds.isValid())
			applyBounds(frameBounds);

		invalidateAll();
	}

	/**
	 * Releases every placement and clears lineBounds; frameBounds is left as is until the next
	 * layout clears it.
	 */
	private void clearLines() {
		if (lines == null)
			return;
		if (lines.isEmpty())
			return;

		lines.releaseElements();
		lineBounds.clear();
		invalidateAll();
	}

	/**
	 * With no output buffer, wrapText never breaks and returns the width of the whole text.
	 */
	public int measure(PooledText text) {
		return wrapText(text, null);
	}

	/**
	 * Returns the width maxX - minX of the glyph extents measured. With a buffer, it appends the
	 * longest leading piece that fits, stopping at "{n}" or rolling back to the last recorded
	 * breakpoint.
	 */
	public int wrapText(PooledText text, TextBuilder outMeasuredText) {
		if (fontName == null)
			return 0;

		LineLayout layout = Engine.layoutOf(fontName);
		if (layout == null)
			return 0;

		int xAdvance = layout.getCharSpacing();
		int spaceWidth = layout.getSpaceWidth();
		boolean measureOnly = outMeasuredText == null;
		// -1 turns width limits off, so without wrapWords only "{n}" ends a line.
		int maxWidth = wrapWords ? getBounds().right - getBounds().left : -1;
		boolean canWrap = true;
		int x = 0;

		int i = 0;
		int minX = 0, maxX = 0;
		// Position, extents and output length saved at the last breakpoint, restored on overflow.
		int maxI = 0, maxMinX = 0, maxMaxX = 0;

		while (i < text.length()) {
			boolean wrap = false;
			boolean directive = false;
			PooledText name = null;

			int start = i;
			char first = text.charAt(i);
			char c = first;

			if (first == '{') {
				int end = text.indexOf('}', start);

				if (end == -1) {
					throw new RuntimeException(_lookupStrings[0] + text);
				}

				i = end;

				if (end - start > 1) {
					directive = true;
					c = text.charAt(start + 1);

					// "{n}" resets x and is copied into the output before the loop stops, so it
					// ends the returned line.
					if (c == 'n') {
						x = 0;
						wrap = true;
					} else if (c == '!') {
						directive = false;
						name = text.substring(start + 1, end);
					}
				}
			}

			if (c == ' ') {
				x += spaceWidth;
			} else if (!directive) {
				if (name == null) {
					// If it's a normal character, look up a glyph named "!c".
					TextBuilder nameBuffer = TextBuilder.obtain();
					nameBuffer.append('!');
					nameBuffer.append(c);
					name = nameBuffer.build();
				}

				GlyphMetrics g = layout.glyphFor(name);

				if (g != null) {
					int minGlyphX = x - (g.originX - g.left);
					int maxGlyphX = minGlyphX + g.right - g.left;

					if (minX > minGlyphX)
						minX = minGlyphX;
					if (maxX < maxGlyphX)
						maxX = maxGlyphX;

					x += g.advanceX - g.originX + xAdvance;
				}
			}

			i++;

			if (name != null)
				name.release();

			if (measureOnly)
				continue;

			// If measured width is past the limit, go back and revert to the
			// last previous potential breakpoint.
			if (maxWidth >= 0 && maxI > 0 && maxX - minX > maxWidth) {
				minX = maxMinX;
				maxX = maxMaxX;
				outMeasuredText.setLength(maxI);
				break;
			}

			// Copy the last string fragment into the output buffer.
			for (int m = start; m < i; m++)
				outMeasuredText.append(text.charAt(m));

			// When a wrap mark is reached, stop processing.
			if (wrap)
				break;

			// See whether this is a good point where to break the
			// line. If yes, just remember the char measured so far, its width
			// and the result length; we don't know if we'll need it yet.
			boolean breakHere = false;

			// Before the first space the end of any glyph counts as a breakpoint, so a long
			// leading word can split; after it, with wrapWords, only spaces do.
			if (c == ' ')
				breakHere = true;
			else if (!wrapWords || canWrap)
				breakHere = !directive;

			if (breakHere) {
				maxI = i;
				maxMinX = minX;
				maxMaxX = maxX;
			}

			// Finally, remember if the char was a space, indicating the next
			// char will begin the word.
			if (c == ' ')
				canWrap = false;
		}

		return maxX - minX;
	}

	private void drawText(Canvas dc, Matrix hitShape, Rect clip) {
		if (lines == null)
			return;
		if (lines.isEmpty())
			return;

		LayoutResult layout = getGlyphImage();
		if (layout == null)
			return;

		boolean hasSecondary = loadSecondaryImage();
		Rect bounds = getLayoutBounds();
		Rect measurementBounds = Rect.obtain();
		Rect elementClip = Rect.obtain();

		// Origin added to every placement; layout put the block's reference point at 0,0.
		int x0 = 0, y0 = 0;

		// A centred flow anchors on the size of lineBounds plus the gap between lineBounds and
		// frameBounds, both measured from bounds.left.
		if (centered) {
			if (alignX == ALIGN_RIGHT)
				x0 = lineBounds.right - lineBounds.left;
			else if (alignX == ALIGN_CENTER)
				x0 = (lineBounds.right - lineBounds.left) / 2;
			else
				x0 = lineBounds.left;

			x0 += bounds.left + (lineBounds.left - frameBounds.left);
		} else if (alignX == ALIGN_RIGHT)
			x0 = bounds.right;
		else if (alignX == ALIGN_CENTER)
			x0 = (bounds.left + bounds.right) / 2;
		else
			x0 = bounds.left;

		if (centered) {
			if (alignY == ALIGN_BOTTOM)
				y0 = lineBounds.bottom - lineBounds.top;
			else if (alignY == ALIGN_MIDDLE)
				y0 = (lineBounds.bottom - lineBounds.top) / 2;
			else
				y0 = lineBounds.top;

			y0 += bounds.top + (lineBounds.top - frameBounds.top);
		} else {
			if (alignY == ALIGN_BOTTOM)
				y0 = bounds.bottom;
			else if (alignY == ALIGN_MIDDLE)
				y0 = (bounds.top + bounds.bottom) / 2;
			else
				y0 = bounds.top;

			if (centered)
				y0 += lineBounds.top - frameBounds.top;
		}

		// Pass ii 0 draws secondary images and runs only when one exists; ii 1 draws the glyphs,
		// so they are painted after their secondary layer.
		for (int ii = hasSecondary ? 0 : 1; ii < 2; ii++) {
			PooledIterator cursor = lines.iterator();
			while (cursor.hasNext()) {
				Placement p = (Placement) cursor.next();

				// The first pass draws the secondary layer, the second one the glyphs.
				if (ii == 0) {
					if (!p.hasSecondary)
						continue;
					pass = 1;
				} else {
					pass = 0;
				}

				// Place into clip box.
				int x, y, srcLeft, srcTop, srcRight, srcBottom;

				if (pass == 0) {
					x = p.x + x0;
					y = p.y + y0;
					srcLeft = p.bounds.left;
					srcTop = p.bounds.top;
					srcRight = p.bounds.right;
					srcBottom = p.bounds.bottom;
				} else {
					x = p.secondaryX + x0;
					y = p.secondaryY + y0;
					srcLeft = p.secondaryBounds.left;
					srcTop = p.secondaryBounds.top;
					srcRight = p.secondaryBounds.right;
					srcBottom = p.secondaryBounds.bottom;
				}

				// The placed source box is clipped first to the layout bounds, then to the paint
				// clip; either being empty skips the element.
				elementClip.left = x;
				elementClip.top = y;
				elementClip.right = elementClip.left + (srcRight - srcLeft);
				elementClip.bottom = elementClip.top + (srcBottom - srcTop);
				elementClip.normalize();
				elementClip.intersect(bounds);

				if (!elementClip.isValid())
					continue;

				measurementBounds.set(elementClip);
				measurementBounds.intersect(clip);

				if (!measurementBounds.isValid())
					continue;

				paintPass(elementClip, getDrawPath(), measurementBounds);

				Canvas pc = getCanvas();

				// Sets the canvas origin to the source box's top-left corner before painting.
				pc.setOrigin(srcLeft, srcTop);

				Matrix path = getDrawPath();

				if (pass == 0) {
					paint(p, layout, pc, path, getRotationDegrees(),
							getScaleX(), getScaleY(), -1, -1,
							measurementBounds);
					continue;
				}

				// Passes null for the placement, which the weight overrides test for.
				paint(null, secondaryImage, pc, path,
						getRotationDegrees(), getScaleX(), getScaleY(),
						-1, -1, measurementBounds);
			}
			cursor.release();
		}

		elementClip.release();
		measurementBounds.release();
	}

	/**
	 * For a null object during the secondary pass the weight is negated and scaled: 2 with
	 * indentScale 0.5 becomes -1.
	 */
	protected float computeWeightA(Object obj) {
		float weight = super.computeWeightA(obj);

		// In the secondary pass the weight is negated and scaled.
		if (obj == null && pass == 1)
			weight = -weight * indentScale;

		return weight;
	}

	protected float computeWeightB(Object obj) {
		float weight = super.computeWeightB(obj);

		// For a null object during the secondary pass the weight becomes 1.
		if (obj == null && pass == 1)
			weight = 1;

		return weight;
	}

	/**
	 * Order matters: layoutText needs the font and secondary text copies and the pooled buffers to
	 * be in place.
	 */
	protected void onLayoutStart() {
		super.onLayoutStart();

		loadState();
		loadSecondary();
		initBuffers();
		resetLayoutState();
		layoutText();
	}

	/**
	 * Tears down the state built in onLayoutStart.
	 */
	protected void onLayoutEnd() {
		super.onLayoutEnd();

		resetHook();
		releaseBuffers();
		resetSecondary();
		releaseState();
	}

	protected void onPaintShape(Canvas dc, Matrix hitShape, Rect clip) {
		drawText(dc, hitShape, clip);
	}



	// Pooling

	private static ObjectPool _pool;

	/**
	 * Takes an instance from the shared pool and binds it to the view; recycle returns it.
	 */
	public static TextFlow obtain(SceneView view) {
		TextFlow flow = (TextFlow) _pool.acquire();
		flow.bindView(view);
		return flow;
	}

	public void recycle() {
		_pool.release(this);
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * Message prefixes for exceptions: 0 for an unclosed brace, 2 and 3 for invalid glyph and
	 * secondary boxes, 1 joining the name to the font.
	 */
	private static String[] _lookupStrings;

	static {
		// Built once when the class loads: each entry XORs its characters with a key that cycles
		// over five positions and is then interned; the instance pool is created here as well.
		String[] s = new String[5];

		char c[] = "".toCharArray();
		for (int i = 0, l = c.length; i < l; i++)
			c[i] ^= (char) ((i % 5 == 0) ? 0x03 : (i % 5 == 3) ? 0x4c : (i % 5 == 4) ? 0x59 : 0x3d);
		s[0] = new String(c).intern();

		char c1[] = "".toCharArray();
		for (int i = 0, l = c1.length; i < l; i++)
			c1[i] ^= (char) ((i % 5 == 0) ? 0x03 : (i % 5 == 3) ? 0x4c : (i % 5 == 4) ? 0x59 : 0x3d);
		s[4] = new String(c1).intern();

		char c2[] = "".toCharArray();
		for (int i = 0, l = c2.length; i < l; i++)
			c2[i] ^= (char) ((i % 5 == 0) ? 0x03 : (i % 5 == 3) ? 0x4c : (i % 5 == 4) ? 0x59 : 0x3d);
		s[3] = new String(c2).intern();

		char c3[] = "".toCharArray();
		for (int i = 0, l = c3.length; i < l; i++)
			c3[i] ^= (char) ((i % 5 == 0) ? 0x03 : (i % 5 == 3) ? 0x4c : (i % 5 == 4) ? 0x59 : 0x3d);
		s[2] = new String(c3).intern();

		char c4[] = "".toCharArray();
		for (int i = 0, l = c4.length; i < l; i++)
			c4[i] ^= (char) ((i % 5 == 0) ? 0x03 : (i % 5 == 3) ? 0x4c : (i % 5 == 4) ? 0x59 : 0x3d);
		s[1] = new String(c4).intern();

		_lookupStrings = s;

		_pool = new ObjectPool(TextFlow.class);
	}

}
