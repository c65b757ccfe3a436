/*
 * Keeps a registry of drawing surfaces keyed by text, plus the layout jobs and scene commands
 * issued against it. Sprites, image paths, blank sizes and group trees are each turned into a
 * surface from the host's surface factory and stored in rendererMap under a key built from marker
 * tags, a running id and the source name. Callers get the key back and later hand it to release,
 * which disposes the surface through the factory. Layout results are tracked in jobList and, for
 * cacheable or persistent points, shared through jobCache by name. Instances come from a pool:
 * obtain, then initialize before drawing, and cleanup before recycle.
 */
package app.gfx;

import app.core.AbstractGame;
import app.gfx.model.ChildSpec;
import app.gfx.model.GroupNode;
import app.gfx.model.Point;

import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.system.graphics.renderer.Surface;
import neat.system.graphics.renderer.SurfaceFactory;
import neat.system.applet.AppletHost;
import neat.util.PooledIterator;
import neat.util.PathResolver;
import neat.util.PooledList;
import neat.util.ObjectMap;
import neat.util.PooledText;
import neat.util.TextBuilder;
import neat.core.pool.PooledObject;

/**
 * Pooled manager whose collections exist only between initialize and cleanup; while rendererMap is
 * null, getRenderer and the draw methods return null.
 */
