/*
 * Queues pooled Result elements twice over: in one flat list, used by poll and getList, and in
 * per-slot lists held in an IntMap keyed by table index. Every table index uses one mapping, a
 * negative slot to 0 and slot s to s+1, checked against the table size, so setSlotCount, which
 * needs initialize to have run, must make the table large enough first. add, poll, takeSibling and
 * moveSlot keep the flat list and slot lists in step, while the other lookups only read one slot
 * list.
 */
package app.ui;

import neat.system.ObjectPool;
import neat.system.Poolable;

public class SlotQueue implements Poolable {

    private static ObjectPool pool;

    /** All queued elements. */
    neat.util.PooledList list = null;
    /** Maps a slot index to the {@link neat.util.PooledList} of elements in that slot. */
    neat.util.IntMap table = null;

    /**
     * Resizes the slot table to {@code slotCount + 1} entries.
     */
    public void setSlotCount(int slotCount) {
        // The extra entry is index 0, which holds every negative slot; e.g. setSlotCount(3) gives
        // size 4, so slots -1 to 2 fit and slot 3 (index 4) throws.
        table.setSize(slotCount + 1);
    }

    /** Table index of the element's slot; throws if it lies outside the table. */
    private int slotAfter(Result result) {
        int total;
        // Example: slot -1 or -7 maps to index 0, slot 0 to 1, slot 4 to 5.
        if (result.slot < 0) {
            total = 0;
        } else {
            total = result.slot + 1;
        }
        // An index equal to or above the table size throws, with the index and size in the
        // message.
        if (total >= table.size()) {
            throw new RuntimeException(strings[1] + total + strings[0] + table.size());
        }
        return total;
    }

    /**
     * Same mapping as slotAfter, but for a raw slot number passed by a caller instead of an
     * element's slot field.
     */
    private int slotIndex(int idx) {
        int total;
        if (idx < 0) {
            total = 0;
        } else {
            total = idx + 1;
        }
        if (total >= table.size()) {
            throw new RuntimeException(strings[1] + total + strings[0] + table.size());
        }
        return total;
    }

    /**
     * Registers an element in the queue at its scheduled slot.
     */
    public void add(Result result) {
        int slot = slotAfter(result);
        neat.util.PooledList entries = (neat.util.PooledList) table.get(slot);
        // Slot lists are created on first use, so a slot that never received an element has no
        // list.
        if (entries == null) {
            entries = neat.util.PooledList.obtain();
            table.put(slot, entries);
        }
        entries.add(result);
        // The element now sits in both structures; poll, takeSibling and moveSlot rely on it being
        // in the slot list its slot field points to.
        list.add(result);
    }

    /**
     * Returns null on an empty queue.
     */
    public Result poll() {
        if (list.isEmpty()) {
            return null;
        }
        Result result = (Result) list.pop();
        int slot = slotAfter(result);
        neat.util.PooledList slotElements = (neat.util.PooledList) table.get(slot);
        if (slotElements == null) {
            // Reached if the element's slot field changed without moveSlot, since then the lookup
            // points at a list it was never filed in.
            throw new RuntimeException(strings[2] + result);
        }
        if (!slotElements.remove(result)) {
            throw new RuntimeException(strings[2] + result);
        }
        return result;
    }

    public Result elementAt(int idx) {
        int slot = slotIndex(idx);
        neat.util.PooledList slotElements = (neat.util.PooledList) table.get(slot);
        if (slotElements == null) {
            return null;
        }
        if (slotElements.isEmpty()) {
            return null;
        }
        // Returns the element at the end of the slot's list, or null when the slot has no list or
        // an empty one.
        return (Result) slotElements.get(slotElements.size() - 1);
    }

    public int sizeAt(int idx) {
        int slot = slotIndex(idx);
        neat.util.PooledList slotElements = (neat.util.PooledList) table.get(slot);
        if (slotElements == null) {
            return 0;
        }
        return slotElements.size();
    }

    public neat.util.PooledIterator iteratorAt(int idx) {
        int slot = slotIndex(idx);
        neat.util.PooledList slotElements = (neat.util.PooledList) table.get(slot);
        // A slot with no list yields an empty iterator rather than null.
        return slotElements != null ? slotElements.iterator() : neat.util.Iterators.empty();
    }

    /**
     * Searches the given element's slot from the end for another element of the same group,
     * falling back to the first element of the slot, and removes it from the slot and the queue.
     */
    public Result takeSibling(Result r) {
        // Walks the slot list from the end. With [a(g1), b(g2), r(g2)], index 2 is r and is
        // skipped, and b matches r's group and is taken. With [a(g1), r(g2)], r is skipped and a
        // is taken at index 0 whatever its group. With only [r], the walk passes index 0 and
        // returns null.
        int slotIndex = slotAfter(r);
        neat.util.PooledList slotElements = (neat.util.PooledList) table.get(slotIndex);
        if (slotElements == null) {
            return null;
        }
        if (slotElements.isEmpty()) {
            return null;
        }
        int idx = slotElements.size() - 1;
        while (true) {
            if (idx < 0) return null;
            Result candidate = (Result) slotElements.get(idx);
            if (candidate != r && (idx <= 0 || candidate.group == r.group)) {
                slotElements.remove(idx);
                // Removing from the flat list as well keeps poll from returning an element that
                // left its slot.
                list.remove(candidate);
                return candidate;
            }
            idx--;
        }
    }

