/*
 * Vertex with an integer label that marks whether a search has reached it.
 */
package org.ixtero.data;

/**
 * Vertex that contains a label (-1 = unvisited, 0 = visited).
 *
 */
public class LabeledVertex<V extends LabeledVertex, E> extends GraphElement<V, E> {
	/**
	 * Stays 0 until setUnvisited sets it to -1.
	 */
	private int label;

	public LabeledVertex(int index) {
		super(index);
	}

	public Integer getLabel() {
		return label;
	}

	public void setLabel(Integer new_label) {
		this.label = new_label;
	}

	/**
	 * Both visit setters also empty the neighbor and edge sets.
	 */
	public void setUnvisited() {
		super.clear();
		label = -1;
	}

	public void setVisited() {
		super.clear();
		label = 0;
	}
}
