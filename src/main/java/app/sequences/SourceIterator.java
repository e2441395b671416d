/*
 * Serves three kinds of source through one switch on kind, which the chosen constructor sets once.
 * For kinds 1 and 2, index is the next position to read. For kind 0, it counts source elements
 * still to discard, so iteration yields only what follows the first count elements of the
 * TakeSequence's source. remove always throws.
 */
package app.sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;

// One iterator class for three sources: a TakeSequence (kind 0), a list (kind 1) or an array (kind 2).
public class SourceIterator implements Iterator, a2.a_2 {
    public final int kind;
    public final Object source;
    /**
     * Kind 0 counts this down to zero as elements are discarded; kinds 1 and 2 count it up from
     * zero.
     */
    public int index;

    public SourceIterator(Object[] array) {
        this.kind = 2;
        z1.c_2.e("array", array);
        this.source = array;
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                Iterator<Object> it = (Iterator) this.source;
                // Skip the elements still to be dropped before reporting.
                while (this.index > 0 && it.hasNext()) {
                    it.next();
                    this.index--;
                }
                return it.hasNext();
            case 1:
                return this.index < ((r1.c_2) this.source).a();
            default:
                return this.index < ((Object[]) this.source).length;
        }
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0:
                Iterator<Object> it = (Iterator) this.source;
                // next may be called without hasNext, so the pending skip is repeated here; an
                // exhausted source leaves it to the source iterator's own next().
                while (this.index > 0 && it.hasNext()) {
                    it.next();
                    this.index--;
                }
                return it.next();
            case 1:
                // The bounds check comes first so index never moves past the list's size on a
                // failed call.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                r1.c_2 list = (r1.c_2) this.source;
                int i = this.index;
                this.index = i + 1;
                return list.get(i);
            default:
                try {
                    Object[] array = (Object[]) this.source;
                    int position = this.index;
                    this.index = position + 1;
                    return array[position];
                } catch (ArrayIndexOutOfBoundsException e) {
                    // index was advanced before the read, so it is stepped back: length 3 at index
                    // 3 becomes 4, fails, and returns to 3.
                    this.index--;
                    throw new NoSuchElementException(e.getMessage());
                }
        }
    }

    @Override // java.util.Iterator
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            case 1:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    public SourceIterator(r1.c_2 list) {
        this.kind = 1;
        this.source = list;
    }

    public SourceIterator(TakeSequence takeSequence) {
        this.kind = 0;
        // The source iterator is taken here, so each SourceIterator makes its own pass; the skip
        // of count elements happens lazily on the first hasNext or next.
        this.source = takeSequence.source.iterator();
        this.index = takeSequence.count;
    }
}
