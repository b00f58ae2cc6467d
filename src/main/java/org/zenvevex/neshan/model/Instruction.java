/*
 * Holds one instruction step with an id, a distance and a message, all set once in the
 * constructor.
 */
package org.zenvevex.neshan.model;

public class Instruction {

	private int id;
	private double distance;
	private String message;

	public Instruction(int id, double distance, String message) {
		this.id = id;
		this.distance = distance;
		this.message = message;
	}

	public double getDistance() {
		return distance;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * For id 3, distance 120.5 and message "Turn" this gives Instructions{id=3, distance=120.5,
	 * message='Turn'}; the id is exposed only here.
	 */
	@Override
	public String toString() {
		return "Instructions{" +
				"id=" + id +
				", distance=" + distance +
				", message='" + message + '\'' +
				'}';
	}
}
