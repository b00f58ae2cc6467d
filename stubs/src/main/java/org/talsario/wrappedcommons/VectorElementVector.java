/* Stand-in for the map renderer (native map SDK): a plain Java list. */
package org.talsario.wrappedcommons;

import java.util.ArrayList;
import java.util.List;

import org.talsario.vectorelements.VectorElement;

public class VectorElementVector {
    private final List<VectorElement> items = new ArrayList<>();

    public VectorElementVector() {
    }

    public long size() {
        return items.size();
    }

    public VectorElement get(int i) {
        return items.get(i);
    }

    public void add(VectorElement element) {
        items.add(element);
    }
}
