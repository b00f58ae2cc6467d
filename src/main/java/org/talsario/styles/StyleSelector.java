/*
 * Holds a Java handle to a native style selector and offers nothing beyond lifetime and identity.
 * delete frees an owned native object once, and equals and hashCode compare native pointers.
 */
package org.talsario.styles;

public class StyleSelector {
    protected boolean swigCMemOwn;
    private long swigCPtr;

    public StyleSelector(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(StyleSelector obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                StyleSelectorModuleJNI.delete_StyleSelector(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StyleSelector) {
            return ((StyleSelector) obj).swigCPtr == this.swigCPtr;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Truncates the pointer to its low 32 bits, which still gives equal hashes for equal
        // pointers.
        return (int) this.swigCPtr;
    }
}
