/*
 * Serializable stop on a route, holding its id as text, a type, a label and its transit and line,
 * with helpers that read the id as a number.
 */
package org.zenvevex.neshan.routing.offline.bus;

import java.io.Serializable;

public class TransitStop implements Serializable {
    public String idText;
    public String type;
    public String label;
    public Long transitId;
    public Long lineId;

    /**
     * Returns -1 instead of throwing when idText is null or not an int: "42" gives 42 and "abc"
     * gives -1. getLongId follows the same rule.
     */
    public Integer getIntId() {
        try {
            return Integer.parseInt(idText);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public Long getLongId() {
        try {
            return Long.parseLong(idText);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Defaults type to "bus"; the id string is the third argument, after transitId and lineId.
     */
    TransitStop(Long transitId, Long lineId, String id, String label) {
        this(transitId, lineId, id, label, "bus");
    }

    TransitStop(Long transitId, Long lineId, String id, String label, String type) {
        this.idText = id;
        this.transitId = transitId;
        this.lineId = lineId;
        this.type = type;
        this.label = label;
    }
}
