/*
 * Adds layer placement, a damped spring displacement and three ways of drawing to a scene node.
 * init obtains pooled values for origin, extent, matrix, the render buffers and the spring state,
 * and dispose releases them and leaves the container, so the other methods expect init to have
 * run. drawWith and drawWithOffset build a transform through the renderer from getRenderer, then
 * add the matrix displacement and the container's z offset. renderMatrix, renderScaled and
 * renderAligned pass that transform to a ViewComponent, and the last two can also aim it along the
 * vector to a neighbouring layer. The spring writes its result into matrix through setMatrix, and
 * each setter here calls onDirty only when the stored value really changes.
 */
package app.ui;

import app.gfx.ViewComponent;
import neat.fixed.FixedPoint;
import neat.fixed.FixedValue;
import neat.fixed.plane.Geometry;
import neat.fixed.space.Vec3;
import neat.util.PooledList;

public abstract class SceneLayer extends SceneNode {

   /**
    * Assigned once by setContainer and cleared in dispose after the container drops this layer.
    */
   protected LayerHost container = null;
   protected int layerIndex;
   protected boolean visible;

   /**
    * Pooled values that exist only between init and dispose; matrix is the displacement that
    * drawWithOffset adds to the renderer's transform.
    */
   protected FixedPoint origin = null;
   protected FixedPoint extent = null;
   protected Vec3 matrix = null;

   /**
    * True between initAnimation and releaseAnimation; startAnimation and the neighbour pull in
    * stepAnimation skip a layer without it.
    */
   private boolean prepared;
   private boolean scheduled;
   private boolean frozen;
   /**
    * Spring state: timeline is the current displacement, smoothed its velocity, limit the damping
    * factor applied to the velocity, ease the pull back toward zero and drag the pull toward a
    * neighbour's displacement.
    */
   private FixedPoint timeline = null;
   private FixedPoint smoothed = null;
   private FixedPoint limit = null;
   private FixedPoint ease = null;
   private FixedPoint drag = null;
   /**
    * Counts down by one per sub-step; the spring stops at zero, and below 100 it scales how much
    * of the displacement is shown.
    */
   private int stackDepth;

   /**
    * startMatrix and endMatrix hold this layer's and the second point's transforms during a
    * render, and scratch and scratchSum are reused temporaries, so the render methods share them
    * and must not nest.
    */
   private Vec3 startMatrix = null;
   private Vec3 endMatrix = null;
   private FixedPoint scratch = null;
   private FixedPoint scratchSum = null;
   /**
    * Stay null until their setters run; the base values are created in initBuffers.
    */
   protected FixedPoint offsetOverride = null;
   protected FixedPoint scaleOverride = null;
   protected FixedPoint scaleBase = null;
   protected FixedPoint alignOverride = null;
   protected FixedPoint alignBase = null;

   private PooledList listeners = null;

   /**
    * A layer joins only one container; a second call throws, and attach returns the index stored
    * in layerIndex.
    */
   final void setContainer(LayerHost container) {
      if (this.container != null)
         throw new RuntimeException(messages[0]);
      this.container = container;
      layerIndex = container.attach(this);
   }

   protected int getLayerIndex() {
      return layerIndex;
   }

   protected final void setVisible(boolean visible) {
      if (this.visible != visible) {
         this.visible = visible;
         onVisibleChanged();
      }
   }

   /**
    * Needs origin from init; an equal value leaves origin unchanged and skips onDirty.
    */
   protected void setOrigin(FixedValue v) {
      FixedPoint p = origin;
      if (p.isEqualTo(v))
         return;
      p.setFromValue(v);
      onDirty();
   }

   public void setMatrix(Vec3 m) {
      Vec3 current = matrix;
      if (current.equals(m))
         return;
      current.set(m);
      onDirty();
   }

   public void drawWith(Vec3 transform) {
      drawWithOffset(transform, getValue());
   }

   /**
    * Throws when the layer has no renderer; container must also be set, since its offset is read
    * without a check.
    */
   public void drawWithOffset(Vec3 transform, FixedValue offset) {
      LayerRenderer renderer = getRenderer();
      if (renderer == null)
         throw new RuntimeException(messages[2]);
      renderer.evaluate(transform, offset);
      // A temporary from evaluateOffset converts matrix at this layer's value, and the step is
      // skipped when matrix is zero.
      if (!matrix.isZero()) {
         Vec3 t = Vec3.obtain();
         renderer.evaluateOffset(t, matrix, getValue(), false);
         transform.add(t);
         t.release();
      }
      transform.z.add(container.getOffset());
   }

