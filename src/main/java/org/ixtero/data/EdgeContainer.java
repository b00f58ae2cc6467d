package org.ixtero.data;

import java.util.Set;

/**
 * Identifies the vertex's edge collection.
 *
 */
public interface EdgeContainer<V extends EdgeContainer, E> {
	/**
	 * Returns the element's own edge set; generic vertex types are bounded on this.
	 */
	public Set<E> getEdges();
}
