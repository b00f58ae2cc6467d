package com.google.android.gms.d;

import java.io.IOException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

public final class kh extends ExtendableMessageNano<kh> {
    /**
     * This shared zero-length array, created once under InternalNano.LAZY_INIT_LOCK, is what ki.d
     * starts from.
     */
    private static volatile kh[] d;
    public String a = null;
    public Boolean b = null;
    public Boolean c = null;

    public kh() {
        this.unknownFieldData = null;
        this.cachedSize = -1;
    }

    public static kh[] a() {
        if (d == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (d == null) {
                    d = new kh[0];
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
            // Tag 10 is field 1 length-delimited, and 16 and 24 are fields 2 and 3 varint. Other
            // tags go to super.storeUnknownField, and a false result ends parsing.
            if (tag == 10) {
                this.a = input.readString();
            } else if (tag == 16) {
                this.b = Boolean.valueOf(input.readBool());
            } else if (tag == 24) {
                this.c = Boolean.valueOf(input.readBool());
            } else if (!super.storeUnknownField(input, tag)) {
                return this;
            }
        }
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.a != null) {
            output.writeString(1, this.a);
        }
        if (this.b != null) {
            output.writeBool(2, this.b.booleanValue());
        }
        if (this.c != null) {
            output.writeBool(3, this.c.booleanValue());
        }
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.a != null) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.a);
        }
        if (this.b != null) {
            this.b.booleanValue();
            // Booleans always take one byte, so only the tag size for fields 2 and 3 varies.
            size += CodedOutputByteBufferNano.computeTagSize(2) + 1;
        }
        if (this.c == null) {
            return size;
        }
        this.c.booleanValue();
        return size + CodedOutputByteBufferNano.computeTagSize(3) + 1;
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
        // Empty unknownFieldData counts the same as a null one.
        return (this.unknownFieldData == null || this.unknownFieldData.isEmpty()) ? other.unknownFieldData == null || other.unknownFieldData.isEmpty() : this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // The hash folds a, b and c in order onto (class-name hash + 527) × 31. unknownFieldData is
        // added only when equals would compare it.
        int hashCode = (((this.b == null ? 0 : this.b.hashCode()) + (((this.a == null ? 0 : this.a.hashCode()) + ((getClass().getName().hashCode() + 527) * 31)) * 31)) * 31) + (this.c == null ? 0 : this.c.hashCode());
        int i2 = hashCode * 31;
        if (this.unknownFieldData != null && !this.unknownFieldData.isEmpty()) {
            i = this.unknownFieldData.hashCode();
        }
        return i + i2;
    }
}
