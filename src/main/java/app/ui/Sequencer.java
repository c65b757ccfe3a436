/*
 * Holds a paging and slot-selection controller for a ScreenView host: it keeps a pooled list of
 * page texts, lists of used and free page indices, and many fixed-point tuning values read from a
 * StyleState. open() resets the page counters, builds the slot lists and then loads the
 * configuration; most tuning methods throw until that configuration is ready. pick() turns host
 * counts and focus timers into a Result code or index, and updateLayer() turns a layer's state
 * into a per-layer value. The drag, scroll, velocity, fade and shift methods rewrite a caller's
 * FixedPoint in place. save() and load() write and read this state as comma-separated text.
 */
package app.ui;

import app.cache.settings.StyleState;
import neat.fixed.FixedPoint;
import neat.fixed.FixedValue;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.IntList;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.PooledText;
import neat.util.TextBuilder;
import neat.util.TextUtil;

/**
 * Pooled type. obtain(host) takes an instance from the static pool and binds the host, recycle()
 * hands it back, and dispose() closes it and drops the host. Every FixedPoint, list and text it
 * holds comes from a pool and is released in close() or releaseConfig().
 */
public class Sequencer implements Poolable {
  
  /**
   * Elapsed time feeds only the countdown, which does nothing unless the configuration is ready
   * and paused.
   */
  public void advance(int delta) {
    countdown(delta);
  }

  public void touch() {
  }

  public void setActive(boolean active) {
    // Repeating the current value returns early, so onActiveChanged runs only on a real change.
    if (this.active == active) return;
    
    this.active = active;
    
    onActiveChanged();
  }
  
  private void onActiveChanged() {
  }
  
  /**
   * The coordinates are ignored, and the result is false whether or not halt() actually stopped
   * playback.
   */
  public boolean stop(int x, int y) {
    halt();
    
    return false;
  }

  public boolean togglePlayback(boolean enable, int x, int y) {
    // Cancelling before start() keeps the controller's current action from running alongside
    // playback; disabling skips this. The coordinates are unused.
    if (enable) { //Cancel the controller's current action.
      Controller controller = host.getController();
      if (controller != null) controller.onCancel();
    }

    return setPlayback(enable);
  }

  public boolean setPlayback(boolean enable) {
    // start() reports whether playing is still set after recheck(); halt() returns true only when
    // playback was running before the call.
    if (enable) return start(); else return halt();
  }
  
  public void open(StyleState config) {
    // close() runs first so that pages, slot lists and configuration from an earlier open are
    // released before new ones are obtained.
    close();
    
    //Start with no pages.
    pageCount = 0;
    currentPage = 0;
    maxPages = 0;
    pendingSize = 0;
    offset = 0;

    // The slot lists must exist before applyConfig. Because pageCount was just set to zero,
    // flushSlots leaves the free list empty here, and takeSlot refills it once pages exist.
    prepareSlots(config);
    applyConfig(config);
    
    // Set last, so a failure during setup leaves the instance marked closed and a later close()
    // skips the release.
    open = true;
  }
  
  private void close() {
    // The open guard makes a second close() a no-op, so dispose() after close() does not release
    // anything twice.
    if (!open) return;
    open = false;

    if (pages != null) {
      pages.clear();
      pages.release();
      pages = null;
    }
    
    releaseSlots();
    // releaseConfig has its own ready guard, so this is harmless when the configuration was never
    // applied.
    releaseConfig();
    
    if (header != null) {
      header.recycle();
      header = null;
    }
  }
  
  /**
   * Replaces the held page list with a new one of the given size, recycling the previous instance.
   */
  private void allocatePages(int pageCount) {
    // The old list is released before the new allocation, so getPage throws while pageCount is
    // zero or less instead of returning stale pages.
    if (pages != null) {
      pages.clear();
      pages.release();
      pages = null;
    }
    
    //Clamp the requested size to the configured limit, if it is set.
    if (maxPages > 0 && pageCount > maxPages) pageCount = maxPages;
    
    this.pageCount = pageCount;
    // A zero or negative count is still stored in pageCount, but no list is obtained, so getPage
    // throws until a positive count is allocated.
    if (this.pageCount <= 0) return;
    
    //Allocate a new page list.
    pages = host.allocatePages(this.pageCount);
    
    //Keep the page count in sync with the allocated size.
    this.pageCount = pages.size();
  }
  
  /**
   * The index is passed straight to allocatePages as the new page count. A non-zero value also
   * makes updatePageCount return early until it is set back to zero.
   */
  public void setCurrentPage(int index) {
    if (currentPage == index) return;
    currentPage = index;
    
    allocatePages(index);
  }
  
  /**
   * Recalculates the page count from the game core and reallocates the page list to match.
   * Does nothing while the current page is set explicitly.
   */
  public void updatePageCount() {
    // An explicitly set current page takes precedence over the size computed from the game core.
    if (currentPage > 0) return;
    
    GameCore core = host.getGameCore();
    if (core == null) return;
    
    int length = core.getLength();
    int divider = host.getPageSize();
    // Ceiling division, which requires a positive page size: a length of 25 with a page size of 10
    // gives (25 + 9) / 10 = 3 pages.
    final int viewCount = (length + divider - 1) / divider;
    
    allocatePages(viewCount);
  }
  
  /**
   * Returns the page count.
   */
  public int getPageCount() { return pageCount; }
  
  /**
   * Updates the offset and refreshes the derived page limit.
   */
  public void setOffset(int offset) {
      // The derived limit is recomputed at once, so every offset change goes through applyOffset.
      this.offset = offset;
      
      applyOffset();
  }
  
  /**
   * Recalculates the page limit from the pending size, the host's maximum offset and the current offset.
   */
  public void applyOffset() {
    // Without a pending size, maxPages keeps whatever value it already had.
    if (pendingSize <= 0) return;
    
    int limit = pendingSize; 
    
    // When the offset is zero or less, or the host's maximum offset is zero or less, the limit
    // stays equal to pendingSize.
    if (offset > 0) {
      final int divider = host.getMaxOffset();
      
      if (divider > 0) {
        FixedPoint value = FixedPoint.obtain();
        value.setFromLong(divider);
        // The value becomes max / offset - 1. It is negative when the offset exceeds the host
        // maximum, and the limit then shrinks by 25% of that fraction of pendingSize; otherwise it
        // grows by 65%.
        value.divideInt(offset);
        value.subtractLong(1);
        
        if (value.isLessThanLong(0)) value.multiplyInt(pendingSize).multiplyLong(25).divideLong(100);
        else value.multiplyInt(pendingSize).multiplyLong(65).divideLong(100);
        
        // Example: pendingSize 20, maximum 300 and offset 100 give (3 - 1) * 20 * 65 / 100 = 26,
        // plus 20, for 46. An offset of 400 gives -0.25 * 20 * 25 / 100 = -1.25, plus 20, for
        // 18.75 before integerValue.
        value.addInt(pendingSize);
        
        limit = (int) value.integerValue();
        // The temporary is returned to its pool once its integer value has been read.
        value.recycle();
      }
    }
    
    //Apply the computed result.
    setLimit(limit);
  }
  
  public void setPendingSize(int size) {
      // The limit is set to the raw size without the offset adjustment; call applyOffset
      // afterwards to include the current offset.
      this.pendingSize = size;
      
      setLimit(size);
  }
  
  /**
   * Sets the maximum allowed number of pages; zero or less disables the limit.
   */
  private void setLimit(int maxPages) {
    // Only the stored limit changes. The held page list keeps its size until the next
    // allocatePages call clamps against this value.
    this.maxPages = maxPages;
  }
  
  /**
   * Returns the page at the given index.
   */
  public PooledText getPage(int index) {
    // Fails while no page list is held, for example before any allocation or after a count of
    // zero.
    if (pages == null)
        throw new RuntimeException(messages[7]);
    
    final int row = index;
    // Checked against pageCount first and then against the list size, because load() sets
    // pageCount separately from the number of pages it restores.
    if (row < 0 || row >= pageCount) throw new RuntimeException(messages[6] + row + messages[4] + pageCount + "");
    
    if (row >= pages.size()) {
      throw new RuntimeException(messages[5] + row + messages[4] + pages.size() + "");
    }

    return (PooledText) pages.get(row);
  }
  
  /**
   * Returns the index mapped to a slot code.
   */
  public int slotOf(char mode) {
    // Slot codes occupy indices just above the pages. With pageCount 8, 's' maps to 8, 'b' to 10
    // and 'x' to 19. 'm' returns -1, and pick treats that as no index and goes on to choose one.
    // Any other character throws.
    switch (mode) {
    case 's': return pageCount;

    case 'p': return pageCount + 1;
    case 'b': return pageCount + 2;
    case 'r': return pageCount + 3;
    case 'm': return -1;

    case 'h': return pageCount + 5;
    case 'l': return pageCount + 6;
    case 'k': return pageCount + 7;
    case 'e': return pageCount + 8;
    case 'd': return pageCount + 9;
    
    case 'j': return pageCount + 10;
    
    case 'x': return pageCount + 11;
    
    default: throw new RuntimeException(messages[2] + mode);
    }
  }
  
  /**
   * Returns true if the index maps to a known slot code.
   */
  private boolean isMapped(int index) {
    // True only for pageCount through pageCount + 10. Page indices and slotOf('x') itself both map
    // to 'x' in codeAt.
    return codeAt(index) != 'x'; 
  }

  /**
   * Returns the slot code of the given index, or 'x' if it has none.
   */
  public char codeAt(int index) {
    // Works on the offset from pageCount. With pageCount 8, index 12 gives offset 4 and so 'm'.
    // Negative offsets, which are page indices, fall to 'x'.
    switch (index - pageCount) {
    case 0: return 's';

    case 1: return 'p';
    case 2: return 'b';
    case 3: return 'r';
    case 4: return 'm';

    case 5: return 'h';
    case 6: return 'l';
    case 7: return 'k';
    case 8: return 'e';
    case 9: return 'd';
    
    case 10: return 'j';
  
    default: return 'x';
    }
  }
  
