/*
 * Plays a sprite described by a SpriteInfo handle as a cycle of renderer clips. prepare loads one
 * clip per frame once the owner is locked, trigger steps to the next frame and plays it, and
 * onTick counts down a hold that keeps frames from advancing too quickly. Opacity and scale are
 * multiplied and eased into one alpha that is set on every loaded clip. Instances come from a
 * shared ObjectPool, and reset must run before use because it creates the frame list, which
 * dispose recycles with its clips.
 */
package app.cache;

import app.view.Lifecycle;

import app.cache.info.SpriteInfo;
import app.view.base.ResourceView;

import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.system.applet.AppletHost;
import neat.system.graphics.renderer.Clip;
import neat.system.graphics.renderer.Renderer;
import neat.system.ObjectPool;

public class SpriteAnimator extends PageCache implements Lifecycle {

    // frames 
	
	private boolean lastPaused;
	
	/**
	 * Created in reset and released in dispose; every method that walks or fills it assumes it is
	 * non-null.
	 */
	private PooledList frames = null;
	private  int frameIndex;
	 
	private float opacity;
        private float scale; 
  
	private boolean playing;

	// running state
	private boolean finished;
	
        /**
         * Ticks left before trigger may advance again; set from holdTime after each played frame
         * and counted down in tickHold.
         */
        private int holdTicks;  
        
        private boolean enabled;
        
        
	/**
	 * Returns true once frames are loaded or there is no source, and false while canStart refuses.
	 * The finished flag makes the loading loop run at most once per reset.
	 */
	public boolean prepare(boolean paused) {
		if(finished) return true;
		
		SpriteInfo info=(SpriteInfo)getHandle();
		if(info.source==null) {
			finished=true;
			return true;
		}
		if(!canStart(paused)) {
			return false;
		}
		Renderer r=owner.getRenderer();
		Clip clip;
		AppletHost host=(AppletHost)owner.getService(AppletHost.hostClass);
		boolean lastFrame;
		for(int i=0;i<info.frameCount;i++) {
			clip=r.obtainClip();
			// Only the final clip gets true, so for a frameCount of 3 the calls pass false, false,
			// true.
			lastFrame=i==info.frameCount-1;
			clip.load(host,info.source,owner.getBackgroundTexture(),lastFrame);
			frames.add(clip);
		}
		finished=true;
		// finished must be set first, because applyOpacity does nothing until it is.
		applyOpacity();
		return true;
	}
	
	public boolean canAdvance() {
		if(finished) return false;
		return isBusy();
	} 
	
	private void clearFrames() {
		resetFrames();
		Renderer r=owner.getRenderer();
		PooledIterator it=frames.iterator();
		while(it.hasNext()) {
			r.recycleClip((Clip)it.next());
	       	}
		it.release();
		frames.clear();
		frameIndex=0;
		holdTicks=0;
		finished=false;
		if(isLooping()) {
			onFinish();
		}
	}

	private void tickHold(int ticks) {
		// Acts only when the owner's pause state changes; with pauseSync, each clip is stopped on
		// that change.
		if(lastPaused!=owner.isPaused()) {
			lastPaused=owner.isPaused();
			
			SpriteInfo info=(SpriteInfo)getHandle();
			if(info.pauseSync) {
				Clip clip;
				PooledIterator it=frames.iterator();
				while(it.hasNext()) {
					clip=(Clip)it.next();
					if(lastPaused) {
						clip.stop();
					}
					clip.stop();
				}
				it.release();
			}
		}
		
	    // Counts down and clamps at zero: holdTicks 5 with ticks 3 gives 2, and the next 3 gives 0
	    // rather than -1.
	    if(holdTicks>0) {
			holdTicks-=ticks;
			if(holdTicks<0)
		    	holdTicks=0;
		}
	}	
	
	public void trigger() {
		    if(!playing) 
		        return;
			if(!prepare(true)) { 
				return;
			}

		    if(holdTicks>0) {
		    	return;
		    }
		    
		    if(frames.isEmpty()) {
		    	return;
		    }
		    // frameIndex starts at 0 and is incremented before use, so with three frames
		    // successive triggers play 1, 2, 0, 1.
		    frameIndex++;
		    if(frameIndex>=frames.size()) frameIndex=0;
		    
			Clip f=(Clip)frames.get(frameIndex);
			applyOpacity();
			f.play();			
			
			applyOpacity();
	 
		    SpriteInfo info=(SpriteInfo)getHandle();
		    // A zero or negative holdTime leaves holdTicks at 0, so the next trigger may advance
		    // at once.
		    if(info.holdTime>0) {
		    	holdTicks=info.holdTime;
		    }
		
	}
	
	
	public void resetFrames() {
		PooledIterator it=frames.iterator();
		Clip c;
		while(it.hasNext()) {
			c=(Clip)it.next();
			c.stop();
		}
		it.release();
		holdTicks=0;
	}
	
