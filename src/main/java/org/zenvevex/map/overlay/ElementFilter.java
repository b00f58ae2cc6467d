/*
 * Single-method predicate deciding whether a given vector element is accepted.
 */
package org.zenvevex.map.overlay;

import org.talsario.vectorelements.VectorElement;

public interface ElementFilter {

    boolean accept(VectorElement element);

}