  /**
   * Returns true if the given result has no code, or a primary or flagged one.
   */
  public static boolean isResolved(Result result) {
    // With a code, the result counts as resolved only for primary codes or 'm'. 's', 'l', 'k', 'x'
    // and anything else count as unresolved.
    if (result.hasCode()) return isPrimary(result.code) || isFlagged(result.code);
    
    return true;
  }
  
  /**
   * Returns true if the given slot code is a primary one.
   */
  public static boolean isPrimary(char stage) {
    // The primary set is 'p', 'b', 'h', 'r', 'd', 'e' and 'j'. pick adds only primary slots to its
    // gesture candidate list.
    switch (stage) {
    case 'p': return true;
    case 'b': return true;
    case 'h':
    case 'r':
    case 'd':
    case 'e': 
      return true; 
    
    case 'j':
      return true;
    
    default: return false;
    }
  }
  
  /**
   * Returns true if the given slot code is the flagged one.
   */
  public static boolean isFlagged(char shortcut) {
    switch (shortcut) {
    // 'm' is the only code that returns true.
    case 'm': return true;
    
    default: return false;
    }
  }
  
  public static boolean isSkipped(char mode) {
    // Every code except 'j' returns true.
    switch (mode) {
    case 'j': return false;
    
    default: return true;
    }
  }
  
  /**
   * Returns the index of the 'x' slot.
   */
  public int endIndex() {
    // One past the 'j' slot: pageCount + 11.
    return slotOf('x');
  }

  public PooledText save() {
    // Nothing is written while closed, and the caller gets null instead of a text.
    if (!open) return null;
    
    TextBuilder builder = TextBuilder.obtain();
    
    // The layout is pageCount,maxPages, then the list size and each page text if a list is held,
    // then the slot section and the flag section. Each section starts with its own comma. load()
    // splits on every comma, so page texts must not contain one.
    builder.appendInt(pageCount);
    builder.appendChar(',');
    builder.appendInt(maxPages);
    
    if (pages != null) {
      int pageCount2 = pages.size();
      builder.appendChar(',');
      builder.appendInt(pageCount2);
      
      for (int i = 0; i < pageCount2; i++) {
        builder.appendChar(',');
        builder.append((PooledText) pages.get(i));
      }
    }
    
    // Order matters: load() reads the slots before the flags, and reads the flags only after the
    // slots parse.
    writeSlots(builder);
    writeFlags(builder);
    
    return builder.build();
  }

  public boolean load(PooledText text) {
    // A null text counts as success with nothing to restore. A closed instance refuses the load.
    if (text == null) return true;
    
    if (!open) return false;
    
    boolean ok = true;
    
    // Fields are assigned as they parse, so a failure part way leaves the earlier fields already
    // changed; the return value only reports the failure.
    PooledList pieces = TextUtil.split(text, ',');
    if (pieces == null) return false;
    
    PooledIterator walker = pieces.iterator();

    if (walker.hasNext()) { //Total number of pages.
      // An unparsable or negative count parses to -1 and fails the load before any field is
      // touched.
      final int pageCount2 = TextUtil.parseInt((PooledText) walker.next(), -1); 
      if (pageCount2 < 0) ok = false;
      else {
        pageCount = pageCount2;
        
        final int maxPages2 = TextUtil.parseInt((PooledText) walker.next(), -1); 
        if (maxPages2 < 0) ok = false;
        else {
          maxPages = maxPages2;
          
          if (walker.hasNext()) { //Create the pages.
            // An existing list is cleared and reused, and a list is obtained when none is held.
            if (pages != null) pages.clear();
            else pages = PooledList.obtain();
              
            final int pageCount3 = TextUtil.parseInt((PooledText) walker.next(), -1);
            
            if (pageCount3 < 0) ok = false;
            else {
              for (int i = 0; i < pageCount3; i++) {
                if (walker.hasNext()) { 
                  PooledText page = (PooledText) walker.next();
                  
                  // Each page is copied because the split pieces are released at the end of this
                  // method.
                  pages.add(page.copy());
                }
                else { ok = false; break; }
              }
              
              // The slot section is read only when tokens remain, and the flag section only when
              // the slots parsed and still more tokens remain.
              if (walker.hasNext()) {
                if (!readSlots(walker)) ok = false;
                else if (walker.hasNext() && !readFlags(walker)) ok = false;
              }
            }
          }
        }
      }
    }
    
    // The repaint is requested whether or not parsing succeeded.
    host.requestRepaint();
    
    // The iterator and the split list are released here; only the copied pages outlive the call.
    walker.recycle();
    pieces.clear();
    pieces.release();
    
    return ok;
  }
  
  private void prepareSlots(StyleState config) {
    // Releases any lists left from before, then obtains both lists fresh.
    releaseSlots();
    
    usedSlots = IntList.obtain();

    freeSlots = IntList.obtain();

    //Start the free list with all of the slot indices.
    flushSlots();
  }
  
  private void releaseSlots() {
    if (usedSlots != null) {
      usedSlots.release();
      usedSlots = null;
    }
    
    if (freeSlots != null) {
      freeSlots.release();
      freeSlots = null;
    }
  }

  /**
   * Takes a slot from the free list, the given index if it is free or any slot for a negative index,
   * refilling the free list when needed. Throws if the free list stays empty.
   */
  private int takeSlot(int wanted) {
    // Without slot lists, -1 tells acquire that no slot is available.
    if (freeSlots == null) return -1;
    
    while (true) {
      if (!freeSlots.isEmpty()) {
        // A negative request pops from the end of the free list, so the pick order is whatever
        // order the host left the list in.
        if (wanted < 0) {
          return freeSlots.pop();
        }
        
        // A specific index is searched for from the end, and only its first match is removed.
        for (int i = freeSlots.size() - 1; i >= 0; i--) {
          if (freeSlots.get(i) == wanted) {
            freeSlots.remove(i, 1);
            return wanted;
          }
        }
      }
      
      // The list is refilled only once it is empty. After each refill the loop tries the request
      // again, and it throws when a refill still leaves the list empty, as happens when pageCount
      // is zero.
      flushSlots();
      
      if (freeSlots.isEmpty()) {
        throw new RuntimeException(messages[3]);
      }
    }
  }
  
  /**
   * Refills an empty free list with all of the current page indices.
   */
  private void flushSlots() {
    if (freeSlots == null) return;
    
    // A list that still holds entries is left alone, so used indices are not handed out again
    // until every free one has been taken.
    if (!freeSlots.isEmpty()) return;
    
    if (pageCount == 0) return;
    
    //Free all of the current indices.
    for (int i = 0; i < pageCount; i++) freeSlots.add(i);
    
    //Let the host process the refilled list.
    host.shuffleIndices(freeSlots);
  }
  
  /**
   * Takes a free page slot and marks it as used.
   */
  public int acquire() {
    // Asks for any free slot; -1 means the slot lists do not exist.
    final int index = takeSlot(-1);
    
    if (index < 0) return -1;
    
    //Indices beyond the page range are mapped by the host.
    if (index >= pageCount) return overflow();
    
    usedSlots.add(index);
    return index;
  }
  
  /**
   * Returns an index that the host maps from the page count.
   */
  public int overflow() {
    // The returned index depends entirely on host.randomIndex for the current page count.
    return host.randomIndex(pageCount);
  }

  private void writeSlots(TextBuilder builder) {
    // Whether both lists exist is written first, so readSlots can reject a text saved in a
    // different state.
    boolean hasSlots = usedSlots != null && freeSlots != null;
    builder.appendChar(',');
    
    builder.appendBoolean(hasSlots);
    if (!hasSlots) return;
    
    // Example: used [3] and free [0, 1] write the flag, then 1,3 and then 2,0,1, each preceded by
    // a comma.
    final int usedCount = usedSlots.size();
    builder.appendChar(',');
    
    builder.appendInt(usedCount);
    for (int i = 0; i < usedCount; i++) {
      builder.appendChar(',');
      
      builder.appendInt(usedSlots.get(i));
    }
    
    final int freeCount = freeSlots.size();
    builder.appendChar(',');
    
    builder.appendInt(freeCount);
    for (int i = 0; i < freeCount; i++) {
      builder.appendChar(',');
      
      builder.appendInt(freeSlots.get(i));
    }
  }
  
  private boolean readSlots(PooledIterator walker) {
    boolean ok = true;
    
    if (walker.hasNext()) {
      final boolean hasSlots = usedSlots != null && freeSlots != null;
      // The saved presence flag must match the current lists. A mismatch fails without consuming
      // the rest of the section.
      if (hasSlots != TextUtil.parseBoolean((PooledText) walker.next(), hasSlots)) ok = false;
      else {
        if (hasSlots) {
          if (walker.hasNext()) {
            // Each list is cleared only once its count token is present, and a negative count
            // leaves it empty.
            final int usedCount = TextUtil.parseInt((PooledText) walker.next(), -1);
            
            usedSlots.clear();
            for (int i = 0; i < usedCount; i++) {
              if (walker.hasNext()) {
                final int slot = TextUtil.parseInt((PooledText) walker.next(), -1);
                // A negative or unparsable slot stops reading and fails, leaving the list partly
                // filled.
                if (slot < 0) { ok = false; break; }
                
                usedSlots.add(slot);
              }
              else { ok = false; break; }
            }
            
            if (walker.hasNext()) {
              final int freeCount = TextUtil.parseInt((PooledText) walker.next(), -1);
              
              freeSlots.clear();
              for (int i = 0; i < freeCount; i++) {
                if (walker.hasNext()) {
                  final int slot = TextUtil.parseInt((PooledText) walker.next(), -1);
                  if (slot < 0) { ok = false; break; }
                  
                  freeSlots.add(slot);
                }
                else { ok = false; break; }
              }
            }
          }
        }
      }
    }
    
    // The hook runs whether or not reading succeeded.
    onActiveChanged();
    
    return ok;
  }
  
