/*
 * Holds a protobuf nano message with strings at fields 1 and 2, an int64 at field 3, a float at
 * field 4 and a double at field 5, each null while unset. mergeFrom reads tags until the end of
 * input, and a repeated field keeps the last value read. Unknown tags are kept for writeTo to emit
 * after the known fields. computeSerializedSize must agree with writeTo byte for byte. equals and
 * hashCode cover every field plus non-empty unknownFieldData. kl's constructor and mergeFrom build
 * arrays of this type, and a() supplies their shared empty starting value.
 */
package com.google.android.gms.d;

import java.io.IOException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

public final class km extends ExtendableMessageNano<km> {
    /**
     * Lazily created zero-length array shared by every caller of a(). It is volatile so the
     * double-checked locking publishes it fully.
     */
    private static volatile km[] e;
    public String a;
    public String b;
    public Long c;
    /**
     * f is private, so only mergeFrom sets it, and only this class's serialization and comparison
     * read it.
     */
    private Float f;
    public Double d;

    public km() {
        this.a = null;
        this.b = null;
        this.c = null;
        this.f = null;
        this.d = null;
        unknownFieldData = null;
        // -1 marks the serialized size as not yet computed.
        cachedSize = -1;
    }

    public static km[] a() {
        if (e == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                // The null check is repeated under the lock so that two racing threads end up with
                // one instance.
                if (e == null) {
                    e = new km[0];
                }
            }
        }
        return e;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            // A tag of 0 means the input is exhausted. Tags 10 and 18 are fields 1 and 2
            // length-delimited and 24 is field 3 as a varint. 37 is field 4 as fixed 32-bit (4 <<
            // 3 | 5) and 41 is field 5 as fixed 64-bit (5 << 3 | 1).
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            if (tag != 10) {
                if (tag != 18) {
                    if (tag != 24) {
                        if (tag != 37) {
                            if (tag != 41) {
                                // Other tags are stored in unknownFieldData. A false return ends
                                // parsing early with the fields read so far.
                                if (!super.storeUnknownField(input, tag)) {
                                    return this;
                                }
                            } else {
                                // The 8 raw little-endian bytes are taken as IEEE 754 double bits,
                                // so NaN payloads and -0.0 come through as sent.
                                this.d = Double.longBitsToDouble(input.readRawLittleEndian64());
                            }
                        } else {
                            // The same for 4 bytes as float bits.
                            this.f = Float.intBitsToFloat(input.readRawLittleEndian32());
                        }
                    } else {
                        this.c = input.readInt64();
                    }
                } else {
                    this.b = input.readString();
                }
                continue;
            }
            // Tag 10 sets a. A second occurrence overwrites the first.
            this.a = input.readString();
        }
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.a != null) {
            output.writeString(1, this.a);
        }
        if (this.b != null) {
            output.writeString(2, this.b);
        }
        if (this.c != null) {
            output.writeInt64(3, this.c.longValue());
        }
        if (this.f != null) {
            // writeFloat and writeDouble emit fixed 4 and 8 bytes after the tag, which
            // computeSerializedSize counts without looking at the value.
            output.writeFloat(4, this.f.floatValue());
        }
        if (this.d != null) {
            output.writeDouble(5, this.d.doubleValue());
        }
        // Unknown fields kept by mergeFrom go last.
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        // Must count exactly what writeTo writes, under the same null checks.
        int size = super.computeSerializedSize();
        if (this.a != null) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.a);
        }
        if (this.b != null) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.b);
        }
        if (this.c != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(3, this.c.longValue());
        }
        // Fixed-width values: tag size plus 4 bytes for a float, 8 for a double
        if (this.f != null) {
            this.f.floatValue();
            size += CodedOutputByteBufferNano.computeTagSize(4) + 4;
        }
        if (this.d != null) {
            this.d.doubleValue();
            size += CodedOutputByteBufferNano.computeTagSize(5) + 8;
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
        // Float.equals and Double.equals compare bit patterns, so two NaN values are equal while
        // 0.0 and -0.0 are not. hashCode uses the same wrappers, which keeps the two consistent.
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
        // unknownFieldData counts only when it is non-null and not empty.
        if (this.unknownFieldData != null && !this.unknownFieldData.isEmpty()) {
            return this.unknownFieldData.equals(other.unknownFieldData);
        }
        return other.unknownFieldData == null || other.unknownFieldData.isEmpty();
    }

    @Override
    public final int hashCode() {
        // The seed 527 is 17 * 31. unknownFieldData is skipped as in equals.
        return ((((((getClass().getName().hashCode() + 527) * 31 + (this.a == null ? 0 : this.a.hashCode())) * 31
                + (this.b == null ? 0 : this.b.hashCode())) * 31
                + (this.c == null ? 0 : this.c.hashCode())) * 31
                + (this.f == null ? 0 : this.f.hashCode())) * 31
                + (this.d == null ? 0 : this.d.hashCode())) * 31
                + (this.unknownFieldData != null && !this.unknownFieldData.isEmpty() ? this.unknownFieldData.hashCode() : 0);
    }
}
