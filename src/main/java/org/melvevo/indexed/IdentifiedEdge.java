/*
 * Contract for edges that can be given an integer id.
 */
package org.melvevo.indexed;

public interface IdentifiedEdge {

    public void setId(int id);

}
