/*
 * Runs a SequenceInfo's steps one after another as a state machine. enterState does each state's
 * entry work and may chain straight into the next state, while update, driven by onTick, polls the
 * host loader and drains lists a little per tick. For each step it may load an image, resolve
 * image entries and dispose them in batches, and load audio. It then resolves sound entries and
 * attaches a SpriteAnimator for each SpriteInfo, waiting on one before taking the next. onUpdate
 * measures the update rate and grows or shrinks the batch size, suspended pauses update and
 * waitBriefly, and instances come from a shared ObjectPool.
 */
package app.cache;

import app.view.Lifecycle;
import neat.system.Poolable;
import app.view.base.ResourceView;

import app.cache.info.SequenceInfo;
import app.cache.info.SequenceStep;
import app.cache.info.SpriteInfo;
import neat.core.pool.PooledObject;

import neat.util.resource.Entry;
import neat.util.resource.ResourceResolver;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.PooledText;
import neat.util.PathResolver;
import neat.util.Timing;
import neat.system.ObjectPool;
import neat.system.applet.AppletHost;

public class SpriteSequencer extends PageCache implements Lifecycle, Poolable {
	private static ObjectPool pool;

    /**
     * Entries disposed per update in STATE_PREPARE; adjustRate keeps it between 1 and maxBatch.
     */
    private int batchSize; 
    private int avgInterval;
    private int targetInterval;
    /**
     * -1 means no sampling window has started yet.
     */
    private long lastTime;
    private int sampleCount;
    private int maxBatch;
    /**
     * Step being worked on; set in STATE_CHECKSTEP and cleared in STATE_DONE.
     */
    private SequenceStep currentStep = null;
    /**
     * Index of the next step to take, not of currentStep.
     */
    private int index;
    private int state;
    /**
     * Entries still to handle: image entries in STATE_PREPARE, then sound entries in the play
     * states.
     */
    private PooledList activeList = null;
    private PooledList finishedList = null;
    /**
     * Key copy of the animator being waited on in STATE_WAITFINISH.
     */
    private PooledText lastHandle = null;
    private boolean suspended;
    private boolean started;
    
