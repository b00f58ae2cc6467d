package com.google.android.gms.d;

/**
 * Message with five optional fields. f is private, yet it is still parsed, written, compared and
 * hashed.
 */
public final class km extends lv<km> {
    private static volatile km[] e;
    public String a;
    public String b;
    public Long c;
    private Float f;
    public Double d;

    public km() {
        this.a = null;
        this.b = null;
        this.c = null;
        this.f = null;
        this.d = null;
        H = null;
        I = -1;
    }

    public static km[] a() {
        if (e == null) {
            synchronized (lz.b) {
                if (e == null) {
                    e = new km[0];
                }
            }
        }
        return e;
    }

    @Override
    public final mb a(ls input) throws ma {
        while (true) {
            // 37 = (4 << 3) | 5 and 41 = (5 << 3) | 1 are the fixed 32-bit and 64-bit wire types.
            // So f and d arrive as raw bits, converted with intBitsToFloat and longBitsToDouble,
            // not as varints.
            int tag = input.a();
            if (tag == 0) {
                return this;
            }
            if (tag != 10) {
                if (tag != 18) {
                    if (tag != 24) {
                        if (tag != 37) {
                            if (tag != 41) {
                                // Any other tag goes to the superclass. A false result stops
                                // reading.
                                if (!super.a(input, tag)) {
                                    return this;
                                }
                            } else {
                                this.d = Double.longBitsToDouble(input.g());
                            }
                        } else {
                            this.f = Float.intBitsToFloat(input.f());
                        }
                    } else {
                        this.c = input.e();
                    }
                } else {
                    this.b = input.c();
                }
                continue;
            }
            // Tag 10 is field 1. A second occurrence overwrites the first rather than adding to
            // it.
            this.a = input.c();
        }
    }

    @Override
    public final void a(lt output) throws lu {
        if (this.a != null) {
            output.a(1, this.a);
        }
        if (this.b != null) {
            output.a(2, this.b);
        }
        if (this.c != null) {
            output.b(3, this.c.longValue());
        }
        if (this.f != null) {
            output.a(4, this.f.floatValue());
        }
        if (this.d != null) {
            output.a(5, this.d.doubleValue());
        }
        super.a(output);
    }

    @Override
    protected final int b() {
        // Must count exactly what a(lt) writes, under the same null checks.
        int size = super.b();
        if (this.a != null) {
            size += lt.b(1, this.a);
        }
        if (this.b != null) {
            size += lt.b(2, this.b);
        }
        if (this.c != null) {
            size += lt.c(3, this.c.longValue());
        }
        // Fixed-width values: tag size plus 4 bytes for a float, 8 for a double
        if (this.f != null) {
            this.f.floatValue();
            size += lt.b(4) + 4;
        }
        if (this.d != null) {
            this.d.doubleValue();
            size += lt.b(5) + 8;
        }
        return size;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof km)) {
            return false;
        }
        km other = (km) o;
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
        // Float.equals and Double.equals compare bit patterns, so NaN equals NaN while 0.0 and
        // -0.0 differ. hashCode agrees with this.
        if (this.f == null) {
            if (other.f != null) {
                return false;
            }
        } else if (!this.f.equals(other.f)) {
            return false;
        }
        if (this.d == null) {
            if (other.d != null) {
                return false;
            }
        } else if (!this.d.equals(other.d)) {
            return false;
        }
        // H counts only when it is non-null and its b() is false.
        if (this.H != null && !this.H.b()) {
            return this.H.equals(other.H);
        }
        return other.H == null || other.H.b();
    }

    @Override
    public final int hashCode() {
        // The seed 527 is 17 * 31. H is skipped as in equals.
        return ((((((getClass().getName().hashCode() + 527) * 31 + (this.a == null ? 0 : this.a.hashCode())) * 31
                + (this.b == null ? 0 : this.b.hashCode())) * 31
                + (this.c == null ? 0 : this.c.hashCode())) * 31
                + (this.f == null ? 0 : this.f.hashCode())) * 31
                + (this.d == null ? 0 : this.d.hashCode())) * 31
                + (this.H != null && !this.H.b() ? this.H.hashCode() : 0);
    }
}
