/* Stand-in for the map renderer (native map SDK): a style class missing from the SDK wrappers, over SwigHeap. */
package org.talsario.styles;

public class BalloonPopupMargins {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;
    private long cPtr;

    public BalloonPopupMargins(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** A copy of the margins behind the handle (zeros for 0); the handle stays with its owner. */
    public BalloonPopupMargins(long cPtr, boolean cMemoryOwn) {
        this(cPtr == 0 ? new BalloonPopupMargins(0, 0, 0, 0) : (BalloonPopupMargins) SwigHeap.get(cPtr));
    }

    private BalloonPopupMargins(BalloonPopupMargins m) {
        this(m.left, m.top, m.right, m.bottom);
    }

    /** One handle per margins object, made when it is first passed to a builder. */
    public static synchronized long getCPtr(BalloonPopupMargins obj) {
        if (obj == null) {
            return 0;
        }
        if (obj.cPtr == 0) {
            obj.cPtr = SwigHeap.ref(obj);
        }
        return obj.cPtr;
    }
}
