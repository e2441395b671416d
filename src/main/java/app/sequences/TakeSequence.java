/*
 * Holds a source sequence and a count that must not be negative; iterating yields the source's
 * elements after the first count, skipped by SourceIterator.
 */
package app.sequences;

import java.util.Iterator;

public final class TakeSequence implements Sequence {
    public final Sequence source;
    public final int count;

    public TakeSequence(Sequence sequence, int i) {
        this.source = sequence;
        this.count = i;
        if (i < 0) {
            throw new IllegalArgumentException(("count must be non-negative, but was " + i + '.').toString());
        }
    }

    @Override
    public final Iterator iterator() {
        return new SourceIterator(this);
    }
}