  private void writeFlags(TextBuilder builder) {
    builder.appendChar(',');
    
    // When the configuration is not ready, only this flag is written, and the remaining flag
    // fields are omitted.
    builder.appendBoolean(ready);
    if (!ready) return;
    
    builder.appendChar(',');
    builder.appendBoolean(paused);
    
    builder.appendChar(',');
    builder.appendInt(timeout);
    
    builder.appendChar(',');
    builder.appendInt(hitCount);
    
    builder.appendChar(',');
    builder.appendBoolean(finished);
  }
  
  private boolean readFlags(PooledIterator walker) {
    boolean ok = true;
    
    if (walker.hasNext()) {
      // The saved ready flag must match the current one, because entries and the timing values
      // exist only while ready.
      if (TextUtil.parseBoolean((PooledText) walker.next(), ready) != ready) {
        ok = false;
      }
      else {
        if (ready) {
          if (walker.hasNext()) {
            // Each later field is read only when a token remains. Missing tokens keep the current
            // values, and unparsable numbers fall back to 0.
            paused = TextUtil.parseBoolean((PooledText) walker.next(), paused);
            
            if (walker.hasNext()) {
              timeout = TextUtil.parseInt((PooledText) walker.next(), 0);
              
              if (walker.hasNext()) {
                hitCount = TextUtil.parseInt((PooledText) walker.next(), 0);
                
                if (walker.hasNext()) {
                  finished = TextUtil.parseBoolean((PooledText) walker.next(), finished);
                  
                  // Entries are not saved, so a full restore starts with an empty entry list.
                  entries.clear();
                }
              }
            }
          }
        }
      }
    }
    
    onActiveChanged();
    
    return ok;
  }
  
  private void applyConfig(StyleState state) {
    releaseConfig();
    
    // The countdown runs in the same units as advance's delta: 6000 in slow mode, otherwise 1000.
    timeout = host.isSlowMode() ? 6000 : 1000;
    
    entries = PooledList.obtain();
    hitCount = 0;
    
    timeBase = FixedPoint.obtain();
    
    stepScale = -1;
    stepLimit = -1;
    
    strength = 0;
    finished = false;
    
    // Each optional style value is converted with toFixed. When a value is absent, a fresh pooled
    // FixedPoint or a fixed default takes its place, so these fields are never null while ready.
    if (state.font != null) baseValue = state.font.toFixed();
    else baseValue = FixedPoint.obtain();
    
    // maxValue, minValue and bonusTimer are divided by 1000 and stay null when absent.
    // updateTiming and updateLayer check them before use.
    if (state.italic != null) {
      maxValue = state.italic.toFixed();
      maxValue.divideLong(1000);
    }
    
    if (state.underline != null) {
      minValue = state.underline.toFixed();
      minValue.divideLong(1000);
    }
    
    smoothed = FixedPoint.obtain();
    // The smoothed value starts at minValue when one is set; otherwise it keeps the freshly
    // obtained value.
    if (minValue != null) smoothed.assign(minValue);
    
    // Matches the value updateTiming uses for speeds of 800 and below.
    timing = 25;
    
    if (state.strike != null) levelA = state.strike.toFixed();
    else levelA = FixedPoint.obtain();

    if (state.color != null) thresholdA = state.color.toFixed();
    else thresholdA = FixedPoint.obtain();

    if (state.background != null) rateA = state.background.toFixed();
    else rateA = FixedPoint.obtain();
    
    if (state.foreground != null) thresholdB = state.foreground.toFixed();
    else thresholdB = FixedPoint.obtain();
    
    if (state.spacing != null) rateB = state.spacing.toFixed();
    else rateB = FixedPoint.obtain();
    
    if (state.indent != null) thresholdC = state.indent.toFixed();
    else thresholdC = FixedPoint.obtain();
    
    if (state.kerning != null) levelB = state.kerning.toFixed();
    else levelB = FixedPoint.obtain();
    
    if (state.align != null) thresholdD = state.align.toFixed();
    else thresholdD = FixedPoint.obtain();
    
    if (state.baseline != null) rateC = state.baseline.toFixed();
    else rateC = FixedPoint.obtain();
    
    if (state.leading != null) thresholdE = state.leading.toFixed();
    else thresholdE = FixedPoint.obtain();
    
    outputValue = FixedPoint.obtain();
    // outputValue starts as a copy of rateC. updateTiming may later blend it toward levelB.
    outputValue.assign(rateC);
    
    if (state.tracking != null) baseLevel = state.tracking.toFixed();
    else baseLevel = FixedPoint.fromInt(1);
    
    if (state.ascent != null) boostA = state.ascent.toFixed();
    else boostA = FixedPoint.obtain();

    if (state.descent != null) boostB = state.descent.toFixed();
    else boostB = FixedPoint.obtain();
    
    bonusStart = state.size;
    if (state.family != null) bonusCurve = state.family.toFixed();
    else bonusCurve = FixedPoint.obtain();
    
    bonusEnd = state.style;

    if (state.ligature != null) fadeInBase = state.ligature.toFixed();
    else fadeInBase = FixedPoint.obtain();
  
    if (state.script != null) fadeInLimit = state.script.toFixed();
    else fadeInLimit = FixedPoint.obtain();
  
    if (state.locale != null) fadeOutBase = state.locale.toFixed();
    else fadeOutBase = FixedPoint.obtain();
  
    if (state.direction != null) fadeOutLimit = state.direction.toFixed();
    else fadeOutLimit = FixedPoint.obtain();
    
    if (state.shadow != null) shiftBase = state.shadow.toFixed();
    else shiftBase = FixedPoint.obtain();
    
    if (state.edge != null) clampRange = state.edge.toFixed();
    else clampRange = FixedPoint.obtain();
    
    // Stored negated: clampTarget and shift compare against these negative bounds.
    clampRange.negate();

    if (state.halo != null) shiftRange = state.halo.toFixed();
    else shiftRange = FixedPoint.obtain();
    
    shiftRange.negate();
    
    if (state.mask != null) {
      bonusTimer = state.mask.toFixed();
      bonusTimer.divideLong(1000);
    }
    
    playing = false;
    
    // Each modifier's limits are read only when the modifier itself is present, so a limit without
    // its modifier is ignored. releaseConfig at the top has already nulled the ones from any
    // earlier configuration.
    if (state.tint != null) {
      tremor = state.tint.toFixed();
      
      if (state.filter != null) tremorLimitA = state.filter.toFixed();
      if (state.gloss != null) tremorLimitB = state.gloss.toFixed();
    }

    if (state.grain != null) {
      wobble = state.grain.toFixed();

      if (state.glaze != null) wobbleA = state.glaze.toFixed();
      if (state.hue != null) wobbleB = state.hue.toFixed();
    }

    if (state.saturation != null) {
      sway = state.saturation.toFixed();
  
      if (state.brightness != null) swayA = state.brightness.toFixed();
      if (state.contrast != null) swayB = state.contrast.toFixed();
    }

    if (state.gamma != null) {
      pulse = state.gamma.toFixed();
  
      if (state.opacity != null) pulseA = state.opacity.toFixed();
      if (state.tone != null) pulseB = state.tone.toFixed();
    }
    
    level = 0;
    
    anchorA = FixedPoint.obtain();
    anchorB = FixedPoint.obtain();
    anchorC = FixedPoint.obtain();
    
    carry = FixedPoint.obtain();
    spareValue = FixedPoint.obtain();
    
    // These defaults hold until configure() supplies the real values.
    lastIndex = -1;
    stepCount = 5;
    
    limitValue = FixedPoint.obtain();
    rateValue = FixedPoint.obtain();
    
    decay = FixedPoint.obtain();
    decayA = FixedPoint.obtain();
    decayB = FixedPoint.obtain();
    
    focusPoint = FixedPoint.obtain();
    focusOut = FixedPoint.obtain();
    focusStep = FixedPoint.obtain();
    focusRate = FixedPoint.obtain();
    selectionValue = FixedPoint.obtain();
    
    // Set last. Every method guarded by ready throws until the whole configuration above is in
    // place.
    ready = true;
  }
  
