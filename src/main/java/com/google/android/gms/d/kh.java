package com.google.android.gms.d;

public final class kh extends lv<kh> {
    /**
     * This shared zero-length array, created once under lz.b, is what ki.d starts from.
     */
    private static volatile kh[] d;
    public String a = null;
    public Boolean b = null;
    public Boolean c = null;

    public kh() {
        this.H = null;
        this.I = -1;
    }

    public static kh[] a() {
        if (d == null) {
            synchronized (lz.b) {
                if (d == null) {
                    d = new kh[0];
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
            // Tag 10 is field 1 length-delimited, and 16 and 24 are fields 2 and 3 varint. Other
            // tags go to super.a, and a false result ends parsing.
            if (tag == 10) {
                this.a = input.c();
            } else if (tag == 16) {
                this.b = Boolean.valueOf(input.b());
            } else if (tag == 24) {
                this.c = Boolean.valueOf(input.b());
            } else if (!super.a(input, tag)) {
                return this;
            }
        }
    }

    @Override
    public final void a(lt output) throws lu {
        if (this.a != null) {
            output.a(1, this.a);
        }
        if (this.b != null) {
            output.a(2, this.b.booleanValue());
        }
        if (this.c != null) {
            output.a(3, this.c.booleanValue());
        }
        super.a(output);
    }

    @Override
    protected final int b() {
        int b = super.b();
        if (this.a != null) {
            b += lt.b(1, this.a);
        }
        if (this.b != null) {
            this.b.booleanValue();
            // Booleans always take one byte, so only the tag size for fields 2 and 3 varies.
            b += lt.b(2) + 1;
        }
        if (this.c == null) {
            return b;
        }
        this.c.booleanValue();
        return b + lt.b(3) + 1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof kh)) {
            return false;
        }
        kh other = (kh) obj;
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
        // An H for which b() is true counts the same as a null H.
        return (this.H == null || this.H.b()) ? other.H == null || other.H.b() : this.H.equals(other.H);
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // The hash folds a, b and c in order onto (class-name hash + 527) × 31. H is added only
        // when equals would compare it.
        int hashCode = (((this.b == null ? 0 : this.b.hashCode()) + (((this.a == null ? 0 : this.a.hashCode()) + ((getClass().getName().hashCode() + 527) * 31)) * 31)) * 31) + (this.c == null ? 0 : this.c.hashCode());
        int i2 = hashCode * 31;
        if (this.H != null && !this.H.b()) {
            i = this.H.hashCode();
        }
        return i + i2;
    }
}
