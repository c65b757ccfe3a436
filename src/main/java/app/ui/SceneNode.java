/*
 * Gives a scene node sibling lookup, a paired activation with its next sibling and a per-frame
 * offset accumulator. Siblings are found by walking the owner Host chain, skipping hosts whose
 * node is not a SceneNode, and only while the node is registered in a scene. activate marks this
 * node active and its next sibling activated from previous as one pair, and deactivate or
 * deactivatePrevious break that pair from either side with hooks on both nodes. accumulate builds
 * the offset and bounds while the scene runs, and flushPending passes them to onFlush once before
 * clearing them.
 */
package app.ui;

import app.gfx.nodes.Host;
import app.gfx.nodes.Measurable;
import app.gfx.nodes.NodeParent;
import neat.fixed.FixedPoint;
import neat.fixed.FixedValue;

public abstract class SceneNode extends EffectBase implements Measurable {

   /**
    * Starts at 1 in init and changes only when a different value arrives.
    */
   private FixedPoint dirtyRegion = null;
   private Host owner = null;

   protected Scene scene = null;
   private boolean attached;
   private boolean active;
   private boolean activeFromPrevious;
   private boolean initialized;
   private boolean pendingUpdate;
   private FixedPoint accumulatedBounds = null;
   private FixedPoint accumulatedOffset = null;
   private int depth;

   public void addDirtyRegion(FixedValue v) {
      if (dirtyRegion.isEqualTo(v))
         return;
      dirtyRegion.setFromValue(v);
   }

   public FixedValue getDirtyRegion() {
      return dirtyRegion;
   }

   /**
    * Registers first, then clears activation and creates fresh accumulators.
    */
   final void attachScene(Scene scene) {
      this.scene = scene;
      registerInScene();
      resetFlags();
      initAccumulated();
   }

   /**
    * Activation is undone before unregistering because sibling lookups return null once attached
    * is false.
    */
   final void detachScene(Scene scene) {
      releaseAccumulated();
      resetState();
      unregisterFromScene();
      this.scene = null;
   }

   private void registerInScene() {
      scene.addNode(this);
      attached = true;
   }

   private void unregisterFromScene() {
      if (attached) {
         attached = false;
         scene.removeNode(this);
         if (owner != null) {
            owner.release();
            owner = null;
         }
      }
   }

   /**
    * Only one owner at a time: setting a second throws, and clearOwner throws when there is none.
    */
   final void setOwner(Host owner) {
      if (this.owner != null)
         throw new RuntimeException(messages[2] + this);
      this.owner = owner;
   }

   final void clearOwner() {
      if (owner == null)
         throw new RuntimeException(messages[0] + this);
      owner.release();
      owner = null;
   }

   /**
    * Walks back through hosts until one holds a SceneNode; returns null at the start of the chain
    * or when not attached.
    */
   public final SceneNode getPreviousSibling() {
      if (!attached)
         return null;
      Host host = owner;
      while (true) {
         Host prev = host.getPrevious();
         if (prev == null)
            return null;
         NodeParent ref = prev.getNode();
         if (ref instanceof SceneNode)
            return (SceneNode) ref;
         host = prev;
      }
   }

   public final SceneNode getNextSibling() {
      if (!attached)
         return null;
      Host host = owner;
      while (true) {
         Host next = host.getNext();
         if (next == null)
            return null;
         NodeParent ref = next.getNode();
         if (ref instanceof SceneNode)
            return (SceneNode) ref;
         host = next;
      }
   }

   protected final void notifyOwnerChanged() {
      if (owner != null)
         owner.refresh();
   }

   private void resetFlags() {
      active = false;
      activeFromPrevious = false;
   }

   private void resetState() {
      deactivatePrevious();
      deactivate();
   }

   /**
    * Throws without a next sibling; that sibling gets onActivate, then this node gets onShown.
    */
   final void activate() {
      if (!active) {
         SceneNode next = getNextSibling();
         if (next == null)
            throw new RuntimeException(messages[1]);
         next.activeFromPrevious = true;
         active = true;
         next.onActivate();
         onShown();
      }
   }

   final void deactivate() {
      if (active) {
         active = false;
         SceneNode next = getNextSibling();
         if (next != null) {
            next.activeFromPrevious = false;
            next.onDeactivate();
         }
         onHidden();
      }
   }

   /**
    * The previous node's active flag is cleared directly, so it gets only onHidden and its own
    * deactivate is not run.
    */
   final void deactivatePrevious() {
      if (activeFromPrevious) {
         activeFromPrevious = false;
         SceneNode prev = getPreviousSibling();
         if (prev != null) {
            prev.active = false;
            prev.onHidden();
         }
         onDeactivate();
      }
   }

