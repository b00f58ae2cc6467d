package com.google.android.gms.d;

import java.io.IOException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

public final class kf extends ExtendableMessageNano<kf> {
    /**
     * This one zero-length array is built lazily under InternalNano.LAZY_INIT_LOCK with
     * double-checked locking. Volatile publishes the reference to other threads. A zero-length
     * array has no elements, so every caller can share the same instance.
     */
    private static volatile kf[] d;
    public Integer a = null;
    public String b = null;
    public kd c = null;

    public kf() {
        this.unknownFieldData = null;
        this.cachedSize = -1;
    }

    public static kf[] a() {
        if (d == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (d == null) {
                    d = new kf[0];
                }
            }
        }
        return d;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // Tag 8 is field 1 varint, 18 is field 2 length-delimited, and 26 is field 3
            // length-delimited.
            if (tag == 8) {
                this.a = Integer.valueOf(input.readInt32());
            } else if (tag == 18) {
                this.b = input.readString();
            } else if (tag != 26) {
                if (!super.storeUnknownField(input, tag)) {
                    return this;
                }
            } else {
                // A repeated field-3 tag reads into the existing c rather than a fresh kd, so
                // later occurrences land in the same object.
                if (this.c == null) {
                    this.c = new kd();
                }
                input.readMessage(this.c);
            }
        }
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.a != null) {
            output.writeInt32(1, this.a.intValue());
        }
        if (this.b != null) {
            output.writeString(2, this.b);
        }
        if (this.c != null) {
            output.writeMessage(3, this.c);
        }
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        // Keep this in step with writeTo: each field written there is counted here under the same
        // null check.
        int size = super.computeSerializedSize();
        if (this.a != null) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.a.intValue());
        }
        if (this.b != null) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.b);
        }
        return this.c != null ? size + CodedOutputByteBufferNano.computeMessageSize(3, this.c) : size;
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
        // Empty unknownFieldData is treated like a null one on either side.
        return (this.unknownFieldData == null || this.unknownFieldData.isEmpty()) ? other.unknownFieldData == null || other.unknownFieldData.isEmpty() : this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // The hash seeds with (class-name hash + 527) × 31, then folds a, b, c and unknownFieldData
        // in order; null adds 0.
        int hashCode = ((((this.a == null ? 0 : this.a.hashCode()) + ((getClass().getName().hashCode() + 527) * 31)) * 31) + (this.b == null ? 0 : this.b.hashCode())) * 31;
        if (this.c != null) {
            i = this.c.hashCode();
        }
        int i2 = (i + hashCode) * 31;
        int i3 = 0;
        if (this.unknownFieldData != null && !this.unknownFieldData.isEmpty()) {
            i3 = this.unknownFieldData.hashCode();
        }
        return i2 + i3;
    }
}
