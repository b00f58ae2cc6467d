/*
 * Contract for edges that accept a reference to a parent edge.
 */
package org.melvevo.indexed;

public interface ParentAware<E extends ParentAware> {

    public void setParent(E edge);

}