    /**
     * Like {@link #takeSibling} but removes nothing.
     */
    public Result findSibling(Result r) {
        int slotIndex = slotAfter(r);
        neat.util.PooledList slotElements = (neat.util.PooledList) table.get(slotIndex);
        if (slotElements == null) {
            return null;
        }
        if (slotElements.isEmpty()) {
            return null;
        }
        int idx = slotElements.size() - 1;
        while (true) {
            Result candidate = (Result) slotElements.get(idx);
            // && binds tighter than ||, so at index 0 the first element is returned whatever its
            // group, even when it is r itself; takeSibling skips r at that index.
            if (candidate != r && candidate.group == r.group || idx <= 0) {
                return candidate;
            }
            idx--;
        }
    }

    public neat.util.PooledList getList() {
        return list;
    }

    /**
     * Moves a queued element to another slot: removes it from its current slot list,
     * sets its slot, then adds it to the new slot's list. Throws if the element is not in its slot.
     */
    public void moveSlot(Result result, int slot) {
        // Only the slot lists change; the element keeps its place in the flat list, so poll order
        // is unaffected.
        int oldSlot = slotAfter(result);
        neat.util.PooledList slotElements = (neat.util.PooledList) this.table.get(oldSlot);
        if (slotElements == null) {
            throw new RuntimeException(strings[2] + result);
        }
        if (!slotElements.remove(result)) {
            throw new RuntimeException(strings[2] + result);
        }
        // The slot field must change between the removal and the new lookup, since slotAfter reads
        // it; if the new slot is out of range, the throw comes after the element has left its old
        // slot list.
        result.slot = slot;
        int newSlot = slotAfter(result);
        neat.util.PooledList newSlotElements = (neat.util.PooledList) this.table.get(newSlot);
        if (newSlotElements == null) {
            newSlotElements = neat.util.PooledList.obtain();
            this.table.put(newSlot, newSlotElements);
        }
        newSlotElements.add(result);
    }

    void visitAll(Attachable owner) {
        // Visits every slot list in the table, including lists left empty by removals, since
        // emptied lists stay in the table.
        neat.util.PooledIterator iter = this.table.values();
        while (true) {
            if (!iter.hasNext()) {
                iter.release();
                return;
            }
            neat.util.PooledList slotElements = (neat.util.PooledList) iter.next();
            owner.acceptSlot(slotElements);
        }
    }

    public static SlotQueue getInstance() {
        return (SlotQueue) pool.acquire();
    }

    public void release() {
        pool.recycle(this);
    }

    /**
     * Both containers come from their own pools and are returned in dispose; setSlotCount and
     * every queue operation need them.
     */
    public void initialize() {
        list = neat.util.PooledList.obtain();
        table = neat.util.IntMap.obtain();
    }

    public void dispose() {
        neat.util.IntMap slotTable = this.table;
        // The table is emptied before it goes back to its pool, and the flat list likewise below.
        slotTable.clear();
        slotTable.release();
        this.table = null;
        list.clear();
        list.release();
        list = null;
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch(ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

    private static Class resolvedClass;
    static private String[] strings;
    static {
        String decoded[] = new String[4];
        char c[] = "".toCharArray();
        int i, j;
        boolean flag;
        for(i = 0, j = c.length, flag = j <= i; !flag; flag = j <= i) {
            do
            {
                char ch = c[i];
                int k;
                switch(i % 5)
                {
                case 0: // '\0'
                    k = 24;
                    break;

                case 1: // '\001'
                    k = 47;
                    break;

                case 2: // '\002'
                    k = 56;
                    break;

                case 3: // '\003'
                    k = 9;
                    break;

                default:
                    k = 48;
                    break;
                }
                c[i] = (char)(ch ^ k);
                i++;
            } while(j == 0);
            c = c;
        }

        decoded[0] = (new String(c)).intern();
        c = "".toCharArray();
        for(i = 0, j = c.length, flag = j <= i; !flag; flag = j <= i) {
            do
            {
                char ch = c[i];
                int k;
                switch(i % 5)
                {
                case 0: // '\0'
                    k = 24;
                    break;

                case 1: // '\001'
                    k = 47;
                    break;

                case 2: // '\002'
                    k = 56;
                    break;

                case 3: // '\003'
                    k = 9;
                    break;

                default:
                    k = 48;
                    break;
                }
                c[i] = (char)(ch ^ k);
                i++;
            } while(j == 0);
            c = c;
        }

        decoded[1] = (new String(c)).intern();
        c = "".toCharArray();
        for(i = 0, j = c.length, flag = j <= i; !flag; flag = j <= i) {
            do
            {
                char ch = c[i];
                int k;
                switch(i % 5)
                {
                case 0: // '\0'
                    k = 24;
                    break;

                case 1: // '\001'
                    k = 47;
                    break;

                case 2: // '\002'
                    k = 56;
                    break;

                case 3: // '\003'
                    k = 9;
                    break;

                default:
                    k = 48;
                    break;
                }
                c[i] = (char)(ch ^ k);
                i++;
            } while(j == 0);
            c = c;
        }

        decoded[2] = (new String(c)).intern();
        c = "".toCharArray();
        for(i = 0, j = c.length, flag = j <= i; !flag; flag = j <= i) {
            do
            {
                char ch = c[i];
                int k;
                switch(i % 5)
                {
                case 0: // '\0'
                    k = 24;
                    break;

                case 1: // '\001'
                    k = 47;
                    break;

                case 2: // '\002'
                    k = 56;
                    break;

                case 3: // '\003'
                    k = 9;
                    break;

                default:
                    k = 48;
                    break;
                }
                c[i] = (char)(ch ^ k);
                i++;
            } while(j == 0);
            c = c;
        }

        decoded[3] = (new String(c)).intern();
        strings = decoded;
        // getInstance and release depend on this pool, which exists only once the class has been
        // initialized.
        pool = new ObjectPool(SlotQueue.class);
    }
}
