/*
 * Vertex that keeps its distance from the search source beside its neighbors and edges.
 */
package org.ixtero.data;

/**
 * Vertex holding its distance from the search source.
 *
 */
public class DistanceVertex<V extends DistanceVertex, E> extends GraphElement<V, E> {
	public static final Double INFINITY = Double.POSITIVE_INFINITY;

	private double distance;                        // Distance from the source.

	public DistanceVertex(int index) {
		super(index);
	}

	/**
	 * The field is a primitive double, so passing null to setDistance throws a
	 * NullPointerException on unboxing.
	 */
	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double new_path_length) {
		this.distance = new_path_length;
	}

	/**
	 * Infinity compares larger than any finite distance.
	 */
	public void setInfinite() {
		super.clear();
		this.setDistance(INFINITY);
	}

	public void setZero() {
		super.clear();
		this.setDistance(0.0d);
	}
}
