package com.google.android.gms.d;

/**
 * Holds a single repeated field, number 1, of ko entries.
 */
public final class kn extends lv<kn> {
    public ko[] a;

    public kn() {
        // Starts from the shared empty array rather than null, so callers can iterate at once.
        this.a = ko.a();
        H = null;
        I = -1;
    }

    @Override
    public final mb a(ls input) throws ma {
        while (true) {
            int tag = input.a();
            if (tag == 0) {
                return this;
            }
            // Only tag 10, field 1 length-delimited, is read here. Everything else goes to the
            // superclass, and a false result stops reading.
            if (tag != 10) {
                if (!super.a(input, tag)) {
                    return this;
                }
                continue;
            }
            // Grow the repeated field by the number of consecutive entries with this tag
            int count = me.a(input, 10);
            int i;
            // A null array counts as empty. Earlier entries are kept across separate runs.
            if (this.a == null) {
                i = 0;
            } else {
                i = this.a.length;
            }
            ko[] newItems = new ko[count + i];
            if (i != 0) {
                System.arraycopy(this.a, 0, newItems, 0, i);
            }
            // The last element is not followed by a dropped read, so the outer loop reads the next
            // tag.
            for (; i < newItems.length - 1; i++) {
                newItems[i] = new ko();
                input.a(newItems[i]);
                input.a();
            }
            newItems[i] = new ko();
            input.a(newItems[i]);
            this.a = newItems;
        }
    }

    @Override
    public final void a(lt output) throws lu {
        // Null entries are skipped, and the rest keep their order.
        if (this.a != null && this.a.length > 0) {
            for (int i = 0; i < this.a.length; i++) {
                ko item = this.a[i];
                if (item != null) {
                    output.a(1, item);
                }
            }
        }
        super.a(output);
    }

    @Override
    protected final int b() {
        // Must match what a(lt) writes.
        int size = super.b();
        if (this.a != null && this.a.length > 0) {
            for (int i = 0; i < this.a.length; i++) {
                ko item = this.a[i];
                if (item != null) {
                    size += lt.b(1, item);
                }
            }
        }
        return size;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof kn)) {
            return false;
        }
        kn other = (kn) o;
        if (!lz.a(this.a, other.a)) {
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
        return ((getClass().getName().hashCode() + 527) * 31 + lz.a(this.a)) * 31
                + (this.H != null && !this.H.b() ? this.H.hashCode() : 0);
    }
}