	public boolean canRun() {
		SpriteInfo info=(SpriteInfo)getHandle();
		if(info.looping) return false;
		if(info.autoRun) return true;
		if(info.source!=null && info.source.ready) return true;
		return false;
		
	}
	
	public boolean isLooping() {
		SpriteInfo info=(SpriteInfo)getHandle();
		return info.looping; 
	}
	
	public void setPlaying(boolean flag) {
		if(playing==flag) return;
		playing=flag;
		if(!playing) {
			resetFrames();
		}
	}
	
	public void setOpacity(float val) {
		if(opacity==val) return;
		opacity=val;
		applyOpacity();
    }
    
	public void setScale(float val) {
		if(scale==val) return;
		scale=val;
		applyOpacity();
    }
    
	private void applyOpacity() {
		if(!finished) return;
		// Alpha comes from the product: opacity 0.5 with scale 1 gives easeOpacity(0.5) = 0.9 on
		// every clip.
		float val=easeOpacity(opacity*scale);
		PooledIterator it=frames.iterator();
		while(it.hasNext()) {
	    	((Clip)it.next()).setAlpha(val);
		}
		it.release();
	}

    // ease out
    
	private float easeOpacity(float v) {
		// piece-wise linear function
		if(v==0) return 0;
		if(v==1) return 1;
		float res;
		float edge=.5f,cutin=.6f,cutout=.9f;
		// Inputs from 0 to 0.5 map linearly onto 0.6 to 0.9 (0.25 gives 0.75), and inputs from 0.5
		// to 1 map onto 0.9 to 1 (0.75 gives 0.95). Exactly 0 stays 0, so small positive inputs
		// jump to about 0.6.
		if(v<edge) {
			res=cutin+(cutout-cutin)*(v/(edge));
		} else {
			res=cutout+(1-cutout)*(v-edge)/edge;
		}
		return res;
	}	
	
	
	private boolean canStart(boolean paused) {
		if(owner.isLocked()) return true;
		return false;
	}

        
	
	// hooks
	private void onHoldTick(int ticks) {
	}
	
	private void onFinish() {
		
	}
	
	public boolean isBusy() {
		return false;
	}
		
	protected void bindHandle(ResourceView data) {
		super.bindHandle(data);
    
	    // Rejects any handle that is not a SpriteInfo, so later casts of getHandle() hold.
	    if(!(data instanceof SpriteInfo)) throw new RuntimeException(stringTable[0]+data);
	    SpriteInfo info=(SpriteInfo)data;
      
	    if(info.source!=null) {
	    	// Starting opacity follows the source; without a source it keeps the value reset set.
	    	opacity=info.source.opacity;
	    }
	  }

     
	public void onStop() {
	}

	
	public void onTick(int tick) {
		tickHold(tick);
		onHoldTick(tick);
	}
	
	
	// pool
	
	public SpriteAnimator() {
	}
	
	private static ObjectPool pool;	

	public static SpriteAnimator obtain() {
    	return(SpriteAnimator)pool.obtain();	
	}
	
	public void release() { pool.free(this); }
          
	/**
	 * Restores pooled defaults: playing starts true, and opacity and scale start at 1.
	 */
	public void reset() {
		super.reset();
		
		// running state
	        finished=false;
	        frames=PooledList.obtain();
		
	        frameIndex=0;
	        lastPaused=false;
	        
	        // for sprite
	        playing=true;
	        opacity=1.0f;
	        scale=1.0f;
	        enabled=true;
	}
	
	public void dispose() {
		// clearFrames walks frames, so it must run before the list is released and nulled.
		clearFrames();
		frames.release();
		frames=null;
	      
		super.dispose();
	}

	private static Class classRef;
	private static String[] stringTable;

	// decode the string table
	static {
		String[] sa=new String[2];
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
				case(0): key ^= 0x4f; break;
				case(1): key ^= 0x60; break;
				case(2): key ^= 0x10; break;
				case(3): key ^= 0x6c; break;
				default: key ^= 0x62; break;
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
				case(0): key ^= 0x4f; break;
				case(1): key ^= 0x60; break;
				case(2): key ^= 0x10; break;
				case(3): key ^= 0x6c; break;
				default: key ^= 0x62; break;
			}
			ca[off] = key;
			off++;
		} while(off<ln);
		sa[1]=new String(ca).intern();
		stringTable=sa;
        	// Creates the pool that obtain and release share.
        	pool=new ObjectPool(SpriteAnimator.class);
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