public class RenderManager implements Poolable {
  /**
   * Exception message prefixes, built once at class load by running each literal through
   * decodeChars and then decodeString; the methods below pick them by index.
   */
  private static String[] strings = {
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars(""))
  };

  // Markers embedded in renderer keys
  private static final PooledText layerTag = PooledText.of(decodeString(decodeChars("")));
  /**
   * Added to keys of surfaces that have no image path of their own (generated blanks, overlays,
   * sprites without an image path); drawAtPosition refuses an existing key without it.
   */
  private static final PooledText hiddenTag = PooledText.of(decodeString(decodeChars("")));
  /**
   * Marks keys of flipped surfaces; removeRenderable checks for it to choose disposeFlipped over
   * dispose.
   */
  private static final PooledText flipTag = PooledText.of(decodeString(decodeChars("")));
  /**
   * Shared pool that obtain draws from and recycle returns to.
   */
  private static final ObjectPool pool = new ObjectPool(RenderManager.class);

  private AbstractGame host = null;
  /**
   * SceneView commands handed out by createCommand and still awaiting verifyCommand.
   */
  private PooledList commandList = null;
  /**
   * Every LayoutResult created by this manager that verifyJob has not yet removed.
   */
  private PooledList jobList = null;
  /**
   * Maps a name key to the shared LayoutResult of a cacheable or persistent point.
   */
  private ObjectMap jobCache = null;
  /**
   * Key to Surface registry; attachRenderer adds, removeRenderable removes.
   */
  private ObjectMap rendererMap = null;
  /**
   * Appended after layerTag so each layered key is unique; restarts at 1 on initialize.
   */
  private int nextId;
  private ObjectMap pendingSet = null;
  /**
   * When false, releaseIfUnused releases every key; when true, only layer-tagged keys.
   */
  private boolean keepAlive;
  /**
   * While true, newly made surfaces are not committed until flushBatch commits them all.
   */
  private boolean batching;
  private ObjectMap staleSet = null;
  private boolean dirty;
  
  public int state = 0;

  public AbstractGame getContext() {
    return host;
  }

  /**
   * Disposing first means a repeated initialize does not leave the earlier list behind.
   */
  private void initRenderList() {
    disposeRenderList();
    commandList = PooledList.obtain();
  }

  private void disposeRenderList() {
    if (commandList != null) {
      commandList.clear();
      commandList.release();
      commandList = null;
    }
  }

  /**
   * Needs initialize first, since commandList is null before it.
   */
  public SceneView createCommand() {
    SceneView command = SceneView.obtain(this);
    commandList.add(command);
    return command;
  }

  /**
   * Throws unless the command is still tracked, so a command passes this check only once.
   */
  final void verifyCommand(SceneView command) {
    if (!commandList.remove(command)) {
      throw new RuntimeException(strings[15] + command);
    }
  }

  /**
   * Only Point values are accepted. A persistent point is routed through buildJob, which hands
   * back the cached result with one more retain, and recycling that result drops the reference
   * just taken; other points are simply recycled. Any other type throws.
   */
  public void disposeElement(PooledObject element) {
    if (element == null) {
      return;
    }
    if (element instanceof Point) {
      Point point = (Point) element;
      if (point.persistent) {
        LayoutResult result = buildJob(point);
        if (result != null) {
          result.recycle();
        }
      } else {
        point.recycle();
      }
      return;
    }
    throw new RuntimeException(strings[8] + element);
  }

  private void initBuffers() {
    disposeBuffers();
    jobList = PooledList.obtain();
    jobCache = ObjectMap.obtain();
  }

  private void disposeBuffers() {
    if (jobCache != null) {
      jobCache.clear();
      jobCache.release();
      jobCache = null;
    }
    if (jobList != null) {
      jobList.clear();
      jobList.release();
      jobList = null;
    }
  }

  /**
   * Returns true only when the item's value is a Point with an image path that the applet host can
   * load from the resolved path. The value is recycled on every path that reaches it, and any
   * throwable during loading counts as not found.
   */
  public boolean acquire(PooledObject item) {
    if (item == null) {
      return false;
    }
    PooledObject entry = item.getValue();
    if (entry == null) {
      return false;
    }
    if (!(entry instanceof Point)) {
      entry.recycle();
      return false;
    }
    Point point = (Point) entry;
    boolean found = false;
    try {
      if (point.imagePath != null) {
        AppletHost appletHost = host.getInput();
        PooledText key = PathResolver.resolve(point.imagePath, host.getBackgroundTexture());
        if (appletHost.loadImage(key, -1) != null) {
          found = true;
        }
        key.recycle();
      }
    } catch (Throwable e) {
      found = false;
    }
    point.recycle();
    return found;
  }

  /**
   * Same as buildJob on the item's value, except a non-Point value throws instead of returning
   * false.
   */
  public LayoutResult findJob(PooledObject item) {
    if (item == null) {
      return null;
    }
    PooledObject entry = item.getValue();
    if (entry == null) {
      return null;
    }
    if (!(entry instanceof Point)) {
      throw new RuntimeException(strings[14] + item);
    }
    return buildJob((Point) entry);
  }

  /**
   * Cacheable and persistent points are keyed by strings[18] plus the point's name. On a hit, the
   * point and the fresh key are recycled and the cached result is retained and returned. On a
   * miss, a new result is registered, built from the point and activated. For example, two calls
   * for the same persistent point yield one instance retained twice.
   */
  public LayoutResult buildJob(Point point) {
    if (point == null) {
      return null;
    }
    boolean hasKey = point.cacheable || point.persistent;
    PooledText key = null;
    if (hasKey) {
      TextBuilder builder = TextBuilder.obtain();
      builder.appendText(strings[18]);
      builder.append(point.getName());
      key = builder.build();
      LayoutResult cached = (LayoutResult) jobCache.get(key);
      if (cached != null) {
        point.recycle();
        key.recycle();
        cached.retain();
        return cached;
      }
    }
    LayoutResult result = LayoutResult.newInstance(this);
    jobList.add(result);
    result.initFromPoint(point);
    result.activate();
    if (hasKey) {
      // The extra retain is the cache's own reference, and the stored key lets verifyJob remove
      // the entry later.
      result.retain();
      jobCache.put(key, result);
      result.setCacheKey(key);
    }
    return result;
  }

  /**
   * Uncached job from an image key; a null key yields null and nothing is registered.
   */
  public LayoutResult createJob(PooledText key, int depth, boolean flipped) {
    if (key == null) {
      return null;
    }
    LayoutResult result = LayoutResult.newInstance(this);
    jobList.add(result);
    result.initFromImage(key, depth, flipped);
    result.activate();
    return result;
  }

  public LayoutResult createJobAt(int width, int height, boolean flipped) {
    LayoutResult result = LayoutResult.newInstance(this);
    jobList.add(result);
    result.initFromSize(width, height, flipped);
    result.activate();
    return result;
  }

  /**
   * Throws on null or on a job this manager no longer tracks. A cached job's entry is removed
   * through a copy of its key, and the copy is recycled afterwards.
   */
  final void verifyJob(LayoutResult job) {
    if (job == null) {
      throw new RuntimeException(strings[13]);
    }
    if (!jobList.remove(job)) {
      throw new RuntimeException(strings[12] + job);
    }
    PooledText key = job.getCacheKey();
    if (key != null) {
      PooledText copy = key.copy();
      jobCache.remove(copy);
      copy.recycle();
    }
  }

  /**
   * clearState runs first, so re-initializing disposes every earlier surface before fresh maps are
   * made.
   */
  private void initState() {
    clearState();
    rendererMap = ObjectMap.obtain();
    nextId = 1;
    pendingSet = ObjectMap.obtain();
    keepAlive = false;
    batching = false;
    staleSet = ObjectMap.obtain();
    dirty = false;
  }

  /**
   * flushBatch runs first so batched surfaces are committed before disposal. Surfaces reporting
   * isDerived are removed in a first pass and all remaining ones in a second; each removal
   * disposes through the factory.
   */
  private void clearState() {
    flushBatch();
    if (staleSet != null) {
      staleSet.release();
      staleSet = null;
    }
    if (rendererMap != null) {
      PooledIterator iterator = rendererMap.iterator();
      while (iterator.hasNext()) {
        PooledText key = (PooledText) iterator.next();
        if (getRenderer(key).isDerived()) {
          removeRenderable(key);
        }
      }
      iterator.recycle();
      iterator = rendererMap.iterator();
      while (iterator.hasNext()) {
        PooledText key = (PooledText) iterator.next();
        removeRenderable(key);
      }
      iterator.recycle();
      rendererMap.clear();
      rendererMap.release();
      rendererMap = null;
    }
    if (pendingSet != null) {
      pendingSet.clear();
      pendingSet.release();
      pendingSet = null;
    }
  }

  /**
   * Returns the registry key for the point's surface, or null. The base key is the image path,
   * else the point's name, and base keys containing any non-empty marker tag throw. The full key
   * is layer tag plus id (if layered), hidden tag (if no image path), flip tag (if flipped), then
   * the base key. A non-layered request whose full key already has a surface returns that key
   * without loading anything.
   */
  public PooledText drawSprite(Point source, boolean layered, boolean flipped, boolean enabled, boolean mirrored) {
    if (rendererMap == null) {
      return null;
    }
    PooledText key = null;
    if (source.imagePath != null) {
      key = source.imagePath;
    } else {
      key = source.getName();
    }
    if (layerTag.length() > 0 && key.startsWith(layerTag)) {
      throw new RuntimeException(strings[9] + key);
    }
    if (flipTag.length() > 0 && key.indexOf(flipTag) >= 0) {
      throw new RuntimeException(strings[9] + key);
    }
    if (hiddenTag.length() > 0 && key.indexOf(hiddenTag) >= 0) {
      throw new RuntimeException(strings[9] + key);
    }
    boolean noKey = source.imagePath == null;
    PooledText fullKey;
    if (layered || flipped || noKey) {
      TextBuilder builder = TextBuilder.obtain();
      if (layered) {
        builder.append(layerTag);
        builder.appendInt(nextId++);
      }
      if (noKey) {
        builder.append(hiddenTag);
      }
      if (flipped) {
        builder.append(flipTag);
      }
      builder.append(key);
      fullKey = builder.build();
    } else {
      // A copy, so the returned key can be recycled apart from the point's own text.
      fullKey = key.copy();
    }
    Surface renderer = null;
    if (!layered) {
      renderer = getRenderer(fullKey);
      if (renderer != null) {
        return fullKey;
      }
    }
    // A group point is rendered as a composite sized at least to the point's width and height.
    // drawComposite returns its own key, so fullKey is recycled here.
    if (source.group != null) {
      PooledText composite = drawComposite(fullKey, 0, 0, 0.0F, 1.0F, 1.0F, null, source.group, false, source.width,
          source.height, source.depth, flipped);
      fullKey.recycle();
      return composite;
    }
    if (source.imagePath != null) {
      SurfaceFactory factory = host.getRenderer();
      PooledText resolvedPath = PathResolver.resolve(source.imagePath, host.getBackgroundTexture());
      int depth = source.depth;
      // When timing is disabled, an animated point (frameCount above zero) is loaded with a fixed
      // depth instead of its own.
      if (!(getContext().isTimingEnabled()) && source.frameCount > 0) {
        depth = -100;
      }
      if (flipped) {
        renderer = factory.loadFlipped(resolvedPath, depth);
      } else {
        renderer = factory.load(resolvedPath, depth);
      }
      resolvedPath.recycle();
      if (renderer == null) {
        fullKey.recycle();
        return null;
      }
      renderer.prepare();
      // A retained surface survives release for non-layer keys.
      renderer.setRetained(enabled);
      renderer.setMirrored(mirrored);
      if (!batching) {
        renderer.commit();
      }
    }
    // A point with neither a group nor an image path produces no surface.
    if (renderer == null) {
      fullKey.recycle();
      return null;
    }
    // attachRenderer stores its own copy, so the caller owns the returned fullKey.
    attachRenderer(fullKey, renderer);
    return fullKey;
  }

  /**
   * Plain-path version of drawSprite. Its key never gets the hidden tag, and a surface already
   * registered under a non-layered key is reused, not reloaded.
   */
  public PooledText drawRenderable(PooledText source, int depth, boolean layered, boolean flipped, boolean enabled, boolean mirrored) {
    if (rendererMap == null || source == null) {
      return null;
    }
    if (layerTag.length() > 0 && source.startsWith(layerTag)) {
      throw new RuntimeException(strings[19] + source);
    }
    if (flipTag.length() > 0 && source.indexOf(flipTag) >= 0) {
      throw new RuntimeException(strings[19] + source);
    }
    if (hiddenTag.length() > 0 && source.indexOf(hiddenTag) >= 0) {
      throw new RuntimeException(strings[19] + source);
    }
    PooledText fullKey = null;
    if (layered || flipped) {
      TextBuilder builder = TextBuilder.obtain();
      if (layered) {
        builder.append(layerTag);
        builder.appendInt(nextId++);
      }
      if (flipped) {
        builder.append(flipTag);
      }
      builder.append(source);
      fullKey = builder.build();
    } else {
      fullKey = source.copy();
    }
    Surface renderer = null;
    // A layered key is always new, so it always loads.
    if (layered || getRenderer(fullKey) == null) {
      SurfaceFactory factory = host.getRenderer();
      PooledText resolvedPath = PathResolver.resolve(source, host.getBackgroundTexture());
      if (flipped) {
        renderer = factory.loadFlipped(resolvedPath, depth);
      } else {
        renderer = factory.load(resolvedPath, depth);
      }
      resolvedPath.recycle();
      if (renderer == null) {
        fullKey.recycle();
        return null;
      }
      renderer.prepare();
      renderer.setRetained(enabled);
      renderer.setMirrored(mirrored);
      if (!batching) {
        renderer.commit();
      }
      attachRenderer(fullKey, renderer);
      return fullKey;
    }
    return fullKey;
  }

  // Renders the group's children into one surface; without a target, its size is taken from the children.
  private PooledText drawComposite(PooledText key, int tx, int ty, float ta, float tsx, float tsy, ChildSpec parentSpec, GroupNode group, boolean addOverlay, int minWidth, int minHeight, int depth, boolean flipped) {
    if (group == null) {
      return null;
    }
    if (group.children == null) {
      return null;
    }
    Surface keyRenderer = null;
    if (key != null) {
      keyRenderer = getRenderer(key);
    }
    int maxWidth = -1;
    int maxHeight = -1;
    // With no target surface and no minimum size, nested groups must be pre-rendered into their
    // own surfaces so they add measurable extent.
    boolean empty = keyRenderer == null && minWidth <= 0 && minHeight <= 0;
    PooledList children = PooledList.obtain();
    PooledList temps = PooledList.obtain();
    if (group.children != null) {
      // Slots line up with spec positions, so the drawing pass can fetch each child by the same
      // index; unresolved specs stay null.
      children.setSize(group.children.size());
      PooledIterator i = group.children.iterator();
      while (i.hasNext()) {
        ChildSpec spec = (ChildSpec) i.next();
        if (spec == null) {
          continue;
        }
        Object child = null;
        if (spec.imagePath != null) {
          PooledText childKey = null; PooledText maskImageKey = null;
          // Child images are loaded non-layered and retained, so specs sharing a path share one
          // surface.
          childKey = this.drawRenderable(spec.imagePath, spec.depth, false, flipped, true, false);
          if (childKey == null) {
            throw new RuntimeException(strings[3] + spec.imagePath);
          }
          if (spec.maskPath != null) {
            // The mask is copied into a layered overlay so it can be drawn into without changing
            // the shared mask surface, and the original mask key is then released.
            maskImageKey = this.drawRenderable(spec.maskPath, -1, false, flipped, true, false);
            if (maskImageKey != null) {
              PooledText maskKey = this.drawOverlay(maskImageKey, flipped, true, false);
              this.releaseIfUnused(maskImageKey);
              maskImageKey.recycle();
              
              Surface maskRenderer = getRenderer(maskKey);
              if (spec.highlightPath != null) {
                PooledText highlightKey = this.drawRenderable(spec.highlightPath, -1, false, flipped, true, false);
                if (highlightKey != null) {
                  Surface highlightRenderer = getRenderer(highlightKey);
                  // The highlight is drawn stretched over the whole mask, under a color transform.
                  highlightRenderer.resetTransform();
                  highlightRenderer.setColorTransform(-1.0F, 1.0F);
                  maskRenderer.drawRegion(highlightRenderer, 0, 0, maskRenderer.getWidth(), maskRenderer.getHeight(), 0, 0,
                      highlightRenderer.getWidth(), highlightRenderer.getHeight());
                  this.releaseIfUnused(highlightKey);
                  highlightKey.recycle();
                }
              }
              // The child is copied as well before blending, so the mask changes only this
              // composite's copy. The mask copy waits in temps until the end.
              PooledText childWithOverlay = this.drawOverlay(childKey, flipped, true, false);
              this.releaseIfUnused(childKey);
              childKey.recycle();

              childKey = childWithOverlay;
              getRenderer(childKey).blend(maskRenderer);
              temps.add(maskKey);
            }
          }

          child = childKey;
        } else if (spec.groupRef != null) {
          PooledObject childEntry = spec.groupRef.getValue();
          if (!(childEntry instanceof GroupNode)) {
            throw new RuntimeException(strings[2] + spec.groupRef);
          }
          // A nested group is pre-rendered into its own surface when this composite has no size
          // yet or the spec gives a source rectangle. Otherwise the GroupNode is kept and drawn
          // straight into the target in the second pass.
          if (empty || (spec.sourceWidth > 0 && spec.sourceHeight > 0)) {
            child = drawComposite(null, 0, 0, 0.0F, 1.0F, 1.0F, null, (GroupNode) childEntry, true, spec.width,
                spec.height, spec.depth, flipped);
            childEntry.recycle();
          } else {
            child = childEntry;
          }
        }
        if (child == null) {
          continue;
        }
        children.set(i.index(), child);
        if (!(child instanceof PooledText)) {
          continue;
        }

        Surface childRenderer = getRenderer((PooledText) child);
        // Measuring happens only without a full minimum size. Child extent comes from the spec
        // size, then the source rectangle, then the surface size.
        if (minWidth <= 0 || minHeight <= 0) {
          int left = spec.x + tx;
          int top = spec.y + ty;
          int w = 0;
          int h = 0;
          if (spec.width > 0 && spec.height > 0) {
            w = spec.width;
            h = spec.height;
          } else if (spec.sourceWidth > 0 && spec.sourceHeight > 0) {
            w = spec.sourceWidth;
            h = spec.sourceHeight;
          } else {
            w = childRenderer.getWidth();
            h = childRenderer.getHeight();
          }
          if (spec.centered) {
            left -= w / 2;
            top -= h / 2;
          }
          int right = left + w;
          int bottom = top + h;
          if (maxWidth < 0 || maxWidth < right) {
            maxWidth = right;
          }
          if (maxHeight < 0 || maxHeight < bottom) {
            maxHeight = bottom;
          }
          // Centered children grow the bounds symmetrically around the origin. Example: x=10,
          // width 20 gives left 0 and right 20, so maxWidth goes from 20 to 40.
          if (spec.centered) {
            if (maxWidth < right * 2) {
              maxWidth = right * 2;
            }
            if (maxHeight < bottom * 2) {
              maxHeight = bottom * 2;
            }
            if (maxWidth < -left * 2) {
              maxWidth = -left * 2;
            }
            if (maxHeight < -top * 2) {
              maxHeight = -top * 2;
            }
          }
        }
        // Any resolved child, even an unmeasured one, makes the composite non-empty.
        empty = false;
      }
      i.recycle();
    }
    PooledText target;
    // With no existing target, measured bounds win, then the minimum size. If either dimension is
    // negative in both, the result is null. The new blank surface takes the given key, or a
    // generated one when the key is null.
    if (keyRenderer == null) {
      if (maxWidth < 0) {
        if (minWidth < 0) {
          return null;
        }
        maxWidth = minWidth;
      }
      if (maxHeight < 0) {
        if (minHeight < 0) {
          return null;
        }
        maxHeight = minHeight;
      }
      target = drawAtPosition(key, maxWidth, maxHeight, depth, flipped, true, false);
    } else {
      // An existing target is drawn into in place, at the offsets tx and ty passed down by the
      // parent.
      target = key.copy();
      if (maxWidth < 0 || maxHeight < 0) {
        // not measured: the group's own size
        maxWidth = minWidth;
        maxHeight = minHeight;
      }
    }
    Surface targetRenderer = getRenderer(target);
    if (targetRenderer == null) {
      throw new RuntimeException(strings[1] + target);
    }
    // A freshly made standalone surface reports its real size, which is used below for centering.
    if (key == null) {
      maxWidth = targetRenderer.getWidth();
      maxHeight = targetRenderer.getHeight();
    }
    if (group.backgroundColor >= 0) {
      targetRenderer.fillRect(0, 0, maxWidth, maxHeight, group.backgroundColor);
    }

    if (group.children != null) {
      PooledIterator specs = group.children.iterator();
      while (specs.hasNext()) {
        ChildSpec spec = (ChildSpec) specs.next();
        if (spec == null) {
          continue;
        }
        Object child = children.get(specs.index());
        if (child == null) {
          continue;
        }
        // Offsets and rotation add to the parent's, and scales multiply with it.
        int left = spec.x + tx;
        int top = spec.y + ty;
        float rotation = spec.rotation + ta;
        float scaleX = spec.scaleX * tsx;
        float scaleY = spec.scaleY * tsy;
        if (child instanceof PooledText) {
          Surface childRenderer = getRenderer((PooledText) child);
          if (childRenderer == null) {
            throw new RuntimeException(strings[4] + child);
          }
          int childWidth = childRenderer.getWidth();
          int childHeight = childRenderer.getHeight();
          int srcX = 0;
          int srcY = 0;
          int srcRight = 0;
          int srcBottom = 0;
          // The source rectangle is clamped to the child surface. Example: sourceX -5 with width
          // 20 on a 10-wide child gives srcX 0 and srcRight 10.
          if (spec.sourceWidth > 0 && spec.sourceHeight > 0) {
            srcX = spec.sourceX;
            srcY = spec.sourceY;
            srcRight = srcX + spec.sourceWidth;
            srcBottom = srcY + spec.sourceHeight;
            if (srcX < 0) {
              srcX = 0;
            }
            if (srcY < 0) {
              srcY = 0;
            }
            if (srcRight > childWidth) {
              srcRight = childWidth;
            }
            if (srcBottom > childHeight) {
              srcBottom = childHeight;
            }
          } else {
            srcRight = srcX + childWidth;
            srcBottom = srcY + childHeight;
          }
          int w = 0;
          int h = 0;
          // Without a spec size, the destination takes the clamped source size; otherwise the
          // source is stretched to the spec size.
          if (spec.width > 0 && spec.height > 0) {
            w = spec.width;
            h = spec.height;
          } else {
            w = srcRight - srcX;
            h = srcBottom - srcY;
          }
          if (spec.centered) {
            left -= w / 2;
            top -= h / 2;
            // In a standalone composite, centered children are shifted to sit around the target's
            // middle, matching the doubled bounds measured above.
            if (key == null) {
              left += maxWidth / 2;
              top += maxHeight / 2;
            }
          }
          int right = left + w;
          int bottom = top + h;
          // Empty source or destination rectangles are skipped.
          if (srcX < srcRight && srcY < srcBottom && left < right && top < bottom) {
            Surface source = childRenderer;

            if (spec.colorScale == 1.0F && spec.colorOffset == 0.0F) {
              source.resetColorTransform();
            } else {
              source.setColorTransform(spec.colorScale, spec.colorOffset);
            }
            // The transform is reset for an identity transform, or when the spec allows neither
            // rotation nor scaling.
            if (rotation == 0.0F && scaleX == 1.0F && scaleY == 1.0F || (!spec.rotates && !spec.scales)) {
              source.resetTransform();
            } else {
              source.setTransform(rotation, spec.rotates, spec.antialias, spec.scales, scaleX, scaleY, spec.pivot);
            }
            targetRenderer.drawRegion(source, left, top, right, bottom, srcX, srcY, srcRight, srcBottom);
          }
        } else if (child instanceof GroupNode) {
          // An unrendered nested group is drawn into the same target with the accumulated offsets,
          // and its returned key copy is recycled.
          PooledText childKey = this.drawComposite(target, left, top, rotation, scaleX, scaleY, spec, (GroupNode) child, false,
              spec.width, spec.height, spec.depth, flipped);
          if (childKey != null) {
            childKey.recycle();
          }
        } else {
          throw new RuntimeException(strings[0] + child);
        }
      }
      specs.recycle();
    }
    // Child surfaces still registered are released, and every child key and GroupNode is recycled.
    if (children.size() > 0) {
      PooledIterator i = children.iterator();
      while (i.hasNext()) {
        Object value = i.next();
        if (value instanceof PooledText) {
          PooledText childKey = (PooledText) value;
          if (getRenderer(childKey) != null) {
            releaseIfUnused(childKey);
          }
          childKey.recycle();
        } else if (value instanceof GroupNode) {
          ((GroupNode) value).recycle();
        }
      }
      i.recycle();
    }
    children.release();
    if (temps.size() > 0) {
      PooledIterator ti = temps.iterator();
      while (ti.hasNext()) {
        Object value = ti.next();
        if (value instanceof PooledText) {
          PooledText tempKey = (PooledText) value;
          if (getRenderer(tempKey) != null) {
            releaseIfUnused(tempKey);
          }
          tempKey.recycle();
        } else if (value instanceof GroupNode) {
          ((GroupNode) value).recycle();
        }
      }
      ti.recycle();
    }
    temps.release();
    // Only standalone composites (the pre-render path) blend the group's overlay image.
    if (group.overlayPath != null && addOverlay) {
      PooledText overlayKey = drawRenderable(group.overlayPath, -1, false, flipped, true, false);
      if (overlayKey != null) {
        targetRenderer.blend(getRenderer(overlayKey));
        releaseIfUnused(overlayKey);
        overlayKey.recycle();
      }
    }
    // The caller owns the returned key.
    targetRenderer.finish();
    return target;
  }

  /**
   * Copies an existing surface under a new key made of the layer tag, an id and the hidden tag.
   * Unknown sources give null, and flipped requests throw before anything is copied.
   */
  public PooledText drawOverlay(PooledText source, boolean flipped, boolean enabled, boolean mirrored) {
    if (rendererMap == null) {
      return null;
    }
    Surface sourceRenderer = getRenderer(source);
    if (sourceRenderer == null) {
      return null;
    }
    TextBuilder builder = TextBuilder.obtain();
    builder.append(layerTag);
    builder.appendInt(nextId++);
    builder.append(hiddenTag);
    if (flipped) {
      builder.append(flipTag);
    }
    PooledText fullKey = builder.build();
    Surface overlayRenderer = null;
    SurfaceFactory factory = host.getRenderer();
    if (flipped) {
      throw new RuntimeException(strings[5]);
    }
    overlayRenderer = factory.copy(sourceRenderer);
    if (overlayRenderer == null) {
      throw new RuntimeException(strings[6] + source);
    }
    overlayRenderer.setMirrored(mirrored);
    if (!batching) {
      overlayRenderer.commit();
    }
    attachRenderer(fullKey, overlayRenderer);
    return fullKey;
  }

  /**
   * The x and y here are the blank surface's width and height.
   */
  public PooledText drawAt(int x, int y, int depth, boolean flipped, boolean enabled, boolean mirrored) {
    return drawAtPosition(null, x, y, depth, flipped, enabled, mirrored);
  }

  /**
   * Generated keys end with width, an 'x' and height after the tags, and nextId keeps them unique.
   */
  private PooledText drawAtPosition(PooledText existingKey, int x, int y, int depth, boolean flipped, boolean enabled, boolean mirrored) {
    if (rendererMap == null) {
      return null;
    }
    PooledText effectiveKey;
    if (existingKey == null) {
      TextBuilder builder = TextBuilder.obtain();
      builder.append(layerTag);
      builder.appendInt(nextId++);
      builder.append(hiddenTag);
      if (flipped) {
        builder.append(flipTag);
      }
      builder.appendInt(x);
      builder.appendChar('x');
      builder.appendInt(y);
      effectiveKey = builder.build();
    } else {
      // Reusing a caller's key requires the hidden tag, so image-path keys can't be given blank
      // surfaces.
      boolean matches = existingKey.indexOf(hiddenTag) >= 0;
      if (!matches) {
        throw new RuntimeException(strings[11] + existingKey);
      }
      effectiveKey = existingKey.copy();
    }
    Surface renderer = null;
    SurfaceFactory factory = host.getRenderer();
    if (flipped) {
      renderer = factory.createBlankFlipped(x, y, depth);
    } else {
      renderer = factory.createBlank(x, y, depth);
    }
    if (renderer == null) {
      throw new RuntimeException(strings[10] + x + "" + y);
    }
    renderer.setRetained(enabled);
    renderer.setMirrored(mirrored);
    if (!batching) {
      renderer.commit();
    }
    attachRenderer(effectiveKey, renderer);
    return effectiveKey;
  }

  /**
   * Layer-tagged keys are always released; other keys are released only when keepAlive is off.
   */
  private void releaseIfUnused(PooledText key) {
    if (key.startsWith(layerTag) || !keepAlive) {
      release(key);
    }
  }

  /**
   * Non-layer keys must be registered, and their retained surfaces are kept. Layer keys are
   * removed without the retained check.
   */
  public void release(PooledText key) {
    if (layerTag.length() == 0 || !key.startsWith(layerTag)) {
      Surface renderer = getRenderer(key);
      if (renderer == null) {
        throw new RuntimeException(strings[7] + key);
      }
      if (renderer.isRetained()) {
        return;
      }
    }
    removeRenderable(key);
  }

  /**
   * Throws for an unknown key. The surface is committed before it is disposed.
   */
  private void removeRenderable(PooledText key) {
    Surface renderer = getRenderer(key);
    if (renderer == null) {
      throw new RuntimeException(strings[7] + key);
    }
    renderer.commit();
    boolean stacked = key.indexOf(flipTag) >= 0;
    boolean removing = false;
    if (batching) {
      removing = false;
    }
    rendererMap.remove(key);
    if (!removing) {
      SurfaceFactory factory = host.getRenderer();
      if (stacked) {
        factory.disposeFlipped(renderer);
      } else {
        factory.dispose(renderer);
      }
    }
  }

  /**
   * Registering a key twice throws. A copy is stored so the caller may recycle its own key.
   */
  private void attachRenderer(PooledText key, Surface renderer) {
    if (rendererMap == null) {
      return;
    }
    if (rendererMap.containsKey(key)) {
      throw new RuntimeException(strings[16] + key + strings[17] + renderer.getWidth() + "" + renderer.getHeight());
    }
    rendererMap.put(key.copy(), renderer);
  }

  final Surface getRenderer(PooledText key) {
    if (rendererMap == null) {
      return null;
    }
    return (Surface) rendererMap.get(key);
  }

  /**
   * Stays in effect until flushBatch, which clearState also calls.
   */
  public void enableBatching() {
    batching = true;
  }

  /**
   * Does nothing unless batching; otherwise it clears the flag and commits every registered
   * surface.
   */
  public void flushBatch() {
    if (!batching) {
      return;
    }
    batching = false;
    PooledIterator i = rendererMap.iterator();
    while (i.hasNext()) {
      PooledText key = (PooledText) i.next();
      Surface renderer = (Surface) rendererMap.get(key);
      renderer.commit();
    }
    i.recycle();
  }

  /**
   * The returned manager still needs initialize before any draw, job or command call.
   */
  public static RenderManager obtain(AbstractGame host) {
    RenderManager manager = (RenderManager) pool.obtain();
    manager.host = host;
    return manager;
  }

  public void recycle() {
    pool.free(this);
  }

  /**
   * Sets up the surface state first, then jobs, then commands; cleanup releases them in reverse.
   */
  public void initialize() {
    initState();
    initBuffers();
    initRenderList();
  }

  /**
   * Clears the host as well, so call this before recycle and initialize again after the next
   * obtain.
   */
  public void cleanup() {
    disposeRenderList();
    disposeBuffers();
    clearState();
    host = null;
  }

  /**
   * A one-character input has that character XORed with a fixed mask; all other lengths come back
   * unchanged.
   */
  private static char[] decodeChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length < 2) {
      if (chars.length == 0) {
        return chars;
      }
      chars[0] = (char) (chars[0] ^ 5);
    }
    return chars;
  }

  /**
   * XORs each character in place with a mask picked by its index modulo 5, then interns the
   * result.
   */
  private static String decodeString(char[] value) {
    int index;
    char[] current = value;
    for (index = 0; index < current.length; index++) {
      char ch = current[index];
      int mask;
      switch (index % 5) {
      case 0:
        mask = 7;
        break;
      case 1:
        mask = 114;
        break;
      case 2:
        mask = 5;
        break;
      case 3:
        mask = 122;
        break;
      default:
        mask = 5;
        break;
      }
      current[index] = (char) (ch ^ mask);
    }
    return new String(value).intern();
  }

  /**
   * Turns a ClassNotFoundException into a NoClassDefFoundError carrying the same message.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
