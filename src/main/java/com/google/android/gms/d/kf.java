package com.google.android.gms.d;

public final class kf extends lv<kf> {
    /**
     * This one zero-length array is built lazily under lz.b with double-checked locking. Volatile
     * publishes the reference to other threads. A zero-length array has no elements, so every
     * caller can share the same instance.
     */
    private static volatile kf[] d;
    public Integer a = null;
    public String b = null;
    public kd c = null;

    public kf() {
        this.H = null;
        this.I = -1;
    }

    public static kf[] a() {
        if (d == null) {
            synchronized (lz.b) {
                if (d == null) {
                    d = new kf[0];
                }
            }
        }
        return d;
    }

    @Override
    public final mb a(ls input) throws ma {
        while (true) {
            int tag = input.a();
            if (tag == 0) {
                return this;
            }
            // Tag 8 is field 1 varint, 18 is field 2 length-delimited, and 26 is field 3
            // length-delimited.
            if (tag == 8) {
                this.a = Integer.valueOf(input.d());
            } else if (tag == 18) {
                this.b = input.c();
            } else if (tag != 26) {
                if (!super.a(input, tag)) {
                    return this;
                }
            } else {
                // A repeated field-3 tag reads into the existing c rather than a fresh kd, so
                // later occurrences land in the same object.
                if (this.c == null) {
                    this.c = new kd();
                }
                input.a(this.c);
            }
        }
    }

    @Override
    public final void a(lt output) throws lu {
        if (this.a != null) {
            output.a(1, this.a.intValue());
        }
        if (this.b != null) {
            output.a(2, this.b);
        }
        if (this.c != null) {
            output.a(3, this.c);
        }
        super.a(output);
    }

    @Override
    protected final int b() {
        // Keep this in step with a(lt): each field written there is counted here under the same
        // null check.
        int b = super.b();
        if (this.a != null) {
            b += lt.b(1, this.a.intValue());
        }
        if (this.b != null) {
            b += lt.b(2, this.b);
        }
        return this.c != null ? b + lt.b(3, this.c) : b;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof kf)) {
            return false;
        }
        kf other = (kf) obj;
        if (this.a == null) {
            if (other.a != null) {
                return false;
            }
        } else if (!this.a.equals(other.a)) {
            return false;
        }
        if (this.b == null) {
            if (other.b != null) {
                return false;
            }
        } else if (!this.b.equals(other.b)) {
            return false;
        }
        if (this.c == null) {
            if (other.c != null) {
                return false;
            }
        } else if (!this.c.equals(other.c)) {
            return false;
        }
        // An H for which b() is true is treated like a null H on either side.
        return (this.H == null || this.H.b()) ? other.H == null || other.H.b() : this.H.equals(other.H);
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // The hash seeds with (class-name hash + 527) × 31, then folds a, b, c and H in order;
        // null adds 0.
        int hashCode = ((((this.a == null ? 0 : this.a.hashCode()) + ((getClass().getName().hashCode() + 527) * 31)) * 31) + (this.b == null ? 0 : this.b.hashCode())) * 31;
        if (this.c != null) {
            i = this.c.hashCode();
        }
        int i2 = (i + hashCode) * 31;
        int i3 = 0;
        if (this.H != null && !this.H.b()) {
            i3 = this.H.hashCode();
        }
        return i2 + i3;
    }
}
