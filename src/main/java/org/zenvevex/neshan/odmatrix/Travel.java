/*
 * Serializable trip record kept in the list that OdMatrixPrefs stores.
 */
package org.zenvevex.neshan.odmatrix;

import java.io.Serializable;

class Travel implements Serializable {
    public int distance;
    public int duration;
    public String origin;
    public String destination;
    public int stopCount;
}
