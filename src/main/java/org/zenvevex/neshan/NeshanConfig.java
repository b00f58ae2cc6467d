/*
 * App-wide constants: a key byte array, a default map envelope given by two corner positions, and
 * a default center that lies inside those bounds. It also holds an access scope of internal and
 * three reserved strings, all set to null.
 */
package org.zenvevex.neshan;

import org.zenvevex.neshan.tools.AccessScope;
import org.talsario.core.MapBounds;
import org.talsario.core.MapEnvelope;
import org.talsario.core.MapPos;

final public class NeshanConfig {

    final public static byte[] keyData = new byte[]{/* KEY_PLACEHOLDER */};
    public final static MapEnvelope defaultEnvelope = new MapEnvelope(new MapBounds(
            new MapPos(5654926.0081, 4256319.483),
            new MapPos(5688176.1154, 4289454.9348)));
    public final static MapPos defaultCenter = new MapPos(5673815.5087, 4279804.76);

    public final static AccessScope mode = AccessScope.internal;
    public static final String reservedTextA = null;

    public static final String reservedTextB = null;
    public static final String reservedTextC = null;

}