   public boolean isActive() {
      return active;
   }

   public boolean isActivatedFromPrevious() {
      return activeFromPrevious;
   }

   private void initAccumulated() {
      releaseAccumulated();
      initialized = true;
      pendingUpdate = false;
      accumulatedBounds = FixedPoint.obtain();
      accumulatedOffset = FixedPoint.obtain();
   }

   private void releaseAccumulated() {
      if (!initialized)
         return;
      initialized = false;
      pendingUpdate = false;
      accumulatedBounds.release();
      accumulatedBounds = null;
      accumulatedOffset.release();
      accumulatedOffset = null;
   }

   private void clearPendingFlag() {
      if (initialized)
         pendingUpdate = false;
   }

   /**
    * Does nothing until attachScene or while the scene is stopped; the first call after a flush
    * zeroes both sums.
    */
   final void accumulate(int frames) {
      if (!initialized)
         return;
      Scene scene = this.scene;
      if (!scene.isRunning())
         return;
      if (!pendingUpdate) {
         clearPendingFlag();
         accumulatedBounds.setFromLong(0);
         accumulatedOffset.setFromLong(0);
         pendingUpdate = true;
      }
      // Offset grows by step*frames and is capped, and bounds become offset*frames: step 2 over 3
      // frames takes offset 6 to 12, cap 10 trims it, and bounds become 30.
      FixedPoint tmp = FixedPoint.obtain();
      tmp.assign(scene.getStep());
      tmp.multiplyInt(frames);
      accumulatedOffset.add(tmp);
      FixedValue max = scene.getCap();
      FixedPoint bounds = accumulatedOffset;
      if (bounds.isGreaterThan(max))
         bounds.setFromValue(max);
      tmp.assign(bounds);
      tmp.multiplyInt(frames);
      accumulatedBounds.assign(tmp);
      tmp.release();
   }

   /**
    * Both getters return FixedPoint.ZERO when nothing is pending.
    */
   protected final FixedValue getAccumulatedBounds() {
      if (!initialized || !pendingUpdate)
         return FixedPoint.ZERO;
      return accumulatedBounds;
   }

   protected final FixedValue getAccumulatedOffset() {
      if (!initialized || !pendingUpdate)
         return FixedPoint.ZERO;
      return accumulatedOffset;
   }

   /**
    * onFlush runs while pendingUpdate is still set, so it can read the sums before they count as
    * empty.
    */
   final void flushPending() {
      if (pendingUpdate) {
         onFlush();
         pendingUpdate = false;
      }
   }

   final boolean isPending() {
      if (!initialized)
         return false;
      return pendingUpdate;
   }

   protected void onShown() {}
   protected void onHidden() {}

   protected void onActivate() {}
   protected void onDeactivate() {}

   protected void onBegin() {}

   protected void onFlush() {}

   protected FixedValue getClipBounds() {
      return getValue();
   }

   protected FixedValue getBoundsOffset() {
      return getValue();
   }

   protected void onRefresh() {
      notifyOwnerChanged();
   }

   /**
    * Orders nodes by getValue; anything that is not a SceneNode compares equal.
    */
   @Override
   public int compareDepth(Measurable other) {
      SceneNode node;
      if (other instanceof SceneNode) {
         node = (SceneNode) other;
      } else {
         return 0;
      }
      FixedPoint a = FixedPoint.fromValue(getValue());
      FixedValue b = node.getValue();
      int result = 0;
      if (a.isLessThan(b))
         result = -1;
      else if (a.isGreaterThan(b))
         result = 1;
      a.release();
      return result;
   }

   @Override
   public long getTimestamp() {
      return 0;
   }

   public abstract void release();

   public String toString() {
      return (new StringBuffer("")).append(super.toString()).toString();
   }

   /**
    * Accumulators stay unused until attachScene, and depth starts at -1.
    */
   @Override
   public void init() {
      super.init();
      dirtyRegion = FixedPoint.fromInt(1);
      active = false;
      initialized = false;
      depth = -1;
   }

   /**
    * Leaves the scene through detachNode before the base class is disposed.
    */
   @Override
   public void dispose() {
      dirtyRegion.release();
      dirtyRegion = null;
      if (scene != null) {
         scene.detachNode(this);
         scene = null;
      }
      super.dispose();
   }

   /**
    * Exception texts by index: 0 for clearOwner without an owner, 1 for activate without a next
    * sibling, 2 for a second owner.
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
                  key = 83;
                  break;
               case 1:
                  key = 21;
                  break;
               case 2:
                  key = 89;
                  break;
               case 3:
                  key = 82;
                  break;
               default:
                  key = 55;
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
