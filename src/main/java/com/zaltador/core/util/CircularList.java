/*
 * An ArrayList whose next() hands out the elements in turn, wrapping to the first after the last.
 */
package com.zaltador.core.util;

import java.util.ArrayList;

public final class CircularList<E>
extends ArrayList<E> {

    private static final long serialVersionUID = -7862844382410005958L;

    private int index;

    public CircularList() {
        super();
    }

    public E next() {
        // Also wraps when removals shrink the list; on an empty list get(0) throws.
        if (index >= this.size()) {
            index = 0;
        }
        return this.get(index++);
    }
}
