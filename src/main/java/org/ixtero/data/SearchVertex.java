package org.ixtero.data;

/**
 * Vertex carrying a rank and a value for targeted searches.
 *
 */
public class SearchVertex<E> extends DistanceVertex<SearchVertex, E> {

	/**
	 * Set to the vertex index, with value 0, before a targeted search from it.
	 */
	private int rank;
	private double value;

	public SearchVertex(Integer index) {
		super(index);
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

}