   /**
    * Releases any earlier spring state first so a repeat call does not leak pooled values.
    */
   private void initAnimation() {
      releaseAnimation();
      timeline = FixedPoint.fromInt(0);
      smoothed = FixedPoint.fromInt(0);
      limit = FixedPoint.fromRaw(FixedPoint.toRaw(0, 996));
      ease = FixedPoint.fromRaw(FixedPoint.toRaw(1, 0, -5));
      drag = FixedPoint.fromRaw(FixedPoint.toRaw(5, 0, -5));
      stackDepth = 0;
      prepared = true;
   }

   /** Starts the spring: the layer swings aside by the amount and settles within the depth's count of steps. */
   final void startAnimation(FixedValue amount, int depth) {
      // Has no effect before initAnimation or after releaseAnimation.
      if (!prepared)
         return;
      timeline.setFromValue(amount);
      stackDepth = depth;
      scheduled = true;
   }

   private void releaseAnimation() {
      // The prepared guard makes a second release harmless.
      if (!prepared)
         return;
      prepared = false;
      scheduled = false;
      frozen = false;
      timeline.release();
      timeline = null;
      smoothed.release();
      smoothed = null;
      limit.release();
      limit = null;
      ease.release();
      ease = null;
      drag.release();
      drag = null;
   }

   // advances the timeline in steps of at most 10 frames, pulling the
   // adjacent layers along with it
   private void stepAnimation(int frames) {
      if (!scheduled)
         return;
      FixedPoint stack = FixedPoint.obtain();
      FixedPoint product = FixedPoint.obtain();
      int remaining = frames;
      // Frames are capped at 100, giving at most ten sub-steps; for example 25 frames run as steps
      // of 10, 10 and 5.
      if (remaining > 100)
         remaining = 100;
      while (remaining > 0) {
         int step = remaining;
         if (step > 10)
            step = 10;
         remaining -= step;
         // A frozen layer keeps its own displacement but still pulls its neighbours below.
         if (!frozen) {
            FixedPoint tl = timeline;
            // One explicit integration step: velocity gains -timeline*ease*step, is damped by
            // limit, and timeline then moves by velocity*step.
            stack.assign(tl).multiply(ease).multiplyInt(step).negate();
            smoothed.add(stack);
            smoothed.multiply(limit);
            product.assign(smoothed).multiplyInt(step);
            tl.add(product);
         }
         if (!scheduled)
            break;
         // Pass 0 pulls the next sibling when this layer is active; pass 1 pulls the previous
         // sibling when this one was activated from it.
         for (int i = 0; i < 2; i++) {
            SceneNode node = null;
            if (i == 0) {
               if (!isActive())
                  continue;
               node = getNextSibling();
            } else {
               if (!isActivatedFromPrevious())
                  continue;
               node = getPreviousSibling();
            }
            if (!(node instanceof SceneLayer))
               continue;
            SceneLayer layer = (SceneLayer) node;
            if (!layer.prepared || layer.frozen)
               continue;
            // Depths more than 10 apart are brought together by raising the lower one: 30 against
            // 15 sets the neighbour to 30, and 5 against 20 sets this layer to 20.
            if (stackDepth > layer.stackDepth + 10) {
               layer.stackDepth = stackDepth;
            } else if (stackDepth + 10 < layer.stackDepth) {
               stackDepth = layer.stackDepth;
            }
            // The neighbour's velocity is damped, then gains -(neighbourTimeline -
            // timeline)*drag*step, which draws it toward this layer's displacement.
            stack.assign(layer.timeline).subtract(timeline).multiply(drag);
            stack.multiplyInt(step).negate();
            layer.smoothed.multiply(limit);
            layer.smoothed.add(stack);
            // A neighbour is scheduled only while it still moves and has depth left.
            if (!layer.smoothed.isZero()) {
               if (layer.stackDepth > 0)
                  layer.scheduled = true;
            }
         }
         stackDepth--;
      }
      // Once depth runs out the spring stops and its displacement returns to zero.
      if (stackDepth <= 0) {
         stackDepth = 0;
         scheduled = false;
         timeline.setFromLong(0);
      }
      Vec3 t = Vec3.obtain();
      t.y.assign(timeline);
      // Below depth 100 only depth/100 of the displacement is shown; timeline 8 at depth 40 gives
      // y = 8*40/100 = 3.2.
      if (stackDepth < 100) {
         t.y.multiplyInt(stackDepth).divideLong(100);
      }
      // Only y is set, and setMatrix skips onDirty when the result equals the current matrix.
      setMatrix(t);
      t.release();
      product.release();
      stack.release();
   }

