/*
 * Holds an integer id paired with a message text; the no-argument constructor leaves id at 0 and
 * message null.
 */
package org.zenvevex.neshan.model;

public class IdMessage {
    private int id;
    private String message;

    public IdMessage() {
    }

    public IdMessage(int id, String message) {
        this.id = id;
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

}
