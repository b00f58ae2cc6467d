package com.google.android.gms.d;

/**
 * Message with five optional fields. A null field or null array element is left out of writing and
 * sizing, and compares as absent.
 */
public final class kl extends lv<kl> {
    private static volatile kl[] f;
    public km[] a;
    public String b;
    public Long c;
    public Long d;
    public Integer e;

    public kl() {
        this.a = km.a();
        this.b = null;
        this.c = null;
        this.d = null;
        this.e = null;
        H = null;
        I = -1;
    }

    /**
     * Creates one zero-length array on first use and hands it to every caller. The volatile field
     * and the second null check inside the lock make every thread get the same instance.
     */
    public static kl[] a() {
        if (f == null) {
            synchronized (lz.b) {
                if (f == null) {
                    f = new kl[0];
                }
            }
        }
        return f;
    }

    @Override
    public final mb a(ls input) throws ma {
        while (true) {
            // Each tag packs field number and wire type. For example, 10 = (1 << 3) | 2 is
            // length-delimited field 1, and 24, 32 and 40 are varint fields 3, 4 and 5. A tag of 0
            // ends reading.
            int tag = input.a();
            if (tag == 0) {
                return this;
            }
            if (tag != 10) {
                if (tag != 18) {
                    if (tag != 24) {
                        if (tag != 32) {
                            if (tag != 40) {
                                // Any other tag goes to the superclass. A false result stops
                                // reading and returns what was read so far.
                                if (!super.a(input, tag)) {
                                    return this;
                                }
                            } else {
                                e = input.d();
                            }
                        } else {
                            d = input.e();
                        }
                    } else {
                        c = input.e();
                    }
                } else {
                    b = input.c();
                }
                continue;
            }
            // Grow the repeated field by the number of consecutive entries with this tag
            int count = me.a(input, 10);
            int i;
            // The public array may have been set to null, so null counts as empty. Earlier entries
            // are kept, so separate runs of tag 10 add up rather than replace.
            if (this.a == null) {
                i = 0;
            } else {
                i = this.a.length;
            }
            km[] newItems = new km[count + i];
            if (i != 0) {
                System.arraycopy(this.a, 0, newItems, 0, i);
            }
            // Every element except the last is followed by a read whose result is dropped. The
            // last is not, so the next pass of the outer loop reads the tag that follows the run.
            for (; i < newItems.length - 1; i++) {
                newItems[i] = new km();
                input.a(newItems[i]);
                input.a();
            }
            newItems[i] = new km();
            input.a(newItems[i]);
            this.a = newItems;
        }
    }

    @Override
    public final void a(lt output) throws lu {
        // Fields go out in number order, 1 to 5, followed by the superclass part.
        if (this.a != null && this.a.length > 0) {
            for (int i = 0; i < this.a.length; i++) {
                km prop = this.a[i];
                if (prop != null) {
                    output.a(1, prop);
                }
            }
        }
        if (this.b != null) {
            output.a(2, this.b);
        }
        if (this.c != null) {
            output.b(3, this.c.longValue());
        }
        if (this.d != null) {
            output.b(4, this.d.longValue());
        }
        if (this.e != null) {
            output.a(5, this.e.intValue());
        }
        super.a(output);
    }

    @Override
    protected final int b() {
        // Must count exactly what a(lt) writes, under the same null checks, or the size and the
        // output disagree.
        int size = super.b();
        if (this.a != null && this.a.length > 0) {
            for (int i = 0; i < this.a.length; i++) {
                km prop = this.a[i];
                if (prop != null) {
                    size += lt.b(1, prop);
                }
            }
        }
        if (this.b != null) {
            size += lt.b(2, this.b);
        }
        if (this.c != null) {
            size += lt.c(3, this.c.longValue());
        }
        if (this.d != null) {
            size += lt.c(4, this.d.longValue());
        }
        return this.e != null ? size + lt.b(5, this.e.intValue()) : size;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof kl)) {
            return false;
        }
        kl other = (kl) o;
        if (!lz.a(this.a, other.a)) {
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
        if (this.d == null) {
            if (other.d != null) {
                return false;
            }
        } else if (!this.d.equals(other.d)) {
            return false;
        }
        if (this.e == null) {
            if (other.e != null) {
                return false;
            }
        } else if (!this.e.equals(other.e)) {
            return false;
        }
        // H counts only when it is non-null and its b() is false. A null H and one whose b() is
        // true compare as equal.
        if (this.H != null && !this.H.b()) {
            return this.H.equals(other.H);
        }
        return other.H == null || other.H.b();
    }

    @Override
    public final int hashCode() {
        // The seed 527 is 17 * 31. H is skipped under the same condition as in equals, so equal
        // objects hash alike.
        return ((((((getClass().getName().hashCode() + 527) * 31 + lz.a(this.a)) * 31
                + (this.b == null ? 0 : this.b.hashCode())) * 31
                + (this.c == null ? 0 : this.c.hashCode())) * 31
                + (this.d == null ? 0 : this.d.hashCode())) * 31
                + (this.e == null ? 0 : this.e.hashCode())) * 31
                + (this.H != null && !this.H.b() ? this.H.hashCode() : 0);
    }
}
