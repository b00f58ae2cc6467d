package com.google.android.gms.d;

import java.io.IOException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;

/**
 * A message whose callers name no field of it (kb, kd, ko, kp): it has none of its own, so every field
 * read is kept as an unknown field and written back unchanged.
 */
abstract class UnknownFieldsMessage<M extends UnknownFieldsMessage<M>> extends ExtendableMessageNano<M> {

    UnknownFieldsMessage() {
        this.unknownFieldData = null;
        this.cachedSize = -1;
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
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        UnknownFieldsMessage<?> other = (UnknownFieldsMessage<?>) obj;
        return (this.unknownFieldData == null || this.unknownFieldData.isEmpty()) ? other.unknownFieldData == null || other.unknownFieldData.isEmpty() : this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        return ((getClass().getName().hashCode() + 527) * 31)
                + (this.unknownFieldData != null && !this.unknownFieldData.isEmpty() ? this.unknownFieldData.hashCode() : 0);
    }
}