  private void releaseConfig() {
    // The ready guard makes repeated calls harmless. Integer and boolean settings other than ready
    // and paused keep their values until the next applyConfig.
    if (!ready) return;
    ready = false;
    paused = false;
    
    // Entries are released as a list; the layers it refers to are not recycled here.
    if (entries != null) {
      entries.release();
      entries = null;
    }
    
    if (timeBase != null) {
      timeBase.recycle();
      timeBase = null;
    }
    
    if (smoothed != null) {
      smoothed.recycle();
      smoothed = null;
    }
    
    if (baseValue != null) {
      baseValue.recycle();
      baseValue = null;
    }
    
    if (minValue != null) {
      minValue.recycle();
      minValue = null;
    }
    
    if (maxValue != null) {
      maxValue.recycle();
      maxValue = null;
    }
    
    if (levelA != null) {
      levelA.recycle();
      levelA = null;
    }

    if (thresholdA != null) {
      thresholdA.recycle();
      thresholdA = null;
    }

    if (rateA != null) {
      rateA.recycle();
      rateA = null;
    }
    
    if (thresholdB != null) {
      thresholdB.recycle();
      thresholdB = null;
    }
    
    if (rateB != null) {
      rateB.recycle();
      rateB = null;
    }
    
    if (thresholdC != null) {
      thresholdC.recycle();
      thresholdC = null;
    }
    
    if (levelB != null) {
      levelB.recycle();
      levelB = null;
    }
    
    if (thresholdD != null) {
      thresholdD.recycle();
      thresholdD = null;
    }
    
    if (rateC != null) {
      rateC.recycle();
      rateC = null;
    }
    
    if (thresholdE != null) {
      thresholdE.recycle();
      thresholdE = null;
    }
    
    if (outputValue != null) {
      outputValue.recycle();
      outputValue = null;
    }
    
    if (baseLevel != null) {
      baseLevel.recycle();
      baseLevel = null;
    }
    
    if (boostA != null) {
      boostA.recycle();
      boostA = null;
    }

    if (boostB != null) {
      boostB.recycle();
      boostB = null;
    }
    
    if (bonusCurve != null) {
      bonusCurve.recycle();
      bonusCurve = null;
    }
    
    if (fadeInBase != null) {
      fadeInBase.recycle();
      fadeInBase = null;
    }
  
    if (fadeInLimit != null) {
      fadeInLimit.recycle();
      fadeInLimit = null;
    }
  
    if (fadeOutBase != null) {
      fadeOutBase.recycle();
      fadeOutBase = null;
    }
  
    if (fadeOutLimit != null) {
      fadeOutLimit.recycle();
      fadeOutLimit = null;
    }
    
    if (shiftBase != null) {
      shiftBase.recycle();
      shiftBase = null;
    }
    
    if (clampRange != null) {
      clampRange.recycle();
      clampRange = null;
    }

    if (shiftRange != null) {
      shiftRange.recycle();
      shiftRange = null;
    }
    
    if (bonusTimer != null) {
      bonusTimer.recycle();
      bonusTimer = null;
    }
    
    if (tremor != null) {
      tremor.recycle();
      tremor = null;
    }

    if (tremorLimitA != null) {
      tremorLimitA.recycle();
      tremorLimitA = null;
    }

    if (tremorLimitB != null) {
      tremorLimitB.recycle();
      tremorLimitB = null;
    }

    if (wobble != null) {
      wobble.recycle();
      wobble = null;
    }

    if (wobbleA != null) {
      wobbleA.recycle();
      wobbleA = null;
    }

    if (wobbleB != null) {
      wobbleB.recycle();
      wobbleB = null;
    }

    if (sway != null) {
      sway.recycle();
      sway = null;
    }

    if (swayA != null) {
      swayA.recycle();
      swayA = null;
    }

    if (swayB != null) {
      swayB.recycle();
      swayB = null;
    }

    if (pulse != null) {
      pulse.recycle();
      pulse = null;
    }

    if (pulseA != null) {
      pulseA.recycle();
      pulseA = null;
    }

    if (pulseB != null) {
      pulseB.recycle();
      pulseB = null;
    }
  
    if (anchorA != null) {
      anchorA.recycle();
      anchorA = null;
    }
    
    if (anchorB != null) {
      anchorB.recycle();
      anchorB = null;
    }
    
    if (anchorC != null) {
      anchorC.recycle();
      anchorC = null;
    }
    
    if (carry != null) {
      carry.recycle();
      carry = null;
    }
    
    if (spareValue != null) {
      spareValue.recycle();
      spareValue = null;
    }
    
    if (limitValue != null) {
      limitValue.recycle();
      limitValue = null;
    }
    
    if (rateValue != null) {
      rateValue.recycle();
      rateValue = null;
    }
    
    if (decay != null) {
      decay.recycle();
      decay = null;
    }
    
    if (decayA != null) {
      decayA.recycle();
      decayA = null;
    }
    
    if (decayB != null) {
      decayB.recycle();
      decayB = null;
    }
    
    if (focusPoint != null) {
      focusPoint.recycle();
      focusPoint = null;
    }
    
    // focusText is set by setFocus, not by applyConfig, but it is released with the configuration
    // too.
    if (focusText != null) {
      focusText.recycle();
      focusText = null;
    }
    
    if (focusOut != null) {
      focusOut.recycle();
      focusOut = null;
    }

    if (focusStep != null) {
      focusStep.recycle();
      focusStep = null;
    }
    
    if (focusRate != null) {
      focusRate.recycle();
      focusRate = null;
    }
    
    if (selectionValue != null) {
      selectionValue.recycle();
      selectionValue = null;
    }
  }
  
  public void pause() {
    // Pausing matters for the countdown, which advances only while paused.
    if (!ready) throw new RuntimeException(messages[0]);
    if (paused) return;
    
    paused = true;
  }
  
  public void resume() {
    // Like pause(), this throws before a configuration is applied.
    if (!ready) throw new RuntimeException(messages[0]);
    if (!paused) return;
    
    paused = false;
  }
  
  public void updateTiming(FixedValue speed, int layerCount, int pageCount, FixedValue speedCap) {
    if (!ready) throw new RuntimeException(messages[0]);

    // The speed is kept in timeBase, which later scales updateLayer's target by timeBase / 100.
    timeBase.setFromValue(speed);
    
    stepScale = layerCount;
    stepLimit = pageCount;
    
    // The smoothed value is baseValue * speed / 100, raised to maxValue when below it and lowered
    // to minValue when above it. maxValue therefore acts as the floor and minValue as the ceiling.
    // Example: base 50 at speed 200 gives 100 before clamping.
    smoothed.assign(baseValue);
    
    if (timeBase.isPositive()) {
      smoothed.multiply(timeBase);
      smoothed.divideLong(100);
      
      if (maxValue != null) {
        if (smoothed.isLessThan(maxValue)) smoothed.assign(maxValue);
      }
      
      if (minValue != null) {
        if (smoothed.isGreaterThan(minValue)) smoothed.assign(minValue);
      }
    }
    
    // At 800 or below timing is 25, at 1200 or above it is 15, and in between it falls linearly
    // with integer math. Speed 1000 gives (200 * -10) / 400 = -5, so 20; speed 900 gives -1000 /
    // 400 = -2, so 23.
    if (timeBase.isAtMostLong(800)) timing = 25;
    else if (timeBase.isAtLeastLong(1200)) timing = 15; 
    else {
      timing = (int) timeBase.integerValue();

      timing -= 800;
      timing *= -10;
      timing /= 400;

      timing += 25;
    }
    
    FixedPoint diff = FixedPoint.obtain();
    diff.setFromValue(speedCap);
    
    // With a positive cap, outputValue = levelB + (rateC - levelB) * cap, so a cap of 0.5 lands
    // halfway. Otherwise it resets to rateC.
    if (diff.isGreaterThanLong(0)) {
      outputValue.assign(rateC).subtract(levelB);
      outputValue.multiply(diff);
      outputValue.add(levelB);
    }
    else outputValue.assign(rateC);
    diff.recycle();
  }

  public void setLevel(int level) {
    if (!ready) throw new RuntimeException(messages[0]);

    // Stored as an integer clamped to 0..99. updateLayer compares it with the layer's opacity.
    strength = level;

    if (strength > 99) strength = 99;
    else if (strength < 0) strength = 0;
  }
  
  public void configure(int level, FixedValue scale, FixedValue val0, FixedValue val1, FixedValue val2, int stepCount, FixedValue limit, int lastIndex, FixedValue rate) {
    if (!ready) throw new RuntimeException(messages[0]);

    // level is the breakpoint count that pick uses to interpolate between the anchors.
    this.level = level;
  
    // Each anchor is its value times scale.
    anchorA.setFromValue(val0);
    anchorA.multiply(scale);
    
    anchorB.setFromValue(val1);
    anchorB.multiply(scale);
    
    anchorC.setFromValue(val2);
    anchorC.multiply(scale);
    
    this.stepCount = stepCount;
    
    limitValue.setFromValue(limit);
    this.lastIndex = lastIndex;
    
    rateValue.setFromValue(rate);
    
    // carry is sampled from the host once per configure. pick then draws it down and resets it
    // when it runs out.
    host.sampleInto(carry);
  }

  /**
   * Has no ready check, but it writes into FixedPoints that exist only after open(). Call it only
   * while configured.
   */
  public void setFocus(FixedValue origin, PooledText skip, FixedValue amount) {
    //Set the starting point.
    focusPoint.setFromValue(origin);

    host.sampleInto(focusOut);
    
    // In mode 0 the host sample s is mapped to s * 0.5 + 0.5 first, so 0.4 becomes 0.7 before it
    // is scaled by the origin.
    if (host.getMode() == 0) {
      focusOut.multiply(FixedPoint.HALF).add(FixedPoint.HALF);
    }
    
    focusOut.multiply(focusPoint);

    //Replace the held slot codes.
    if (focusText != null) {
      focusText.recycle();
      focusText = null;
    }
    
    // The codes are copied, so the caller keeps ownership of its text.
    if (skip != null) focusText = skip.copy();
    
    focusRate.setFromValue(amount);
    
    // The selection countdown starts at a host sample times amount, and pick decrements it on
    // gestures.
    host.sampleInto(selectionValue);
    selectionValue.multiply(focusRate);
  }
  
  /**
   * Returns the entry at the given index, or null if there is none.
   */
  public LayerHost itemAt(int index) {
    if (!ready) throw new RuntimeException(messages[0]);
    
    // Returns null when there is no entry at that position, including when the index is out of
    // range.
    if (entries == null) return null;
    
    if (index < 0 || index >= entries.size()) return null;
  
    return (LayerHost) entries.get(index);
  }
  
  public boolean contains(LayerHost layer) {
    if (!ready) throw new RuntimeException(messages[0]);
    
    if (entries == null) return false;
    
    // pick returns null for any layer not in this list, so a layer must be inserted, here or by
    // expire(), before it can pick.
    return entries.contains(layer);
  }
  
  public void insert(LayerHost layer) {
    if (!ready) throw new RuntimeException(messages[0]);
    
    if (entries == null) return;
    
    entries.add(layer);
  }
  
  public void remove(LayerHost layer) {
    if (!ready) throw new RuntimeException(messages[0]);
    
    if (entries == null) return;
    
    entries.remove(layer);
  }
  