   /**
    * Override values are left null here; onDirty runs last, once every buffer exists.
    */
   private void initBuffers() {
      releaseBuffers();
      startMatrix = Vec3.obtain();
      endMatrix = Vec3.obtain();
      scratch = FixedPoint.obtain();
      scratchSum = FixedPoint.obtain();
      resetOffsetOverride();
      initScaleBuffers();
      initAlignBuffers();
      onDirty();
   }

   private void releaseBuffers() {
      releaseOffsetOverride();
      releaseScaleBuffers();
      releaseAlignBuffers();
      if (startMatrix != null) {
         startMatrix.release();
         startMatrix = null;
      }
      if (endMatrix != null) {
         endMatrix.release();
         endMatrix = null;
      }
      if (scratch != null) {
         scratch.release();
         scratch = null;
      }
      if (scratchSum != null) {
         scratchSum.release();
         scratchSum = null;
      }
   }

   /**
    * Copies the transform into a pooled Vec3 so the view never receives the caller's buffer.
    */
   private void drawPass(ViewComponent view, Vec3 transform) {
      Vec3 t = Vec3.obtain();
      t.set(transform);
      view.drawMatrix(t);
      t.release();
   }

   private void resetOffsetOverride() {
      releaseOffsetOverride();
   }

   private void releaseOffsetOverride() {
      if (offsetOverride != null) {
         offsetOverride.release();
         offsetOverride = null;
      }
   }

   /**
    * Created on first use; later calls with an equal value change nothing.
    */
   public final void setOffsetOverride(FixedValue v) {
      if (offsetOverride == null)
         offsetOverride = FixedPoint.obtain();
      FixedPoint p = offsetOverride;
      if (p.isEqualTo(v))
         return;
      p.setFromValue(v);
      onDirty();
   }

   /**
    * Draws nothing without a view or renderer; round rounds each axis of the transform before it
    * is drawn.
    */
   protected final void renderMatrix(ViewComponent view, boolean bounds, boolean round) {
      if (view == null)
         return;
      LayerRenderer source = getRenderer();
      if (source == null)
         return;
      Vec3 matrix = startMatrix;
      drawOffset(matrix);
      if (round) {
         matrix.x.round();
         matrix.y.round();
         matrix.z.round();
      }
      drawPass(view, matrix);
      // With bounds set, the view transform is position + origin + extent, summed in scratch.
      if (bounds) {
         FixedPoint p = scratch;
         p.assign(getPosition());
         p.add(origin);
         p.add(extent);
         view.setTransform(p);
      }
      // The view depth is the integer part of the layer's value.
      view.setDepthValue((int) getValue().integerValue());
   }

   /**
    * With an override, the renderer is evaluated at value + override; value 3 and override 2
    * evaluate at 5.
    */
   public void drawOffset(Vec3 transform) {
      FixedPoint o = offsetOverride;
      if (o == null) {
         drawWith(transform);
         return;
      }
      FixedPoint v = scratch;
      v.setFromValue(getValue());
      v.add(o);
      drawWithOffset(transform, v);
   }

   private void initScaleBuffers() {
      releaseScaleBuffers();
      scaleBase = FixedPoint.obtain();
   }

   private void releaseScaleBuffers() {
      if (scaleOverride != null) {
         scaleOverride.release();
         scaleOverride = null;
      }
      if (scaleBase != null) {
         scaleBase.release();
         scaleBase = null;
      }
   }

   public final void setScaleOverride(FixedValue v) {
      if (scaleOverride == null)
         scaleOverride = FixedPoint.obtain();
      FixedPoint p = scaleOverride;
      if (p.isEqualTo(v))
         return;
      p.setFromValue(v);
      onDirty();
   }

