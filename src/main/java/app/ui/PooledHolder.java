/*
 * Keeps per-item layout, gesture and timing state in instances drawn from one shared ObjectPool:
 * callers get an instance with obtain and hand it back with recycle. reset gives the fields their
 * starting values and fresh owned objects, and dispose recycles those objects and drops the
 * references. Result state is reached through calls on the state field, and the link methods join
 * the gesture objects of two holders.
 */
package app.ui;

import app.gfx.LayoutResult;
import app.gfx.core.Gesture;
import app.gfx.core.Linkable;
import app.gfx.geom.Rect;
import neat.util.PooledText;
import neat.fixed.buffer.Buffer;
import neat.system.ObjectPool;
import neat.system.Poolable;

public class PooledHolder implements Poolable, Linkable
{
	private static ObjectPool pool;
	public char separator;
	public boolean active;
	public Result state;
	public int index;
	public int marker;
	public Buffer buffer;
	public int previous;
	public int next;
	public boolean ready;
	public Rect area;
	public PooledText handler;
	public int level;
	public int offset;
	public LayoutResult target;
	public Cursor cursor;
	public LayoutResult source;
	public Buffer queue;
	public Gesture firstLink;
	public Gesture secondLink;
	public Gesture thirdLink;
	public int count;
	public BaseController controller;
	public boolean paused;
	public boolean closed;
	public boolean dirty;
	public long startTime;
	public long endTime;
	public boolean locked;
	public long deadline;
	public int mode;
	private static Class cachedClass;
	private static String lookupName;
	
	{
		// Every reference starts null, so getState, setState, the link methods and dispose need
		// reset to have run first.
		state = null;
		buffer = null;
		area = null;
		handler = null;
		target = null;
		cursor = null;
		source = null;
		queue = null;
		firstLink = null;
		secondLink = null;
		thirdLink = null;
		controller = null;
	}
	
	public Result getState()
	{
		return state.current();
	}
	
	public void releaseState()
	{
		state.release();
	}
	
	public void setState(Result r)
	{
		state.set(r);
	}
	
	public void linkFirst(PooledHolder other)
	{
		this.secondLink.linkFirst(other.secondLink);
	}
	
	/**
	 * Unlike linkFirst, this pairs this holder's first gesture with the other holder's third
	 * gesture.
	 */
	public void linkSecond(PooledHolder other)
	{
		this.firstLink.linkFirst(other.thirdLink);
	}
	
	public void onLinkAttached(Gesture g)
	{
	}
	
	public void onLinkBound(Gesture g, Linkable l)
	{
	}
	
	public static PooledHolder obtain()
	{
		return (PooledHolder)pool.obtain();
	}
	
	public void recycle()
	{
		pool.release(this);
		this.previous = -1;
		this.next = -1;
	}
	
	/**
	 * Sets -1 for marker, offset and the three times, zero for counters and false for flags, and
	 * creates buffers, a rectangle and three gestures bound to this holder; handler, cursor,
	 * source, target and controller keep their values.
	 */
	public void reset()
	{
		this.separator = '.';
		this.active = false;
		this.state = Result.empty();
		this.marker = -1;
		this.buffer = Buffer.create();
		this.ready = false;
		this.area = Rect.obtain();
		this.level = 0;
		this.queue = Buffer.create();
		this.offset = -1;
		this.firstLink = Gesture.create(this);
		this.secondLink = Gesture.create(this);
		this.thirdLink = Gesture.create(this);
		this.count = 0;
		this.paused = false;
		this.closed = false;
		this.dirty = false;
		this.startTime = -1L;
		this.endTime = -1L;
		this.locked = false;
		this.deadline = -1L;
		this.mode = 0;
	}
	
	/**
	 * Owned objects are released before each reference is nulled; handler, cursor and controller
	 * may be absent, so they are checked first, while source and target are only dropped.
	 */
	public void dispose()
	{
		this.state.recycle();
		this.state = null;
		this.firstLink.recycle();
		this.firstLink = null;
		this.secondLink.recycle();
		this.secondLink = null;
		this.thirdLink.recycle();
		this.thirdLink = null;
		this.buffer.recycle();
		this.buffer = null;
		this.area.release();
		this.area = null;
		if (this.handler != null)
		{
			this.handler.recycle();
			this.handler = null;
		}
		this.source = null;
		this.target = null;
		if (this.cursor != null)
		{
			this.cursor.recycle();
			this.cursor = null;
		}
		this.queue.recycle();
		this.queue = null;
		if (this.controller != null)
		{
			this.controller.release();
			this.controller = null;
		}
	}
	
	/**
	 * Turns the checked exception into an unchecked error, so callers need no try block.
	 */
	static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	static
	{
		// XOR-decodes the name passed to loadClass
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// Each character's key depends on its index modulo 5.
			switch (i % 5)
			{
				case 0:
					key = 48;
					break;
				case 1:
					key = 36;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 72;
					break;
				default:
					key = 91;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		lookupName = new String(chars).intern();
		// Pool for this class, created once during class initialization.
		pool = new ObjectPool(PooledHolder.class);
	}
}
