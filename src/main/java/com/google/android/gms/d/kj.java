package com.google.android.gms.d;

import java.io.IOException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

public final class kj extends ExtendableMessageNano<kj> {
    /**
     * This shared zero-length array, created once under InternalNano.LAZY_INIT_LOCK, is what ki.c
     * starts from. Volatile publishes the reference across threads.
     */
    private static volatile kj[] c;
    public String a = null;
    public String b = null;

    public kj() {
        this.unknownFieldData = null;
        this.cachedSize = -1;
    }

    public static kj[] a() {
        if (c == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (c == null) {
                    c = new kj[0];
                }
            }
        }
        return c;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // Tag 10 is field 1 and 18 is field 2, both length-delimited. Other tags go to
            // super.storeUnknownField, and a false result ends parsing.
            if (tag == 10) {
                this.a = input.readString();
            } else if (tag != 18) {
                if (!super.storeUnknownField(input, tag)) {
                    return this;
                }
            } else {
                this.b = input.readString();
            }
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
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        // Keep this in step with writeTo, which writes the same two fields under the same null
        // checks.
        int size = super.computeSerializedSize();
        if (this.a != null) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.a);
        }
        return this.b != null ? size + CodedOutputByteBufferNano.computeStringSize(2, this.b) : size;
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
        // Empty unknownFieldData counts the same as a null one.
        return (this.unknownFieldData == null || this.unknownFieldData.isEmpty()) ? other.unknownFieldData == null || other.unknownFieldData.isEmpty() : this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // The hash folds a and b onto (class-name hash + 527) × 31. unknownFieldData is added only
        // when equals would compare it.
        int hashCode = ((((this.a == null ? 0 : this.a.hashCode()) + ((getClass().getName().hashCode() + 527) * 31)) * 31) + (this.b == null ? 0 : this.b.hashCode())) * 31;
        if (this.unknownFieldData != null && !this.unknownFieldData.isEmpty()) {
            i = this.unknownFieldData.hashCode();
        }
        return i + hashCode;
    }
}
