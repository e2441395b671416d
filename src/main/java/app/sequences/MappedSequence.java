/*
 * Pairs a source with a transform and chooses its iterator by kind: the u_2 constructor sets kind
 * 0 and yields a MappedSequenceIterator over this object, while the CharSequence constructor sets
 * kind 1 and yields a g2.b_2.
 */
package app.sequences;

import androidx.activity.u_2;

import g2.n_2;

import java.util.Iterator;

import y1.l_2;

public final class MappedSequence implements Sequence {
    public final int kind;
    public final Object source;
    public final l_2 transform;

    public MappedSequence(u_2 source, n_2 transform) {
        kind = 0;
        this.source = source;
        this.transform = transform;
    }

    public MappedSequence(CharSequence charSequence, n_2 transform) {
        kind = 1;
        z1.c_2.e("input", charSequence);
        this.source = charSequence;
        this.transform = transform;
    }

    @Override
    public final Iterator iterator() {
        // kind is fixed by whichever constructor ran, and any value other than 0 takes the default
        // branch.
        switch (this.kind) {
            case 0:
                return new MappedSequenceIterator(this);
            default:
                return new g2.b_2(this);
        }
    }
}