	/**
	 * States are compared only by equality, so the values need only differ.
	 */
	private static final int STATE_IDLE       = 0;
	private static final int STATE_CHECKSTEP  = 1;
	private static final int STATE_CHECKIMAGE = 10;
	private static final int STATE_PREPARE    = 20;
	private static final int STATE_CHECKAUDIO = 30;
	private static final int STATE_WAITLOADED = 31;
	private static final int STATE_PLAY       = 32;
	private static final int STATE_PLAYING    = 33;
	private static final int STATE_WAITFINISH = 34;
	private static final int STATE_WAITEND    = 35;
	private static final int STATE_DONE       = 50;
	
	
	/**
	 * Does nothing when already in state i, so a chained call to the current state is ignored.
	 * Entry actions that return right after a nested enterState skip the waits a missing image,
	 * image list, audio or sound list would need.
	 */
	private void enterState(int i) {
		if(i==state) return;
		state = i;
		if(state==STATE_IDLE) return;
		AppletHost host=(AppletHost)owner.getService(AppletHost.hostClass);
		switch(state) {
			case STATE_CHECKSTEP:
				SequenceInfo seq=(SequenceInfo)getHandle();
				if(seq.steps==null) return;
				if(index>=seq.steps.size()) {
					enterState(STATE_DONE);
					return;
				}
				currentStep=(SequenceStep)seq.steps.get(index);
				// index advances here, so it always points one past currentStep.
				index++;
				enterState(STATE_CHECKIMAGE);
				break;
								
			case STATE_CHECKIMAGE:
				if(currentStep.imageName==null) {
					enterState(STATE_PREPARE);
					return;
				}
				PooledText txtHandle=PathResolver.resolve(currentStep.imageName,owner.getBackgroundTexture());
				// Requests the load; update then polls pollLoad for this state.
				host.load(txtHandle,false);
				txtHandle.release();
				break;
				
			case STATE_PREPARE:
				if(currentStep.images==null) {
					enterState(STATE_CHECKAUDIO);
					return;
				}
				
				// Reuses the list across steps by releasing its elements rather than the list
				// itself.
				if(activeList!=null) {
					activeList.releaseElements();
				} else {
					activeList=PooledList.obtain();
				}
				ResourceResolver imageResolver=ResourceResolver.obtain();
				imageResolver.setContext(owner.getBackgroundTexture());
				
				PooledIterator it=currentStep.images.iterator();
				while(it.hasNext()) {
					PooledText ph=(PooledText)it.next();
					PooledList spl=imageResolver.resolve((AppletHost)owner.getService(AppletHost.hostClass),owner.getBackgroundTexture(),ph);
					if(spl!=null) {
						PooledIterator it2=spl.iterator();
						while(it2.hasNext()) {
							Entry itm=(Entry)it2.next();
							// Only PooledObject entries are kept, since update hands them to
							// disposeElement; the rest are released at once.
							if(itm instanceof PooledObject) {
								activeList.add(itm);
							} else {
								itm.release();
							}						
						}
						it2.release();
						spl.release();
					}
				}
				it.release();
				imageResolver.release();
				break;
			case STATE_CHECKAUDIO:
				if(currentStep.audioName==null) {
					enterState(STATE_WAITLOADED);
					return;
				}
				
				PooledText audioHandle=PathResolver.resolve(currentStep.audioName,owner.getBackgroundTexture());
				host.load(audioHandle,false);
				audioHandle.release();
				break;
				
			case STATE_WAITLOADED:
				// Without a sound list there is nothing to play, so the step goes straight to
				// STATE_WAITEND.
				if(currentStep.sounds==null) {
					enterState(STATE_WAITEND);
					return;
				}
				
				if(activeList!=null) {
					activeList.releaseElements();
				} else {
					activeList=PooledList.obtain();
				}
				ResourceResolver soundResolver=ResourceResolver.obtain();
				soundResolver.setContext(owner.getBackgroundTexture());
				PooledIterator it3=currentStep.sounds.iterator();
				while(it3.hasNext()) {
					PooledText ph=(PooledText)it3.next();
					PooledList spl=soundResolver.resolve((AppletHost)owner.getService(AppletHost.hostClass),owner.getBackgroundTexture(),ph);
					if(spl!=null) {
						PooledIterator it2=spl.iterator();
						while(it2.hasNext()) {
							activeList.add(it2.next());
						}
						it2.release();
						spl.release();
					}
				}
				it3.release();
				soundResolver.release();
				break;
				
			case STATE_PLAY:
				// Each play phase starts with a fresh, empty finishedList.
				if(finishedList!=null) {
					finishedList.releaseElements();
					finishedList.release();
					finishedList=null;
				}
				finishedList=PooledList.obtain();
				break;
			case STATE_WAITFINISH:
				break;
			case STATE_WAITEND:
				// A step with no audio ends at once; with audio it waits only while finishedList
				// holds something.
				if(currentStep.audioName==null) {
					if(finishedList!=null) {
						finishedList.releaseElements();
						finishedList.release();
						finishedList=null;
					}
					enterState(STATE_DONE);
					return;
				}
				if(finishedList!=null && !finishedList.isEmpty()) {
					break;
				}
				enterState(STATE_DONE);				
				return;
			case STATE_DONE:
				currentStep=null;
				SequenceInfo info=(SequenceInfo)getHandle();
				// If steps remain, this call loops back to STATE_CHECKSTEP; otherwise the machine
				// rests in STATE_DONE, which update ignores.
				if(info.steps==null || index>=info.steps.size()) {
					break;
				}
				enterState(STATE_CHECKSTEP);
				return;
		}
	}
	
	
	/**
	 * Advances whichever state needs polling; does nothing while idle or suspended.
	 */
	private void update(int tick) {
		if(state==STATE_IDLE)
			return;
		if(suspended)
			return;
		AppletHost host=(AppletHost)owner.getService(AppletHost.hostClass);
		SpriteAnimator animator;
		switch(state) {
			case STATE_CHECKIMAGE:
				Thread.yield();
				host.getProgress();
				// A failed image load stops the sequence with a RuntimeException.
				if(host.hasLoadFailed()) throw new RuntimeException(stringTable[1]);
				
				// The step moves on once pollLoad returns false; while it returns true, this state
				// is polled again next tick.
				if(!host.pollLoad()) {
					enterState(STATE_PREPARE);
					return;
				}
				break;
			case STATE_PREPARE:
				if(activeList==null) {
					enterState(STATE_CHECKAUDIO);
					return;
				}
				Entry entry;
				// Handles at most batchSize entries per tick: with batchSize 3 and 7 entries, it
				// removes 3, then 3, then 1, and leaves on the empty check in the third tick.
				for(int i=0;i<batchSize;i++) {
					if(activeList.isEmpty()) {
						enterState(STATE_CHECKAUDIO);
						return;
					}
					entry=(Entry)activeList.removeFirst();
					if(entry instanceof PooledObject) {
						owner.getBinding().disposeElement((PooledObject)entry);
					} else {
						entry.release();
					}
				}
				break;
				
			case STATE_CHECKAUDIO:
				host.getProgress();
				// Unlike the image wait, a failed audio load does not throw; it moves on.
				if(host.hasLoadFailed() || !host.pollLoad()) {
					enterState(STATE_WAITLOADED);
					return;				
				}
				break;
				
			case STATE_WAITLOADED:
				// Only the state changes here, so playing starts on the next tick.
				enterState(STATE_PLAY);
				break;
				
			case STATE_PLAY: 
			case STATE_PLAYING:
				if(activeList==null) {
					enterState(STATE_WAITEND);
					return;
				}
				if(activeList.isEmpty()) {
					enterState(STATE_WAITEND);
					return;
				}
				Entry itm=(Entry)activeList.removeFirst();
				// Entries that are not sprites are released and skipped, one per tick.
				if(itm instanceof SpriteInfo) {
					SpriteInfo info=(SpriteInfo)itm;
					animator=(SpriteAnimator)owner.attach(info);
					if(animator ==null) return;
					// Looping sprites are detached at once rather than waited on.
					if(animator.isLooping()) {
						owner.removeChild(animator);
						break;
					} else {
						animator.prepare(false);
						if(lastHandle!=null) {
							lastHandle.release();
						}
						lastHandle=animator.getKey().copy(); // hold on to it until it finishes
						// Waiting begins before the next entry is taken, so sprites play one at a
						// time.
						enterState(STATE_WAITFINISH);
						break;
					}
				} else {
					itm.release();
				}
				break;
			case STATE_WAITFINISH:
				if(lastHandle==null) {
					enterState(STATE_PLAYING);
					return;
				}
				// The animator is looked up by key on each tick; if it is gone, the wait ends.
				animator=(SpriteAnimator)owner.getSceneByKey(lastHandle);
				if(animator==null) {
					enterState(STATE_PLAYING);
					return;
				}
				
				// Once the animator reports it cannot advance, it is removed and the key is
				// released before the next entry is taken.
				if(!animator.canAdvance()) {
					owner.removeChild(animator);
					lastHandle.release();
					lastHandle=null;
					enterState(STATE_PLAYING);
					return;
				}
				break;
				
			case STATE_WAITEND: 
				// Reached only when the entry action found finishedList non-null and non-empty, so
				// the list exists here.
				finishedList.releaseElements();
				finishedList.release();
				finishedList=null;
				enterState(STATE_DONE);
				break;
		}
	}
	
	
	/**
	 * While an image load is being polled, each update yields and sleeps 20 ms, which throttles
	 * the polling.
	 */
	private void waitBriefly() {
		if(suspended)
			return;
		switch(state) {
			case STATE_CHECKIMAGE:
				Thread.yield();
				Timing.sleep(20L);
				break;
		}
	}
	