  private void countdown(int delta) {
    // The countdown advances only while the configuration is ready and paused.
    if (!ready || !paused) return;
    
    if (entries != null && timeout > 0) {
      // Expiry fires once. expire() sets timeout to -1, so the timeout > 0 check stops later
      // ticks. Example: 1000 with steps of 300 gives 700, 400, 100, then -200 and expiry.
      timeout -= delta;
      
      if (timeout <= 0) expire();
    }
    
    // Playback is rechecked on every tick, so it stops as soon as recheck's conditions no longer
    // hold.
    if (playing) {
      recheck();
    }
  }
  
  private void expire() {
    if (!ready) return;
    
    PooledIterator walker = host.pathIterator();
    
    while (walker.hasNext()) {
      // The renderer's kind is used as a position in entries, and a lane is added only where that
      // position is empty.
      int index = ((LayerRenderer) walker.next()).getKind();
      
      LayerHost layer = itemAt(index);
      if (layer != null) continue;
      
      int laneIndex = host.findLane(index);
      // Kinds with no lane in the host are skipped.
      if (laneIndex < 0) continue;
      
      LayerHost lane = host.getLayerAt(laneIndex);
      
      insert(lane);
    }
    
    walker.recycle();
    
    // A negative timeout stops further countdowns until load() or applyConfig sets a new value.
    timeout = -1;
    
    host.onHide();
  }
  
  public Result pick(LayerHost cell, boolean gesture) {
    // Returns null unless the layer was inserted. Otherwise the caller owns the pooled Result. The
    // checks below treat code 'x' as no code chosen and a negative index as no index chosen.
    if (!contains(cell)) return null;
    
    Result result = Result.obtain();

    IntList paintSlots = IntList.obtain(), disabledSlots = IntList.obtain(),
      truncateSlots = IntList.obtain(), shortemptySlots = IntList.obtain(),
      longemptySlots = IntList.obtain();
    
    int countA = 0, countB = 0, countC = 0;
    
    // Per-index active amounts and counts come from the host. Both lists are released below, so
    // the host hands them over to this method.
    IntList activeSlots = host.getSlots(true, true);
    
    IntList countSlots = host.getCounts();
    
    // For each index that has an active amount and a count, at most the active amount is taken,
    // and the active list keeps the rest. Example: active 5 and count 3 leave 2. A page index adds
    // 3 to countB, a primary slot adds 3 to countA, and a non-primary slot such as 's' adds the
    // full 5 to countA.
    if (countSlots != null) {
      for (int i = 0; i < activeSlots.size(); i++) {
        final int counted = activeSlots.get(i);
        if (counted == 0) continue;
        
        final int countSlot = countSlots.get(i);
        if (countSlot <= 0) continue;
        
        //Take at most the available count.
        int countSlot2 = countSlot;
        if (countSlot2 > counted) countSlot2 = counted;
        
        activeSlots.set(i, counted - countSlot2);
        
        if (isMapped(i)) {
          if (isPrimary(codeAt(i))) countA += countSlot2;
          else countA += counted;
        }
        else countB += countSlot2;
      }
      
      // countC is the count at the 'j' slot, and it is read only when that index lies inside the
      // counts list.
      int countSlot3 = slotOf('j');
      if (countSlot3 >= 0 && countSlot3 < countSlots.size()) {
        countC = countSlots.get(countSlot3);
      }
    }
    
    //Sort the slots into the candidate lists by their remaining counts.
    for (int i = 0; i < activeSlots.size(); i++) {
      final int counted = activeSlots.get(i);
      
      // Unmapped indices, such as pages, are sorted by what remains. Indices with nothing left go
      // to the disabled list when their count is zero or less, and to the short-empty list
      // otherwise.
      if (!isMapped(i)) {
        if (counted == 0) {
          int layers = 0;
          if (countSlots != null) { 
            layers = countSlots.get(i);
          }

          if (layers <= 0) disabledSlots.add(i);
          else {
            shortemptySlots.add(i);
          }
        }
        else {
          int remaining = counted;
          // Each remaining unit adds one more copy, which weights the later random pick. The
          // do-while adds at least one copy even for a negative remainder.
          do { //At least one entry.
            truncateSlots.add(i);
          } while (--remaining > 0);
        }
      }
      else if (counted > 0 && isPrimary(codeAt(i))) {
        // Primary slots with something left are repeated once per unit in the gesture candidate
        // list. Non-primary mapped slots are not added to any list.
        for (int j = 0; j < counted; j++) {
          paintSlots.add(i);
        }
      }
    }

    if (countSlots != null) {
      countSlots.release();
    }
    
    activeSlots.release();

    // Disabled indices that the host still reports as free are also added to the long-empty list;
    // they stay in the disabled list as well.
    if (!disabledSlots.isEmpty()) {
      IntList freeSlots = host.getFreeSlots(true, true);
      
      for (int i = 0; i < disabledSlots.size(); i++) {
        int slot = disabledSlots.get(i);
        
        if (slot < 0 || slot >= freeSlots.size()) continue;
        
        if (freeSlots.get(slot) <= 0) continue;
        
        longemptySlots.add(slot);
      }
      
      freeSlots.release();
    }

    FixedPoint scale = FixedPoint.obtain();
    
    // The step scale is (1 + rateValue) * cell speed * 2. The cell turns it into a step count that
    // gates the gesture countdown and later the carry scaling.
    scale.setFromLong(1);
    scale.add(rateValue);
    scale.multiply(cell.getSpeed());
    scale.multiplyLong(2);
    
    int directionSlots = cell.countSteps(scale);
    scale.recycle();
    
    // A gesture may pick a primary code only when the host is not frozen and nothing was taken
    // from primary or other mapped slots.
    if (gesture && !host.isFrozen() && countA == 0) {
      if (paintSlots.isEmpty()) selectionValue.setFromLong(0);
      else {
        // A used-up countdown is reseeded as host sample * focusRate + 0.5, and only when
        // focusRate is positive.
        if (selectionValue.isZero() && focusRate.isGreaterThanLong(0)) {
          FixedPoint selectionValue2 = FixedPoint.obtain();
          host.sampleInto(selectionValue2);
          
          selectionValue2.multiply(focusRate);
          
          selectionValue2.add(FixedPoint.HALF);
          
          selectionValue.assign(selectionValue2);
          selectionValue2.recycle();
        }
        
        // With one step or fewer and a countB of one or fewer, the countdown is zeroed and the
        // code is picked now. Otherwise each gesture counts down by 1: 2.3 gives 1.3, then 0.3,
        // then -0.7, and the pick happens on the third gesture.
        if (directionSlots <= 1 && countB <= 1) {
          selectionValue.setFromLong(0);
        }
        else selectionValue.subtractLong(1);

        if (!selectionValue.isPositive()) {
          selectionValue.setFromLong(0);
          
          //Pick one of the primary slots.
          result.code = codeAt(paintSlots.get(host.randomIndex(paintSlots.size())));
        }
      }
    }

    // When no code was chosen, each gesture counts focusOut down by 1, and a new interval is
    // computed once it reaches zero or below.
    if (gesture && result.code == 'x') {
      focusOut.subtractLong(1);
      
      if (!focusOut.isGreaterThanLong(0)) {
        FixedPoint originPath = FixedPoint.obtain();
        
        originPath.assign(focusPoint);
        
        // The pulse modifier subtracts clamp((current - 1) * pulse, pulseA, pulseB) from the
        // origin and floors the result at zero. It is skipped when the current value is exactly 1
        // or the host is disabled.
        if (pulse != null && !host.isDisabled()) {
          FixedPoint temd = FixedPoint.obtain();
          
          temd.setFromValue(host.getCurrentValue());
          
          if (!temd.isEqualToLong(1)) {
            temd.subtractLong(1);
            temd.multiply(pulse);
            
            if (pulseA != null) {
              if (temd.isLessThan(pulseA)) temd.assign(pulseA);
            }
            if (pulseB != null) {
              if (temd.isGreaterThan(pulseB)) temd.assign(pulseB);
            }
            
            originPath.subtract(temd);
            
            if (originPath.isLessThanLong(0)) originPath.setFromLong(0);
          }
          
          temd.recycle();
        }
        
        // The next interval is (2 * origin - focusStep) times a fresh host sample, added to
        // focusOut.
        originPath.multiplyLong(2).subtract(focusStep);
        
        focusStep.setFromLong(0);
        
        FixedPoint temd0 = FixedPoint.obtain();
        
        host.sampleInto(temd0);
        
        originPath.multiply(temd0);
        
        temd0.recycle();
        
        focusOut.add(originPath);
        
        // (interval - origin) * UNIT becomes the new focusStep. The base was set to zero above, so
        // the add simply stores it.
        originPath.subtract(focusPoint);
        
        originPath.multiply(ScreenView.UNIT);
        
        //Keep the remainder for the next pick.
        focusStep.add(originPath);
        originPath.recycle();
        
        //Pick one of the held slot codes, if it is allowed.
        if (focusText != null && focusText.length() > 0) {
          // A random held code is tried. 'j' survives only when countC and countA are both zero,
          // and any other code is dropped while countA is non-zero.
          char code = focusText.charAt(host.randomIndex(focusText.length()));
  
          switch (code) {
          case 'j':
            if (countC == 0 && countA == 0) break;
            code = 'x';
            break;
            
          default:
            if (countA != 0) code = 'x';
            break;
          }
          
          if (code != 'x') {
            result.code = code;
          }
        }
      }
    }

    if (result.code != 'x') {
      // slotOf throws for characters it does not know. 'm' yields -1, which sends the pick on to
      // choosing an index below.
      result.index = slotOf(result.code);
    }
    
    if (result.index < 0) {
      boolean flag = false;
      
      // A local that hides the focusOut field; the field is not touched in this branch.
      FixedPoint focusOut = FixedPoint.obtain();
      
      //Interpolate between the anchors by the used count.
      if (countB <= 0) focusOut.assign(anchorA);
      else if (countB < this.level) {
        FixedPoint temp2 = FixedPoint.obtain();
        temp2.assign(anchorB).subtract(anchorA);
        focusOut.setFromLong(countB).multiply(temp2).divideInt(this.level).add(anchorA);
        temp2.recycle();
      }
      else if (countB == this.level) focusOut.assign(anchorB);
      else if (this.level > 0) {
        FixedPoint temp2 = FixedPoint.obtain(); 
        temp2.assign(anchorC).subtract(anchorB);
        
        int destination = countB;
        if (destination > this.level * 3) {
          destination = this.level * 3; 
        }
        
        focusOut.setFromLong(destination - this.level).multiply(temp2).divideInt(this.level * 2).add(anchorB);
        temp2.recycle();
      }
      
      int onBoard = cell.countOnBoard();
      
      // A positive lastIndex scales the value by onBoard / lastIndex.
      if (this.lastIndex > 0) {
        FixedPoint temp2 = FixedPoint.obtain();
        
        temp2.setFromLong(onBoard).divideInt(this.lastIndex); 
        
        focusOut.multiply(temp2);
        temp2.recycle();
      }
      
      // The sway modifier divides by clamp((current - 1) * sway + 1, swayA, swayB). It is skipped
      // when the current value is 1 or the host is disabled.
      if (sway != null && !host.isDisabled()) {
        FixedPoint temp2 = FixedPoint.obtain();
        
        temp2.setFromValue(host.getCurrentValue());
        if (!temp2.isEqualToLong(1)) {
          temp2.subtractLong(1).multiply(sway).addLong(1);
          if (swayA != null) {
            if (temp2.isLessThan(swayA)) temp2.assign(swayA);
          }
          if (swayB != null) {
            if (temp2.isGreaterThan(swayB)) temp2.assign(swayB);
          }
          
          focusOut.divide(temp2);
        }
        
        temp2.recycle();
      }
      
      // Clamped to 1..20 before inversion, so the inverse lies between 0.05 and 1.
      if (focusOut.isGreaterThanLong(20)) focusOut.setFromLong(20);
      else if (focusOut.isLessThanLong(1)) focusOut.setFromLong(1);
      
      focusOut.invert();
      
      FixedPoint focusvalue2 = FixedPoint.obtain();
      
      host.sampleInto(focusvalue2);
      
      focusvalue2.multiply(focusOut);
      focusvalue2.multiplyLong(FixedPoint.encodeParts(0, 6)).multiplyLong(2); 
      
      // An alias, not a copy. Recycling temp1 below releases this same local.
      FixedPoint temp1 = focusOut; 
      
      // The step is the inverse times one encodeParts constant, plus the host sample times the
      // inverse times another encodeParts constant times 2.
      temp1.multiplyLong(FixedPoint.encodeParts(0, 4));
      
      temp1.add(focusvalue2);
      
      focusvalue2.recycle();
  
      if (!host.isSuspended()) {
        // With a total of one or fewer, the step is raised to at least carry, so the draw-down
        // below reaches zero, and is then scaled by an encodeParts constant. A total of 2 doubles
        // the step, and a total of 3 multiplies it by 1.5. Larger totals leave it unchanged.
        int total = countB + directionSlots;
        
        if (total <= 1) {
          if (temp1.isLessThan(carry)) temp1.assign(carry);
          temp1.multiplyLong(FixedPoint.encodeParts(1, 25));
        }
        else if (total <= 3) {
          FixedPoint temp0 = FixedPoint.obtain();
          
          temp0.setFromLong(1).divideInt(total - 1).addLong(1);
          
          temp1.multiply(temp0);
          
          temp0.recycle();
        }
      }
      
      carry.subtract(temp1);
      temp1.recycle();
      
      // When carry runs out it is reset to carry * UNIT + 1, which carries the overshoot into the
      // next pick.
      if (carry.isAtMostLong(0)) {
        flag = true;
        carry.multiply(ScreenView.UNIT).addLong(1);
      }
      
      // With no disabled slots, the truncate path is allowed anyway and carry restarts at 1.
      if (!flag && disabledSlots.isEmpty()) {
        flag = true;
        carry.setFromLong(1);
      }
      
      boolean surf = false;
      if (!longemptySlots.isEmpty()) {
        FixedPoint temp0 = FixedPoint.obtain();
        
        host.sampleInto(temp0);
        
        // The long-empty path is taken only when a fresh host sample is at most limitValue.
        if (temp0.isAtMost(limitValue)) surf = true;
        
        temp0.recycle();
      }
      
      int truncate = -1;
      
      // The long-empty list is not passed to the host here. Each pop takes from the end of its
      // list.
      host.shuffleIndices(truncateSlots);
      host.shuffleIndices(disabledSlots);
      host.shuffleIndices(shortemptySlots);
      
      //Take the first candidate list that applies.
      if (flag && !truncateSlots.isEmpty()) {
        truncate = truncateSlots.pop();
      }

      if (surf && truncate < 0 && !longemptySlots.isEmpty()) {
        truncate = longemptySlots.pop();
      }
      
      if (truncate < 0 && !disabledSlots.isEmpty()) {
        truncate = disabledSlots.pop();
      }
      
      if (truncate < 0 && !shortemptySlots.isEmpty()) {
        truncate = shortemptySlots.pop();
      }
      
      if (truncate < 0) {
        // When every list is empty or skipped, a random page index is the fallback.
        truncate = host.randomIndex(getPageCount());
      }
      
      result.index = truncate;
    }
    
    // Every temporary list is released before returning. Only the Result goes back to the caller.
    paintSlots.release();
    disabledSlots.release();
    truncateSlots.release();
    shortemptySlots.release();
    longemptySlots.release();
    
    return result;
  }
  
