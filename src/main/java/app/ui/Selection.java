/*
 * Pooled record of one PooledState plus four int indices, all public fields for callers to read
 * and set directly. getInstance takes an instance from the shared pool; initialize then obtains a
 * fresh state and sets every index to -1. dispose releases that state, and release returns the
 * instance to the pool.
 */
package app.ui;

import neat.system.ObjectPool;
import neat.system.Poolable;
import app.pool.PooledState;

public class Selection implements Poolable {

    /**
     * Shared by all instances and created once, at the end of the static initializer.
     */
    private static ObjectPool pool;

    public PooledState state = null;

    public int startIndex;

    public int endIndex;

    public int currentIndex;

    public int selectedIndex;

    private static Class resolvedClass;
    private static String strings;

    /**
     * Obtains an instance from the pool.
     */
    public static Selection getInstance() {
        // The pool, not this method, decides whether the instance is new or reused; fields hold
        // whatever initialize set.
        return (Selection) pool.acquire();
    }

    public void release() {

        pool.recycle(this);

    }

    /**
     * Sets all indices to -1 and obtains a fresh state.
     */
    public void initialize() {
        // Each initialize obtains a new state, so it must be paired with one dispose to release
        // it.
        state = PooledState.obtain();
        startIndex = -1;
        endIndex = -1;
        currentIndex = -1;
        selectedIndex = -1;
    }
    /**
     * Releases the state.
     */
    public void dispose() {
        // No null check: calling dispose without a prior initialize, or twice, throws a
        // NullPointerException.
        state.release();
        state = null;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * throws clause.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException _ex)
        {
            throw new NoClassDefFoundError(_ex.getMessage());
        }
    }
        static 
        { 
                String decoded = null;
                char c[] = "".toCharArray();
                int i, j;
                boolean flag;
                for(i = 0, j = c.length, flag = j <= i; !flag; flag = j <= i) {
                        do {
                                char ch = c[i];
                                int k;
                                switch(i % 5) {
                                    case 0: // '\0'
                                        k = 42;
                                        break;
                                    case 1: // '\001'
                                        k = 104;
                                        break;
                                    case 2: // '\002'
                                        k = 48;
                                        break;
                                    case 3: // '\003'
                                        k = 52;
                                        break;
                                    default:
                                        k = 120;
                                        break;
                                }
                                c[i] = (char)(ch ^ k);
                                i++;
                        } while(j == 0);
                        c = c;
                }
                decoded = new String(c).intern();
                strings = decoded;
                // getInstance only works after this line, since pool stays null until the class is
                // initialized.
                pool = new ObjectPool(Selection.class);
        }

}
