/*
 * Presents a MappedSequence as an Iterable; each iterator() call builds a fresh g2.b_2 over that
 * sequence, whatever the sequence's kind.
 */
package app.sequences;

import java.util.Iterator;

public final class SequenceIterable implements Iterable, a2.a_2 {
    public final MappedSequence sequence;

    public SequenceIterable(MappedSequence mappedSequence) {
        this.sequence = mappedSequence;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return new g2.b_2(this.sequence);
    }
}