  /**
   * Computes the layer's next value into out from its current state.
   */
  public void updateLayer(FixedPoint out, int steps, LayerHost cell) {
    if (!ready) throw new RuntimeException(messages[0]);
    
    FixedPoint opacity = FixedPoint.obtain();
    // The layer's opacity is read into a pooled temporary and drives both the ramp and the curve
    // below.
    cell.fillPoint(opacity);
    
    FixedPoint limit = null;
    if (!finished) {
      limit = FixedPoint.obtain();
      // The ramp weight is (strength - opacity) / timing, clamped to 0..1. Strength 60, opacity 40
      // and timing 25 give 0.8.
      limit.setFromLong(strength).subtract(opacity).divideInt(timing);
      
      // At zero or below, finished is set. Because later calls skip this block, the controller's
      // onResume fires only once until finished is reset.
      if (limit.isAtMostLong(0)) {
        limit.setFromLong(0);
        finished = true;
      }
      else if (limit.isGreaterThanLong(1)) limit.setFromLong(1);
      
      if (finished) {
        Controller c = host.getController();
        if (c != null) c.onResume();
      }
    }
    
    FixedPoint target = FixedPoint.obtain();
    
    if (!host.isSuspended()) {
      FixedPoint maxLimit = FixedPoint.obtain();
      
      // The top threshold of the curve starts at thresholdE.
      maxLimit.assign(thresholdE);
      
      // The wobble modifier lowers that threshold by clamp((current - 1) * wobble, wobbleA,
      // wobbleB), but never below thresholdD + 1.
      if (wobble != null && !host.isDisabled()) {
        FixedPoint temd = FixedPoint.obtain();
        
        temd.setFromValue(host.getCurrentValue());
        if (!temd.isEqualToLong(1)) {
          temd.subtractLong(1);
          temd.multiply(wobble);
          
          if (wobbleA != null) {
            if (temd.isLessThan(wobbleA)) temd.assign(wobbleA);
          }
          if (wobbleB != null) {
            if (temd.isGreaterThan(wobbleB)) temd.assign(wobbleB);
          }
          
          maxLimit.subtract(temd);
          
          FixedPoint temd2 = FixedPoint.obtain();
          
          temd2.assign(thresholdD);
          
          temd2.addLong(1);
          if (maxLimit.isLessThan(temd2)) maxLimit.assign(temd2);
          
          temd2.recycle();
        }
        
        temd.recycle();
      }
      
      //Interpolate linearly between the thresholds.
      if (opacity.isLessThan(thresholdA)) target.assign(levelA);
      else if (opacity.isLessThan(thresholdB)) {
        FixedPoint temd = FixedPoint.obtain();
        
        temd.assign(thresholdB).subtract(thresholdA);
        
        FixedPoint temd2 = FixedPoint.obtain();
        
        temd2.assign(rateA).subtract(levelA);
  
        target.assign(opacity).subtract(thresholdA);
        target.multiply(temd2).divide(temd).add(levelA);
        
        temd2.recycle();
        temd.recycle();
      }
      else if (opacity.isLessThan(thresholdC)) {
        FixedPoint temd = FixedPoint.obtain();
        
        temd.assign(thresholdC).subtract(thresholdB);
        
        FixedPoint temd2 = FixedPoint.obtain();
        
        temd2.assign(rateB).subtract(rateA);
  
        target.assign(opacity).subtract(thresholdB);
        target.multiply(temd2).divide(temd).add(rateA);
        
        temd2.recycle();
        temd.recycle();
      }
      else if (opacity.isLessThan(thresholdD)) {
        FixedPoint temd = FixedPoint.obtain();
        
        temd.assign(thresholdD).subtract(thresholdC);
        
        FixedPoint temd2 = FixedPoint.obtain();
        
        temd2.assign(levelB).subtract(rateB);
  
        target.assign(opacity).subtract(thresholdC);
        target.multiply(temd2).divide(temd).add(rateB);
        
        temd2.recycle();
        temd.recycle();
      }
      else if (opacity.isLessThan(maxLimit)) {
        FixedPoint temd = FixedPoint.obtain();
        
        temd.assign(maxLimit).subtract(thresholdD);
        
        FixedPoint temd2 = FixedPoint.obtain();
        
        temd2.assign(outputValue).subtract(levelB);
  
        target.assign(opacity).subtract(thresholdD);
        target.multiply(temd2).divide(temd).add(levelB);
        
        temd2.recycle();
        temd.recycle();
      }
      else {
        target.assign(outputValue);
      }
      
      maxLimit.recycle();
    }
    else {
      // While the host is suspended, a shorter curve is used: rateA up to thresholdD, rising
      // linearly to rateB at thresholdE.
      if (opacity.isLessThan(thresholdD)) target.assign(rateA);
      else if (opacity.isLessThan(thresholdE)) {
        FixedPoint temd = FixedPoint.obtain();
        
        temd.assign(thresholdE).subtract(thresholdD);
        
        FixedPoint temd2 = FixedPoint.obtain();
        
        temd2.assign(rateB).subtract(rateA);
  
        target.assign(opacity).subtract(thresholdD);
        target.multiply(temd2).divide(temd).add(rateA);
        
        temd2.recycle();
        temd.recycle();
      }
      else {
        target.assign(rateB);
      }
    }
    
    // Scaled by speed / 100, using the speed from updateTiming.
    target.multiply(timeBase);
    target.divideLong(100);

    // The tremor modifier multiplies by clamp((current - 1) * tremor + 1, tremorLimitA,
    // tremorLimitB). It is skipped when the current value is 1.
    if (tremor != null && !host.isDisabled()) {
      FixedPoint temd = FixedPoint.obtain();
      
      temd.setFromValue(host.getCurrentValue());
      if (!temd.isEqualToLong(1)) {
        temd.subtractLong(1).multiply(tremor).addLong(1);
        if (tremorLimitA != null) {
          if (temd.isLessThan(tremorLimitA)) temd.assign(tremorLimitA);
        }
        if (tremorLimitB != null) {
          if (temd.isGreaterThan(tremorLimitB)) temd.assign(tremorLimitB);
        }

        target.multiply(temd);
      }
      
      temd.recycle();
    }
    
    if (!host.isSuspended() && stepScale > 0) { //Pacing factor.
      FixedPoint speed = FixedPoint.obtain();
      
      speed.setFromLong(cell.countOnBoard());
      
      // Board counts below stepLimit are moved halfway toward it: 4 on board with a limit of 10
      // gives (4 - 10) / 2 + 10 = 7.
      if (stepLimit > 0 && speed.isLessThanInt(stepLimit)) {
        speed.subtractInt(stepLimit).divideLong(2).addInt(stepLimit);
      }
      
      // The target is scaled by stepScale / adjusted count, and a zero count skips the scaling.
      if (!speed.isZero()) target.multiplyInt(stepScale).divide(speed);
      
      speed.recycle();
    }
    
    // While the ramp runs, a full weight replaces the target with the smoothed value, and a
    // partial weight combines the two with blendReciprocal.
    if (!finished) {
      if (limit.isAtLeastLong(1)) target.assign(smoothed);
      else target.blendReciprocal(target, smoothed, limit);
    }
    
    int units = 0;
    GameCore core = host.getGameCore();
    if (core != null) units = core.countUnits(false);
    
    // Below bonusEnd units, the target is scaled by a percentage that starts at bonusCurve and
    // rises linearly to 100. Curve 50, start 2, end 6 and 4 units give 50 + 50 * 2 / 4 = 75, so
    // the target becomes 0.75 of itself.
    if (units < bonusEnd) {
      if (units <= bonusStart) target.multiply(bonusCurve);
      else {
        FixedPoint temd = FixedPoint.obtain();
        
        temd.setFromLong(100).subtract(bonusCurve);
        
        temd.multiplyInt(units - bonusStart);
        temd.divideInt(bonusEnd - bonusStart);
        temd.add(bonusCurve);

        target.multiply(temd);
        
        temd.recycle();
      }
      
      target.divideLong(100);
    }
    
    // playing is set only while bonusTimer is non-null (see recheck), so this cap always has a
    // value to compare against.
    if (playing && target.isGreaterThan(bonusTimer)) {
      target.assign(bonusTimer);
    }
    
    cell.writeResult(out);
    
    // The output is the cell's result divided by the target and then by 1000. A target of zero or
    // below yields 0 instead of dividing by it.
    if (target.isNonPositive()) out.setFromLong(0);
    else out.divide(target).divideLong(1000);
    
    target.recycle();
    opacity.recycle();
    
    // The ramp weight exists only when this call started unfinished.
    if (limit != null) limit.recycle();
  }
  