	public void trigger() {
		// Starts only from STATE_IDLE, so later calls, including in STATE_DONE, are ignored;
		// timing is reset after the state chain, with batchSize starting at 1.
		if(state==STATE_IDLE) {
			enterState(STATE_CHECKSTEP);
			initTiming(20,10); // slot to wait, and max load at once.
		}
	}
	
	public boolean isActive() {
		return state!=STATE_IDLE && state!=STATE_DONE;
	}

	public void setSuspended(boolean flag) {
		suspended=flag;
	}
	
	
	// output
	
	public boolean isBlocked() {
		// True unless a load is being polled and the sequencer is not suspended.
		if(suspended) return true;
		return state!=STATE_CHECKIMAGE && state!=STATE_CHECKAUDIO;
	}
	
	public void flush() {
		AppletHost host=(AppletHost)owner.getService(AppletHost.hostClass);
		host.reset();
	}
	
	
	// rate
	
	private void initTiming(int slot,int max) {
		sampleCount = 0;
		lastTime = -1;
		avgInterval = -1;
		targetInterval = slot;
		batchSize=1;
		maxBatch=max;
	}
	
	/**
	 * Counts calls, and once 500 ms or more have passed since the window began, divides the
	 * elapsed time by the count. For example, 10 calls in 600 ms give 60, above a target of 20, so
	 * batchSize grows by one up to maxBatch; 40 calls in 500 ms give 12, so it shrinks, never
	 * below 1. The first call only opens the window.
	 */
	private void adjustRate() {
		long now;
		sampleCount++;
        now = System.currentTimeMillis();
        if ( (lastTime == -1) || ((now - lastTime) >= 500) ) {
            if (lastTime != -1) {
		        avgInterval = (int) (((now - lastTime)) / sampleCount);
		        if (avgInterval > targetInterval) {
					if(++batchSize>maxBatch) batchSize=maxBatch;
		        } else {
					if(--batchSize <= 0) batchSize=1;
		        }
			}
			sampleCount = 0;
			lastTime = now;
		}
	}
        
