package org.ixtero.data;

/**
 * Indicates that an entry has a numerical index used to identify it.
 *
 */
public class IndexedElement {
	private int index;

	public IndexedElement() {
	}

	public IndexedElement(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		// Prints only the index, so elements with equal indexes print alike.
		return String.valueOf(index);
	}
}
