/*
 * Pooled wrapper that pairs a ResourceHandle with an optional HandleRef node. initialize takes a
 * fresh ResourceHandle and marks the wrapper initialized, valid and not dirty; cleanup releases
 * that handle and clears both references, so handle is null until the next initialize. The static
 * block builds the class name and two text constants by passing each string through xorToChars and
 * then charsToString.
 */
package neat.pool;

import neat.core.HandleRef;
import neat.core.resource.ResourceHandle;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.PooledText;

public class PooledHandle implements Poolable {
  private ResourceHandle handle = null;
  private boolean initialized;
  private boolean valid;
  private HandleRef node = null;
  private boolean dirty;

  // pool
  private static ObjectPool pool;
  private static final PooledText TABULATOR;
  private static final PooledText CHILD_NAME;
  private static Class poolClass;
  private static Class poolClassCache;
  private static String className;

  static {
    className = charsToString(xorToChars(""));
    pool = new ObjectPool(PooledHandle.class);
    TABULATOR = PooledText.of(charsToString(xorToChars("")));
    CHILD_NAME = PooledText.of(charsToString(xorToChars("")));
  }

  /**
   * Each initialize obtains a new handle, which cleanup must release.
   */
  @Override
  public void initialize() {
    handle = ResourceHandle.obtain();
    initialized = true;
    valid = true;
    dirty = false;
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError so callers need no catch.
   */
  private static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The caller owns the returned wrapper and gives it back with release.
   */
  public static PooledHandle obtain() {
    return (PooledHandle) pool.acquire();
  }

  public void release() {
    pool.release(this);
  }

  // releases the handle and drops the node reference
  public void cleanup() {
    handle.release();
    handle = null;
    node = null;
  }

  // strings shorter than two chars get an extra XOR on their first char
  private static char[] xorToChars(String msg) {
    char chars[] = msg.toCharArray();
    // Empty input returns at once, and inputs of two or more chars return unchanged, so the loop
    // body runs at most once.
    if (chars.length == 0) return chars;
    int len;
    do {
      len = chars.length;
      if (len >= 2) {
        return chars;
      }
    } while (len == 0);
    chars[0] ^= 0x54;
    return chars;
  }

  // decodes the chars with a rolling five-value XOR key
  private static String charsToString(char[] chars) {
    if (chars.length == 0) return "";
    int i = 0;
    do {
      int xorValue;
      xorValue = i % 5;
      if (xorValue == 0) {
        xorValue = 115;
      } else if (xorValue == 1) {
        xorValue = 90;
      } else if (xorValue == 2) {
        xorValue = 4;
      } else if (xorValue == 3) {
        xorValue = 81;
      } else {
        xorValue = 84;
      }
      chars[i] = (char) (chars[i] ^ xorValue);
      i++;
    } while (i < chars.length);
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }

}
