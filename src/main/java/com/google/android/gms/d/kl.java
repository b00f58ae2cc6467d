/*
 * Holds a protobuf nano message with a repeated km message at field 1, a string at field 2, two
 * int64 values at fields 3 and 4 and an int32 at field 5, and converts it to and from the wire
 * format. mergeFrom reads tags until the end of input and fills the fields, appending to a rather
 * than replacing it. It keeps unrecognized fields in the inherited unknownFieldData. writeTo and
 * computeSerializedSize walk the same fields in field-number order under the same null checks, and
 * equals and hashCode compare the same set. a() hands out one shared zero-length array.
 */
package com.google.android.gms.d;

import java.io.IOException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public final class kl extends ExtendableMessageNano<kl> {
    /**
     * Lazily created zero-length array returned by a(). It is volatile so the double-checked
     * locking in a() publishes it fully to other threads.
     */
    private static volatile kl[] f;
    public km[] a;
    public String b;
    public Long c;
    public Long d;
    public Integer e;

    public kl() {
        // a starts as the shared empty array rather than null, so writeTo sees length 0 and the
        // first repeated read in mergeFrom has nothing to copy.
        this.a = km.a();
        this.b = null;
        this.c = null;
        this.d = null;
        this.e = null;
        unknownFieldData = null;
        // -1 marks the serialized size as not yet computed.
        cachedSize = -1;
    }

    public static kl[] a() {
        if (f == null) {
            // The second null check under the lock keeps two threads from each creating an array,
            // so every caller gets the one shared instance.
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (f == null) {
                    f = new kl[0];
                }
            }
        }
        return f;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // readTag returns 0 at the end of input, which ends the loop. Each tag is the field
            // number shifted left 3 plus the wire type: 10 and 18 are fields 1 and 2 as
            // length-delimited, and 24, 32 and 40 are fields 3, 4 and 5 as varints.
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            if (tag != 10) {
                if (tag != 18) {
                    if (tag != 24) {
                        if (tag != 32) {
                            if (tag != 40) {
                                // Any other tag goes to storeUnknownField, which keeps it in
                                // unknownFieldData so writeTo writes it back out. A false return
                                // stops parsing and returns what was read so far.
                                if (!super.storeUnknownField(input, tag)) {
                                    return this;
                                }
                            } else {
                                e = input.readInt32();
                            }
                        } else {
                            d = input.readInt64();
                        }
                    } else {
                        // A scalar field seen more than once keeps the last value read.
                        c = input.readInt64();
                    }
                } else {
                    b = input.readString();
                }
                continue;
            }
            // Grow the repeated field by the number of consecutive entries with this tag
            int count = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
            int i;
            if (this.a == null) {
                i = 0;
            } else {
                i = this.a.length;
            }
            // New entries are appended after existing ones. With 2 items already in a and 3
            // consecutive field-1 entries ahead, newItems has length 5, slots 0 and 1 are copied
            // and slots 2 to 4 are parsed.
            km[] newItems = new km[count + i];
            if (i != 0) {
                System.arraycopy(this.a, 0, newItems, 0, i);
            }
            // Every entry but the last is followed by readTag to consume the next repeated tag.
            // The last one is read without it, so the outer loop's readTag sees the tag after the
            // run. In the example, slots 2 and 3 consume tags and slot 4 does not.
            for (; i < newItems.length - 1; i++) {
                newItems[i] = new km();
                input.readMessage(newItems[i]);
                input.readTag();
            }
            newItems[i] = new km();
            input.readMessage(newItems[i]);
            this.a = newItems;
        }
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Null entries in a are skipped, so they are not written. Each other entry is written as
        // its own field-1 message.
        if (this.a != null && this.a.length > 0) {
            for (int i = 0; i < this.a.length; i++) {
                km prop = this.a[i];
                if (prop != null) {
                    output.writeMessage(1, prop);
                }
            }
        }
        if (this.b != null) {
            output.writeString(2, this.b);
        }
        if (this.c != null) {
            output.writeInt64(3, this.c.longValue());
        }
        if (this.d != null) {
            output.writeInt64(4, this.d.longValue());
        }
        if (this.e != null) {
            output.writeInt32(5, this.e.intValue());
        }
        // Unknown fields kept by mergeFrom are written after the known ones.
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        // Must count exactly what writeTo writes, under the same null checks, or the size and the
        // output disagree.
        int size = super.computeSerializedSize();
        if (this.a != null && this.a.length > 0) {
            for (int i = 0; i < this.a.length; i++) {
                km prop = this.a[i];
                if (prop != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, prop);
                }
            }
        }
        if (this.b != null) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.b);
        }
        if (this.c != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(3, this.c.longValue());
        }
        if (this.d != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(4, this.d.longValue());
        }
        return this.e != null ? size + CodedOutputByteBufferNano.computeInt32Size(5, this.e.intValue()) : size;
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
        // The arrays are compared by content through InternalNano, not by reference.
        if (!InternalNano.equals(this.a, other.a)) {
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
        // unknownFieldData counts only when it is non-null and not empty. A null one and an empty
        // one compare as equal.
        if (this.unknownFieldData != null && !this.unknownFieldData.isEmpty()) {
            return this.unknownFieldData.equals(other.unknownFieldData);
        }
        return other.unknownFieldData == null || other.unknownFieldData.isEmpty();
    }

    @Override
    public final int hashCode() {
        // The seed 527 is 17 * 31. unknownFieldData is skipped under the same condition as in
        // equals, so equal objects hash alike.
        return ((((((getClass().getName().hashCode() + 527) * 31 + InternalNano.hashCode(this.a)) * 31
                + (this.b == null ? 0 : this.b.hashCode())) * 31
                + (this.c == null ? 0 : this.c.hashCode())) * 31
                + (this.d == null ? 0 : this.d.hashCode())) * 31
                + (this.e == null ? 0 : this.e.hashCode())) * 31
                + (this.unknownFieldData != null && !this.unknownFieldData.isEmpty() ? this.unknownFieldData.hashCode() : 0);
    }
}
