/* Stand-in for the map renderer (native map SDK): a plain Java list. */
package org.talsario.wrappedcommons;

import java.util.ArrayList;
import java.util.List;

import org.talsario.core.ScreenPos;

public class ScreenPosVector {
    private final List<ScreenPos> items = new ArrayList<>();

    public ScreenPosVector() {
    }

    public void add(ScreenPos pos) {
        items.add(pos);
    }
}