  public FixedValue getBaseLevel() {
    // Returns the held instance itself. releaseConfig recycles it and sets the field to null, so
    // callers must not keep it past close().
    return baseLevel;
  }
  
  /**
   * Uses decay, which exists only while configured. Returns true when g was rewritten.
   */
  public boolean applyDrag(FixedPoint g, int delta, LayerHost cell) {
    if (cell.isDragging()) {
      FixedPoint delta2 = FixedPoint.obtain();
      
      // While dragging, decay grows by delta / 300, capped at the cell's delta. Once released, it
      // shrinks by delta / 500 down to zero. A delta of 30 gives +0.1 per call while dragging and
      // -0.06 after release.
      delta2.setFromLong(1).multiplyInt(delta).divideLong(300);
      
      decay.add(delta2);
      
      delta2.recycle();
      
      FixedPoint peak = FixedPoint.obtain();
      
      cell.fillDelta(peak);
      
      if (decay.isAtLeast(peak)) decay.assign(peak);
      
      peak.recycle();
    }
    else if (!decay.isZero()) {
      FixedPoint delta2 = FixedPoint.obtain();
      
      delta2.setFromLong(1).multiplyInt(delta).divideLong(500);
      
      decay.subtract(delta2);
      
      delta2.recycle();
      
      if (decay.isNonPositive()) decay.setFromLong(0);
    }
    
    if (!decay.isZero()) {
      FixedPoint weight = FixedPoint.obtain();
      
      // g becomes boostA * decay + max(0, 1 - decay) * g * (1 - decay), so it moves toward boostA
      // as decay approaches 1.
      weight.setFromLong(1).subtract(decay);
      
      if (weight.isLessThanLong(0)) weight.setFromLong(0);
    
      weight.multiply(g);
      
      FixedPoint temd = FixedPoint.obtain();
      
      temd.assign(boostA).subtract(weight).multiply(decay).add(weight);
      g.assign(temd);
      temd.recycle();
      
      weight.recycle();
      
      return true;
    }
    
    return false;
  }
  
  public boolean isMoving(LayerHost cell) {
    if (cell.isDragging()) return true;
    // A decay that has not yet returned to zero still counts as motion after the drag ends.
    if (!decay.isZero()) return true;
    
    return false;
  }
  
  public boolean applyScroll(FixedPoint g, int delta, int direction, LayerHost cell) {
    // A direction of 1000 or more raises decayA by delta / 1000 up to 1. Smaller directions cap it
    // at direction / 1000, so 500 caps it at 0.5, and floor it at zero.
    if (direction >= 1000) {
      FixedPoint delta2 = FixedPoint.obtain();
      
      delta2.setFromLong(1).multiplyInt(delta).divideLong(1000);
      
      decayA.add(delta2);
      
      delta2.recycle();
      
      if (decayA.isAtLeastLong(1)) decayA.setFromLong(1);
    }
    else {
      FixedPoint peak = FixedPoint.obtain();
      
      peak.setFromLong(1).multiplyInt(direction).divideLong(1000);
      
      if (decayA.isGreaterThan(peak)) decayA.assign(peak);
      
      peak.recycle();
      
      if (decayA.isNonPositive()) decayA.setFromLong(0);
    }

    // While playing, g is overwritten with updateLayer's result, and the step argument is not used
    // by updateLayer.
    if (playing) {
      updateLayer(g, delta, cell);
      
      return true;
    }
    else if (!decayA.isZero()) {
      FixedPoint weight = FixedPoint.obtain();
      
      // Otherwise g is scaled by 1 - decayA, so a decayA of 0.25 leaves 0.75 of g.
      weight.setFromLong(0).subtract(g).multiply(decayA).add(g);
      g.assign(weight);
      weight.recycle();
      
      return true;
    }
    
    return false;
  }
  
  public boolean applyVelocity(FixedPoint g, int delta, FixedPoint speed, LayerHost cell) {
    // A positive speed raises decayB by delta / 500 up to 1; otherwise it falls at the same rate
    // down to zero.
    if (speed.isPositive()) {
      FixedPoint delta2 = FixedPoint.obtain();
      
      delta2.setFromLong(1).multiplyInt(delta).divideLong(500);
      
      decayB.add(delta2);
      
      delta2.recycle();
      
      if (decayB.isAtLeastLong(1)) decayB.setFromLong(1);
    }
    else if (!decayB.isZero()) {
      FixedPoint delta2 = FixedPoint.obtain();
      
      delta2.setFromLong(1).multiplyInt(delta).divideLong(500);
      
      decayB.subtract(delta2);
      
      delta2.recycle();
      
      if (decayB.isNonPositive()) decayB.setFromLong(0);
    }
    
    if (!decayB.isZero()) {
      FixedPoint weight = FixedPoint.obtain();
      
      // g moves toward boostB in proportion to decayB: g + (boostB - g) * decayB.
      weight.assign(boostB).subtract(g).multiply(decayB).add(g);
      g.assign(weight);
      weight.recycle();
      
      return true;
    }
    
    return false;
  }
  
