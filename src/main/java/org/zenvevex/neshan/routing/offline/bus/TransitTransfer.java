/*
 * Serializable transfer entry from one transit id to several target ids, with a weight.
 */
package org.zenvevex.neshan.routing.offline.bus;

import java.io.Serializable;
import java.util.ArrayList;

public class TransitTransfer implements Serializable {
    public Integer fromId;
    public ArrayList<Integer> toIds;
    public Integer weight;
}