   public final void setScaleBase(FixedValue v) {
      FixedPoint b = scaleBase;
      if (b.isEqualTo(v))
         return;
      b.setFromValue(v);
      onDirty();
   }

   /**
    * Finds a second point, takes the vector from this layer's transform to it, and may use it to
    * rotate the view and push the layer along it.
    */
   protected final void renderScaled(ViewComponent view, boolean bounds, FixedValue offset) {
      if (view == null)
         return;
      LayerRenderer source = getRenderer();
      if (source == null)
         return;
      Vec3 current = startMatrix;
      drawWith(current);
      Vec3 temp = endMatrix;
      boolean done = false;
      // When activated from a previous layer, scaleBase records the value gap, so previous 7 and
      // own 4 store 3, and the previous layer's transform is the second point.
      if (isActivatedFromPrevious()) {
         SceneNode prev = getPreviousSibling();
         if (prev instanceof SceneLayer) {
            SceneLayer prevLayer = (SceneLayer) prev;
            scaleBase.setFromValue(prevLayer.getValue());
            scaleBase.subtract(getValue());
            prevLayer.drawWith(temp);
            done = true;
         }
      }
      // Otherwise the second point is this layer evaluated at value + scaleBase, after clipTo on
      // the renderer.
      if (!done) {
         FixedPoint s = scratch;
         s.setFromValue(getValue());
         s.add(scaleBase);
         source.clipTo(s);
         drawWithOffset(temp, s);
      }
      temp.sub(current);
      // A zero vector skips both steps, which also keeps hyp from being zero in the divisions.
      if (!temp.isZero()) {
         if (bounds) {
            // The view transform is the vector's angle plus the optional offset and the extent.
            FixedPoint p = Geometry.angleOf(temp.x, temp.y);
            if (offset != null)
               p.add(offset);
            p.add(extent);
            view.setTransform(p);
            p.release();
         }
         // Moves the layer scaleOverride units along the unit vector; vector (3,4) has hyp 5, so
         // an override of 10 adds (6,8).
         if (scaleOverride != null) {
            FixedPoint hyp = scratch;
            hyp.hypot(temp.x, temp.y);
            FixedPoint tmp = scratchSum;
            tmp.assign(temp.x).divide(hyp).multiply(scaleOverride);
            current.x.add(tmp);
            tmp.assign(temp.y).divide(hyp).multiply(scaleOverride);
            current.y.add(tmp);
         }
      }
      drawPass(view, current);
      view.setDepthValue((int) getValue().integerValue());
   }

   public final void setAlignOverride(FixedValue v) {
      if (alignOverride == null)
         alignOverride = FixedPoint.obtain();
      FixedPoint p = alignOverride;
      if (p.isEqualTo(v))
         return;
      p.setFromValue(v);
      onDirty();
   }

   public final void setAlignBase(FixedValue v) {
      FixedPoint b = alignBase;
      if (b.isEqualTo(v))
         return;
      b.setFromValue(v);
      onDirty();
   }

   /**
    * Mirrors renderScaled with the next sibling, used when this layer is active, and with
    * alignBase for the fallback point.
    */
   protected final void renderAligned(ViewComponent view, boolean bounds, FixedValue offset) {
      if (view == null)
         return;
      LayerRenderer source = getRenderer();
      if (source == null)
         return;
      Vec3 current = startMatrix;
      drawWith(current);
      Vec3 temp = endMatrix;
      boolean done = false;
      if (isActive()) {
         SceneNode next = getNextSibling();
         if (next instanceof SceneLayer) {
            SceneLayer nextLayer = (SceneLayer) next;
            alignBase.setFromValue(nextLayer.getValue());
            alignBase.subtract(getValue());
            nextLayer.drawWith(temp);
            done = true;
         }
      }
      if (!done) {
         FixedPoint s = scratch;
         s.setFromValue(getValue());
         s.add(alignBase);
         source.clipTo(s);
         drawWithOffset(temp, s);
      }
      temp.sub(current);
      if (!temp.isZero()) {
         if (bounds) {
            FixedPoint p = Geometry.angleOf(temp.x, temp.y);
            // Adding 180 turns the angle to face from the neighbour back toward this layer.
            p.addLong(180);
            if (offset != null)
               p.add(offset);
            p.add(extent);
            view.setTransform(p);
            p.release();
         }
         if (alignOverride != null) {
            FixedPoint hyp = scratch;
            hyp.hypot(temp.x, temp.y);
            FixedPoint tmp = scratchSum;
            tmp.assign(temp.x).divide(hyp).multiply(alignOverride);
            current.x.add(tmp);
            tmp.assign(temp.y).divide(hyp).multiply(alignOverride);
            current.y.add(tmp);
         }
      }
      drawPass(view, current);
      view.setDepthValue((int) getValue().integerValue());
   }