  public void fadeIn(FixedPoint g, int delta, LayerHost cell) {
    if (!ready) throw new RuntimeException(messages[0]);

    FixedPoint weight = FixedPoint.obtain();
    
    // g grows by fadeInBase per unit of delta and is capped at fadeInLimit. The cell argument is
    // unused.
    weight.assign(fadeInBase);
    
    weight.multiplyInt(delta);
    
    weight.add(g);
    
    //Clamp to the fade limit.
    if (weight.isGreaterThan(fadeInLimit)) {
      weight.assign(fadeInLimit);
    }
    
    g.assign(weight);
    
    weight.recycle();
  }

  public void fadeOut(FixedPoint g, int delta, LayerHost cell) {
    if (!ready) throw new RuntimeException(messages[0]);

    FixedPoint weight = FixedPoint.obtain();
    
    // The same rule as fadeIn, with its own step and cap.
    weight.assign(fadeOutBase);
    
    weight.multiplyInt(delta);
    
    weight.add(g);
    
    //Clamp to the fade limit.
    if (weight.isGreaterThan(fadeOutLimit)) {
      weight.assign(fadeOutLimit);
    }
    
    g.assign(weight);
    
    weight.recycle();
  }
  
  public void clampTarget(FixedPoint g, LayerHost cell) {
    // g is first made non-positive, then capped at the negated edge value. With an edge of 3, g =
    // 1 becomes -1 and then -3.
    if (g.isNonNegative()) g.negate();
    
    if (g.isGreaterThan(clampRange)) g.assign(clampRange);
  }
  
  public void shift(FixedPoint g, int delta, LayerHost cell) {
    // Throws with a different message index than the other ready checks.
    if (!ready) throw new RuntimeException(messages[1]);

    FixedPoint weight = FixedPoint.obtain();
    
    weight.assign(shiftBase);
    
    weight.multiplyInt(delta);
    
    // g is multiplied by 1 - shiftBase * delta: a base of 0.01 and a delta of 16 give 0.84.
    weight.negate();
    
    weight.addLong(1);
    
    weight.multiply(g);
    
    // The result is zeroed when it passes the negated halo bound: below it for a non-negative g,
    // above it for a negative g.
    if (g.isNonNegative()) {
      if (weight.isLessThan(shiftRange)) weight.setFromLong(0);
    }
    else {
      if (weight.isGreaterThan(shiftRange)) weight.setFromLong(0);
    }
    
    g.assign(weight);
    
    weight.recycle();
  }
  
  public boolean isReady() {
    // Becomes false once updateLayer's ramp finishes, or when load() restores a finished flag.
    if (!finished) return true;
    
    return false;
  }

  private boolean start() {
        // Starting twice is harmless. The result is false when recheck clears playback straight
        // away.
        if (playing) return true;
        
        playing = true;
        
        recheck();
        
        return playing;
    }

    private boolean halt() {
        if (!playing) return false;
        
        playing = false;
        
        return true;
    }

    public boolean isRunning() {
        return playing;
    }
    
    private void recheck() {
        if (!playing) return;
        
        boolean flag = false;
        // Playback stays on only when bonusTimer is set, the sequencer is paused, and the host is
        // visible and has messages. countdown calls this on every paused tick.
        if (bonusTimer != null && paused && host.isVisible() && host.hasMessages()) flag = true;
        
        playing = flag;
    }
 
    /**
     * Counts the events raised by pooled item views.
     */
    public void onEvent(SceneLayer layer) {
        // Only pooled item views are counted. The count is saved and restored with the flag
        // section.
        if (layer instanceof PooledItemView) hitCount++;
    }

    /**
     * Object pool.
     */  
  public static Sequencer obtain(ScreenView host) {
    // The host must be bound before open(), because open and most other methods call it.
    Sequencer sequencer = (Sequencer) pool.obtain();
    sequencer.host = host;
    return sequencer;
  }

  public void recycle() {
    // Only hands the instance back to the pool. dispose() is what releases the held objects and
    // drops the host.
    pool.release(this);
  }
  
  public void reset() {
    // Only flags and the page count are cleared here. Held lists and values stay held, and
    // clearing open and ready makes close() and releaseConfig() skip them afterwards.
    active = false;
    open = false;
    pageCount = 0;

    ready = false;
    paused = false;
  }
  
  public void dispose() {
    close();
    this.host = null;
  }
  
    private boolean active;

    private boolean open;

    /**
     * Number of page indices. Slot codes are numbered from this value upward.
     */
    private int pageCount;

    /**
     * Zero lets updatePageCount size the pages from the game core.
     */
    private int currentPage;

    /**
     * Zero or less disables the page limit in allocatePages.
     */
    private int maxPages;

    private int pendingSize;

    private int offset;

    private PooledList pages = null;

    private PooledText header = null;

    /**
     * Indices handed out by acquire. It is saved and restored, and it is not consulted when
     * picking.
     */
    private IntList usedSlots = null;

    /**
     * Indices still to hand out. It is refilled only after it empties.
     */
    private IntList freeSlots = null;

    /**
     * True between applyConfig and releaseConfig. Most tuning methods throw while it is false.
     */
    private boolean ready;

    private boolean paused;

    /**
     * Countdown in advance's units. A negative value means it has expired.
     */
    private int timeout;

    private PooledList entries = null;

    private int hitCount;

    private FixedPoint timeBase = null;

    private int stepScale;

    private int stepLimit;

    /**
     * Ramp goal, clamped to 0..99 by setLevel.
     */
    private int strength;

    /**
     * Set once updateLayer's ramp weight drops to zero or below.
     */
    private boolean finished;

    private FixedPoint smoothed = null;

    private FixedPoint baseValue = null;

    private FixedPoint maxValue = null;

    private FixedPoint minValue = null;

    /**
     * Ramp divisor: 25 at low speed, falling to 15 at speed 1200 and above.
     */
    private int timing;

    private FixedPoint levelA = null;

    private FixedPoint thresholdA = null;

    private FixedPoint rateA = null;

    private FixedPoint thresholdB = null;

    private FixedPoint rateB = null;

    private FixedPoint thresholdC = null;

    private FixedPoint levelB = null;

    private FixedPoint thresholdD = null;

    private FixedPoint rateC = null;

    private FixedPoint thresholdE = null;

    private FixedPoint outputValue = null;

    private FixedPoint baseLevel = null;

    private FixedPoint boostA = null;

    private FixedPoint boostB = null;

    /**
     * bonusStart and bonusEnd bound the unit counts over which updateLayer's bonus percentage
     * rises to 100.
     */
    private int bonusStart;

    private FixedPoint bonusCurve = null;

    private int bonusEnd;

    private FixedPoint fadeInBase = null;

    private FixedPoint fadeInLimit = null;

    private FixedPoint fadeOutBase = null;

    private FixedPoint fadeOutLimit = null;

    private FixedPoint shiftBase = null;

    private FixedPoint clampRange = null;

    private FixedPoint shiftRange = null;

    private FixedPoint bonusTimer = null;

    /**
     * Set only by start(), and kept only while recheck's conditions hold.
     */
    private boolean playing;

    private int level;

    private FixedPoint anchorA = null;

    private FixedPoint anchorB = null;

    private FixedPoint anchorC = null;

    /**
     * Budget that pick draws down. Running out of it allows the weighted truncate pick.
     */
    private FixedPoint carry = null;

    private FixedPoint spareValue = null;

    private int lastIndex;

    private int stepCount;

    private FixedPoint limitValue = null;

    private FixedPoint rateValue = null;

    private FixedPoint decay = null;

    private FixedPoint decayA = null;

    private FixedPoint decayB = null;

    private FixedPoint focusPoint = null;

    private PooledText focusText = null;

    /**
     * Gesture countdown until the held codes are tried again.
     */
    private FixedPoint focusOut = null;

    /**
     * Remainder carried from one interval calculation into the next.
     */
    private FixedPoint focusStep = null;

    private FixedPoint focusRate = null;

    /**
     * Gesture countdown until a primary code is picked.
     */
    private FixedPoint selectionValue = null;

    private ScreenView host = null;

    private static ObjectPool pool;

    private FixedPoint tremor = null;

    private FixedPoint tremorLimitA = null;

    private FixedPoint tremorLimitB = null;

    private FixedPoint wobble = null;

    private FixedPoint wobbleA = null;

    private FixedPoint wobbleB = null;

    private FixedPoint sway = null;

    private FixedPoint swayA = null;

    private FixedPoint swayB = null;

    private FixedPoint pulse = null;

    private FixedPoint pulseA = null;

    private FixedPoint pulseB = null;

    float ratioA = 0, ratioB = 0, ratioC = 0;

    int countA = 0, countB = 0;

    float ratioD = 0, ratioE = 0, ratioF = 0;

    int countC = 0;

    private static Class cachedClass;

    /**
     * Exception texts, looked up by index in the ready checks and in getPage, slotOf and takeSlot.
     */
    private static String[] messages = new String[9];

  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "" };
    
    //Decode each message with the repeating XOR key.
    for (int slot = 0; slot < encoded.length; slot++) {
      // Each character is XORed with a key chosen by its position modulo 5, and the result is
      // interned into messages.
      char[] chars = encoded[slot].toCharArray();
      int index = 0;
      while (index < chars.length) {
        int key;
        switch (index % 5) {
          case 0 :
            key = 20;
            break;
          case 1 :
            key = 96;
            break;
          case 2 :
            key = 36;
            break;
          case 3 :
            key = 58;
            break;
          default :
            key = 105;
            break;
        }
        chars[index] = (char) (chars[index] ^ key);
        index++;
      }
      messages[slot] = new String(chars).intern();
    }
    
    // The pool is created after messages is filled, so both are ready before the first obtain().
    pool = new ObjectPool(Sequencer.class);
  }

  static Class loadClass(String name) {
      try {
          // A missing class is rethrown as NoClassDefFoundError with the same message.
          return Class.forName(name);
      } catch (ClassNotFoundException ex) {
          throw new NoClassDefFoundError(ex.getMessage());
      }
  }

}