	protected void bindHandle(ResourceView data) {
		super.bindHandle(data);
		// Ensures later casts of getHandle() to SequenceInfo hold.
		if(!(data instanceof SequenceInfo))
			throw new RuntimeException(stringTable[0]+data);
	}

      
	public void onStop() {
	}

        
	public void onTick(int tick) {
		update(tick);
	}
        
	public void onUpdate() {
		adjustRate();
		waitBriefly();
	}
	
	// pool
	
	public SpriteSequencer() {
	}
	
	public static SpriteSequencer obtain() {
		return(SpriteSequencer)pool.obtain();		
	}
	
	public void release() { pool.free(this); }
	
	/**
	 * Clears the state for reuse; the lists and lastHandle are released in dispose, not here.
	 */
	public void reset() {
		super.reset();
	
		index=0;
		state=STATE_IDLE;
		suspended=false;
		started=false;
	}
	
	public void dispose() {
		// Releases each pooled list and key still held before the superclass disposes.
		currentStep=null;
		if(activeList!=null) {
			activeList.releaseElements();
			activeList.release();
			activeList=null;
		}
		if(finishedList!=null) {
			finishedList.release();
			finishedList=null;
		}
		if(lastHandle!=null) {
			lastHandle.release();
			lastHandle=null;
		}
		super.dispose();
	}
	
	private static Class classRef;
	private static String[] stringTable;

	// decode the string table
	static {
		String[] sa=new String[3];
		char[] ca;
		int ln;
		int off;
		char key;


		ca = "".toCharArray();
		ln = ca.length;
		off = 0;
		if(ln>0) do {
			key = ca[off];
			switch(off%5) {
				case(0): key ^= 0x52; break;
				case(1): key ^= 0x77; break;
				case(2): key ^= 0x4f; break;
				case(3): key ^= 0x20; break;
				default: key ^= 0x79; break;
			}
			ca[off] = key;
			off++;
		} while(off<ln);
		sa[0]=new String(ca).intern();
		ca = "".toCharArray();
		ln = ca.length;
		off = 0;
		if(ln>0) do {
			key = ca[off];
			switch(off%5) {
				case(0): key ^= 0x52; break;
				case(1): key ^= 0x77; break;
				case(2): key ^= 0x4f; break;
				case(3): key ^= 0x20; break;
				default: key ^= 0x79; break;
			}
			ca[off] = key;
			off++;
		} while(off<ln);
		sa[1]=new String(ca).intern();
		ca = "".toCharArray();
		ln = ca.length;
		off = 0;
		if(ln>0) do {
			key = ca[off];
			switch(off%5) {
				case(0): key ^= 0x52; break;
				case(1): key ^= 0x77; break;
				case(2): key ^= 0x4f; break;
				case(3): key ^= 0x20; break;
				default: key ^= 0x79; break;
			}
			ca[off] = key;
			off++;
		} while(off<ln);
		sa[2]=new String(ca).intern();
		stringTable=sa;
        	// Creates the pool that obtain and release share.
        	pool=new ObjectPool(SpriteSequencer.class);
	}


	/**
	 * Rethrows a missing class as NoClassDefFoundError with the same message.
	 */
	static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
