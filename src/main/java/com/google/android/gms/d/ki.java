package com.google.android.gms.d;

public final class ki extends lv<ki> {
    public Long a = null;
    public String b = null;
    /**
     * f is private, but it is still parsed from tag 24, written as field 3, and used in equals and
     * hashCode.
     */
    private Integer f = null;
    /**
     * Repeated message fields start as shared zero-length arrays, not null. A first run therefore
     * copies nothing and starts filling at index 0.
     */
    public kj[] c = kj.a();
    public kh[] d = kh.a();
    public kb[] e = kb.a();

    public ki() {
        this.H = null;
        this.I = -1;
    }

    @Override
    public final mb a(ls input) throws ma {
        while (true) {
            int tag = input.a();
            if (tag == 0) {
                return this;
            }
            if (tag == 8) {
                // Field 1 is read with input.e into a Long, written with output.b and sized with
                // lt.c, unlike the int field f.
                this.a = Long.valueOf(input.e());
            } else if (tag == 18) {
                this.b = input.c();
            } else if (tag == 24) {
                this.f = Integer.valueOf(input.d());
            } else if (tag == 34) {
                // Tags 34, 42 and 50 are fields 4, 5 and 6, all length-delimited. Each run builds
                // an array of count plus the existing length and keeps the old entries. The
                // remaining slots are filled with fresh instances. With 1 entry held and count 2,
                // the array has 3 slots and slots 1 and 2 are new.
                int count = me.a(input, 34);
                int length = this.c == null ? 0 : this.c.length;
                kj[] array = new kj[(count + length)];
                if (length != 0) {
                    System.arraycopy(this.c, 0, array, 0, length);
                }
                // The input.a() between elements consumes the next element's tag. The last element
                // is read without it, so the outer loop reads the following tag itself.
                while (length < array.length - 1) {
                    array[length] = new kj();
                    input.a(array[length]);
                    input.a();
                    length++;
                }
                array[length] = new kj();
                input.a(array[length]);
                this.c = array;
            } else if (tag == 42) {
                int count2 = me.a(input, 42);
                int length2 = this.d == null ? 0 : this.d.length;
                kh[] array2 = new kh[(count2 + length2)];
                if (length2 != 0) {
                    System.arraycopy(this.d, 0, array2, 0, length2);
                }
                while (length2 < array2.length - 1) {
                    array2[length2] = new kh();
                    input.a(array2[length2]);
                    input.a();
                    length2++;
                }
                array2[length2] = new kh();
                input.a(array2[length2]);
                this.d = array2;
            } else if (tag != 50) {
                if (!super.a(input, tag)) {
                    return this;
                }
            } else {
                int count3 = me.a(input, 50);
                int length3 = this.e == null ? 0 : this.e.length;
                kb[] array3 = new kb[(count3 + length3)];
                if (length3 != 0) {
                    System.arraycopy(this.e, 0, array3, 0, length3);
                }
                while (length3 < array3.length - 1) {
                    array3[length3] = new kb();
                    input.a(array3[length3]);
                    input.a();
                    length3++;
                }
                array3[length3] = new kb();
                input.a(array3[length3]);
                this.e = array3;
            }
        }
    }

    @Override
    public final void a(lt output) throws lu {
        if (this.a != null) {
            output.b(1, this.a.longValue());
        }
        if (this.b != null) {
            output.a(2, this.b);
        }
        if (this.f != null) {
            output.a(3, this.f.intValue());
        }
        // Output order is fields 1, 2 and 3, then every non-null entry of c, d and e. Null entries
        // are skipped here and not counted in b().
        if (this.c != null && this.c.length > 0) {
            for (kj entry : this.c) {
                if (entry != null) {
                    output.a(4, entry);
                }
            }
        }
        if (this.d != null && this.d.length > 0) {
            for (kh entry : this.d) {
                if (entry != null) {
                    output.a(5, entry);
                }
            }
        }
        if (this.e != null && this.e.length > 0) {
            for (kb entry : this.e) {
                if (entry != null) {
                    output.a(6, entry);
                }
            }
        }
        super.a(output);
    }

    @Override
    protected final int b() {
        // Keep this in step with a(lt): the same fields, the same null checks and the same
        // skipping of null entries.
        int b = super.b();
        if (this.a != null) {
            b += lt.c(1, this.a.longValue());
        }
        if (this.b != null) {
            b += lt.b(2, this.b);
        }
        if (this.f != null) {
            b += lt.b(3, this.f.intValue());
        }
        if (this.c != null && this.c.length > 0) {
            for (kj entry : this.c) {
                if (entry != null) {
                    b += lt.b(4, entry);
                }
            }
        }
        if (this.d != null && this.d.length > 0) {
            for (kh entry : this.d) {
                if (entry != null) {
                    b += lt.b(5, entry);
                }
            }
        }
        if (this.e == null || this.e.length <= 0) {
            return b;
        }
        for (kb entry : this.e) {
            if (entry != null) {
                b += lt.b(6, entry);
            }
        }
        return b;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ki)) {
            return false;
        }
        ki other = (ki) obj;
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
        if (this.f == null) {
            if (other.f != null) {
                return false;
            }
        } else if (!this.f.equals(other.f)) {
            return false;
        }
        if (!lz.a(this.c, other.c)) {
            return false;
        }
        if (!lz.a(this.d, other.d)) {
            return false;
        }
        if (!lz.a(this.e, other.e)) {
            return false;
        }
        // An H for which b() is true is treated like a null H.
        return (this.H == null || this.H.b()) ? other.H == null || other.H.b() : this.H.equals(other.H);
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // The hash folds a, b, f, then lz.a of c, d and e, each step multiplied by 31, onto a seed
        // of (class-name hash + 527) × 31.
        int hashCode = (((this.f == null ? 0 : this.f.hashCode()) + (((this.b == null ? 0 : this.b.hashCode()) + (((this.a == null ? 0 : this.a.hashCode()) + ((getClass().getName().hashCode() + 527) * 31)) * 31)) * 31)) * 31) + lz.a(this.c);
        int hashCode2 = ((((hashCode * 31) + lz.a(this.d)) * 31) + lz.a(this.e)) * 31;
        if (this.H != null && !this.H.b()) {
            i = this.H.hashCode();
        }
        return i + hashCode2;
    }
}
