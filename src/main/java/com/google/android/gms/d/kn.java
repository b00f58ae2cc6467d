/*
 * Holds a protobuf nano message whose only declared field is a repeated ko message at field 1, and
 * converts it to and from the wire format. mergeFrom appends each run of field-1 entries to a and
 * keeps any other tag in unknownFieldData. writeTo and computeSerializedSize then emit and count
 * the non-null entries and the unknown data under the same checks. equals and hashCode use the
 * array contents plus non-empty unknownFieldData.
 */
package com.google.android.gms.d;

import java.io.IOException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public final class kn extends ExtendableMessageNano<kn> {
    /**
     * It starts as whatever ko.a() returns. mergeFrom treats a null a as empty and appends to it.
     */
    public ko[] a;

    public kn() {
        this.a = ko.a();
        unknownFieldData = null;
        // -1 marks the serialized size as not yet computed.
        cachedSize = -1;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // Tag 10 is field 1, length-delimited. Every other tag is passed to storeUnknownField,
            // and a false return ends parsing.
            if (tag != 10) {
                if (!super.storeUnknownField(input, tag)) {
                    return this;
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
            // With a empty and one entry ahead, i is 0 and newItems has length 1. The copy and the
            // loop are skipped, and slot 0 is read directly below.
            ko[] newItems = new ko[count + i];
            if (i != 0) {
                System.arraycopy(this.a, 0, newItems, 0, i);
            }
            // Each entry but the last consumes the following repeated tag with readTag. The last
            // leaves the next tag for the outer loop.
            for (; i < newItems.length - 1; i++) {
                newItems[i] = new ko();
                input.readMessage(newItems[i]);
                input.readTag();
            }
            newItems[i] = new ko();
            input.readMessage(newItems[i]);
            this.a = newItems;
        }
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.a != null && this.a.length > 0) {
            for (int i = 0; i < this.a.length; i++) {
                ko item = this.a[i];
                // Null entries are skipped, so they are not written.
                if (item != null) {
                    output.writeMessage(1, item);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        // Must match what writeTo writes.
        int size = super.computeSerializedSize();
        if (this.a != null && this.a.length > 0) {
            for (int i = 0; i < this.a.length; i++) {
                ko item = this.a[i];
                if (item != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, item);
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
        if (!InternalNano.equals(this.a, other.a)) {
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
        // Combines the class name, the contents of a and unknownFieldData, under the same
        // non-empty condition equals uses, so equal objects hash alike.
        return ((getClass().getName().hashCode() + 527) * 31 + InternalNano.hashCode(this.a)) * 31
                + (this.unknownFieldData != null && !this.unknownFieldData.isEmpty() ? this.unknownFieldData.hashCode() : 0);
    }
}