   private void initAlignBuffers() {
      releaseAlignBuffers();
      alignBase = FixedPoint.obtain();
   }

   private void releaseAlignBuffers() {
      if (alignOverride != null) {
         alignOverride.release();
         alignOverride = null;
      }
      if (alignBase != null) {
         alignBase.release();
         alignBase = null;
      }
   }

   /**
    * Called from init so a layer starts with no listeners; any left are told they were removed.
    */
   private void finishListeners() {
      notifyAndClearListeners();
   }

   private void notifyAndClearListeners() {
      if (listeners == null)
         return;
      PooledList list = listeners;
      // Each listener is removed before its callback, and the pooled list is released once empty.
      while (!list.isEmpty()) {
         LayerListener listener = (LayerListener) list.removeFirst();
         listener.onListenerRemoved(this);
      }
      list.release();
      listeners = null;
   }

   public void addListener(LayerListener listener) {
      if (listeners == null)
         listeners = PooledList.obtain();
      listeners.add(listener);
   }

   /**
    * Throws when the listener was never added, and calls back only after removal succeeds.
    */
   public void removeListener(LayerListener listener) {
      if (listeners == null)
         throw new RuntimeException(messages[1] + listener);
      if (!listeners.remove(listener))
         throw new RuntimeException(messages[1] + listener);
      listener.onListenerRemoved(this);
   }

   public abstract void release();

   protected void onDirty() {}

   protected void onVisibleChanged() {}

   protected void advanceAnimation(int frames) {
      stepAnimation(frames);
   }

   protected void onReset() {}

   /**
    * Besides storing the region, asks the container to refresh this layer when it has one.
    */
   @Override
   public void addDirtyRegion(FixedValue v) {
      super.addDirtyRegion(v);
      if (container != null)
         container.refresh(this);
   }

   @Override
   protected void onRefresh() {
      super.onRefresh();
      onDirty();
   }

   /**
    * Passes the accumulated offset to the container while it is still pending.
    */
   @Override
   protected void onFlush() {
      super.onFlush();
      if (container != null)
         container.applyOffset(getAccumulatedOffset());
   }

   @Override
   public void init() {
      super.init();
      layerIndex = -1;
      visible = true;
      origin = FixedPoint.obtain();
      extent = FixedPoint.obtain();
      matrix = Vec3.obtain();
      initBuffers();
      initAnimation();
      finishListeners();
   }

   @Override
   public void dispose() {
      notifyAndClearListeners();
      releaseBuffers();
      releaseAnimation();
      if (container != null) {
         container.remove(this);
         container = null;
      }
      extent.release();
      extent = null;
      origin.release();
      origin = null;
      matrix.release();
      matrix = null;
      super.dispose();
   }

   /**
    * Exception texts by index: 0 for a second container, 1 for removing an unknown listener, 2 for
    * a missing renderer.
    */
   private static String[] messages;

   // decodes the obfuscated message table
   static {
      String[] encoded = { "", "", "" };
      String[] m = new String[3];
      for (int i = 0; i < encoded.length; i++) {
         char[] chars = encoded[i].toCharArray();
         int len = chars.length;
         int ci = 0;
         while (ci < len) {
            int key;
            switch (ci % 5) {
               case 0:
                  key = 92;
                  break;
               case 1:
                  key = 17;
                  break;
               case 2:
                  key = 3;
                  break;
               case 3:
                  key = 90;
                  break;
               default:
                  key = 16;
                  break;
            }
            chars[ci] = (char) (chars[ci] ^ key);
            ci++;
         }
         m[i] = new String(chars).intern();
      }
      messages = m;
   }
}
