package com.google.android.gms.d;

public final class kj extends lv<kj> {
    /**
     * This shared zero-length array, created once under lz.b, is what ki.c starts from. Volatile
     * publishes the reference across threads.
     */
    private static volatile kj[] c;
    public String a = null;
    public String b = null;

    public kj() {
        this.H = null;
        this.I = -1;
    }

    public static kj[] a() {
        if (c == null) {
            synchronized (lz.b) {
                if (c == null) {
                    c = new kj[0];
                }
            }
        }
        return c;
    }

    @Override
    public final mb a(ls input) throws ma {
        while (true) {
            int tag = input.a();
            if (tag == 0) {
                return this;
            }
            // Tag 10 is field 1 and 18 is field 2, both length-delimited. Other tags go to
            // super.a, and a false result ends parsing.
            if (tag == 10) {
                this.a = input.c();
            } else if (tag != 18) {
                if (!super.a(input, tag)) {
                    return this;
                }
            } else {
                this.b = input.c();
            }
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
        super.a(output);
    }

    @Override
    protected final int b() {
        // Keep this in step with a(lt), which writes the same two fields under the same null
        // checks.
        int b = super.b();
        if (this.a != null) {
            b += lt.b(1, this.a);
        }
        return this.b != null ? b + lt.b(2, this.b) : b;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof kj)) {
            return false;
        }
        kj other = (kj) obj;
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
        // An H for which b() is true counts the same as a null H.
        return (this.H == null || this.H.b()) ? other.H == null || other.H.b() : this.H.equals(other.H);
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // The hash folds a and b onto (class-name hash + 527) × 31. H is added only when equals
        // would compare it.
        int hashCode = ((((this.a == null ? 0 : this.a.hashCode()) + ((getClass().getName().hashCode() + 527) * 31)) * 31) + (this.b == null ? 0 : this.b.hashCode())) * 31;
        if (this.H != null && !this.H.b()) {
            i = this.H.hashCode();
        }
        return i + hashCode;
    }
}
