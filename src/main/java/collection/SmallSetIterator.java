/*
 * Delegates to the set's own iterator, which for a CopyOnWriteArraySet sees the elements present
 * when it was made and ignores later changes.
 */
package collection;

import java.util.Iterator;

/** Walks a snapshot of a {@link SmallSet}. */
public final class SmallSetIterator implements Iterator<Object> {
    private final Iterator<Object> items;

    public SmallSetIterator(SmallSet set) {
        items = set.iterator();
    }

    @Override public boolean hasNext() { return items.hasNext(); }
    @Override public Object next() { return items.next(); }
}
