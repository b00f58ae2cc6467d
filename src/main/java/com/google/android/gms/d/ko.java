package com.google.android.gms.d;

import java.io.IOException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

/**
 * The callers name no field of this message, so it has none of its own: every field read is kept
 * as an unknown field and written back unchanged.
 */
public final class ko extends ExtendableMessageNano<ko> {
    private static volatile ko[] a;

    public ko() {
        this.unknownFieldData = null;
        this.cachedSize = -1;
    }

    public static ko[] a() {
        if (a == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (a == null) {
                    a = new ko[0];
                }
            }
        }
        return a;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0 || !super.storeUnknownField(input, tag)) {
                return this;
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ko)) {
            return false;
        }
        ko other = (ko) obj;
        return (this.unknownFieldData == null || this.unknownFieldData.isEmpty()) ? other.unknownFieldData == null || other.unknownFieldData.isEmpty() : this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        return ((getClass().getName().hashCode() + 527) * 31)
                + (this.unknownFieldData != null && !this.unknownFieldData.isEmpty() ? this.unknownFieldData.hashCode() : 0);
    }
}
