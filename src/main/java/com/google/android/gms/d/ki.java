package com.google.android.gms.d;

import java.io.IOException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public final class ki extends ExtendableMessageNano<ki> {
    public Long a = null;
    public String b = null;
    /**
     * f is private, but it is still parsed from tag 24, written as field 3, and used in equals and
     * hashCode.
     */
    private Integer f = null;
    /**
     * Repeated message fields start as shared zero-length arrays, not null. A first run therefore
     * copies nothing and starts filling at index 0.
     */
    public kj[] c = kj.a();
    public kh[] d = kh.a();
    public kb[] e = kb.a();

    public ki() {
        this.unknownFieldData = null;
        this.cachedSize = -1;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            if (tag == 8) {
                // Field 1 is read with input.readInt64 into a Long, written with output.writeInt64
                // and sized with computeInt64Size, unlike the int field f.
                this.a = Long.valueOf(input.readInt64());
            } else if (tag == 18) {
                this.b = input.readString();
            } else if (tag == 24) {
                this.f = Integer.valueOf(input.readInt32());
            } else if (tag == 34) {
                // Tags 34, 42 and 50 are fields 4, 5 and 6, all length-delimited. Each run builds
                // an array of count plus the existing length and keeps the old entries. The
                // remaining slots are filled with fresh instances. With 1 entry held and count 2,
                // the array has 3 slots and slots 1 and 2 are new.
                int count = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                int length = this.c == null ? 0 : this.c.length;
                kj[] array = new kj[(count + length)];
                if (length != 0) {
                    System.arraycopy(this.c, 0, array, 0, length);
                }
                // The input.readTag() between elements consumes the next element's tag. The last
                // element is read without it, so the outer loop reads the following tag itself.
                while (length < array.length - 1) {
                    array[length] = new kj();
                    input.readMessage(array[length]);
                    input.readTag();
                    length++;
                }
                array[length] = new kj();
                input.readMessage(array[length]);
                this.c = array;
            } else if (tag == 42) {
                int count2 = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                int length2 = this.d == null ? 0 : this.d.length;
                kh[] array2 = new kh[(count2 + length2)];
                if (length2 != 0) {
                    System.arraycopy(this.d, 0, array2, 0, length2);
                }
                while (length2 < array2.length - 1) {
                    array2[length2] = new kh();
                    input.readMessage(array2[length2]);
                    input.readTag();
                    length2++;
                }
                array2[length2] = new kh();
                input.readMessage(array2[length2]);
                this.d = array2;
            } else if (tag != 50) {
                if (!super.storeUnknownField(input, tag)) {
                    return this;
                }
            } else {
                int count3 = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                int length3 = this.e == null ? 0 : this.e.length;
                kb[] array3 = new kb[(count3 + length3)];
                if (length3 != 0) {
                    System.arraycopy(this.e, 0, array3, 0, length3);
                }
                while (length3 < array3.length - 1) {
                    array3[length3] = new kb();
                    input.readMessage(array3[length3]);
                    input.readTag();
                    length3++;
                }
                array3[length3] = new kb();
                input.readMessage(array3[length3]);
                this.e = array3;
            }
        }
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.a != null) {
            output.writeInt64(1, this.a.longValue());
        }
        if (this.b != null) {
            output.writeString(2, this.b);
        }
        if (this.f != null) {
            output.writeInt32(3, this.f.intValue());
        }
        // Output order is fields 1, 2 and 3, then every non-null entry of c, d and e. Null entries
        // are skipped here and not counted in computeSerializedSize().
        if (this.c != null && this.c.length > 0) {
            for (kj entry : this.c) {
                if (entry != null) {
                    output.writeMessage(4, entry);
                }
            }
        }
        if (this.d != null && this.d.length > 0) {
            for (kh entry : this.d) {
                if (entry != null) {
                    output.writeMessage(5, entry);
                }
            }
        }
        if (this.e != null && this.e.length > 0) {
            for (kb entry : this.e) {
                if (entry != null) {
                    output.writeMessage(6, entry);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        // Keep this in step with writeTo: the same fields, the same null checks and the same
        // skipping of null entries.
        int size = super.computeSerializedSize();
        if (this.a != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(1, this.a.longValue());
        }
        if (this.b != null) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.b);
        }
        if (this.f != null) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, this.f.intValue());
        }
        if (this.c != null && this.c.length > 0) {
            for (kj entry : this.c) {
                if (entry != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(4, entry);
                }
            }
        }
        if (this.d != null && this.d.length > 0) {
            for (kh entry : this.d) {
                if (entry != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(5, entry);
                }
            }
        }
        if (this.e == null || this.e.length <= 0) {
            return size;
        }
        for (kb entry : this.e) {
            if (entry != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(6, entry);
            }
        }
        return size;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ki)) {
            return false;
        }
        ki other = (ki) obj;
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
        if (this.f == null) {
            if (other.f != null) {
                return false;
            }
        } else if (!this.f.equals(other.f)) {
            return false;
        }
        if (!InternalNano.equals(this.c, other.c)) {
            return false;
        }
        if (!InternalNano.equals(this.d, other.d)) {
            return false;
        }
        if (!InternalNano.equals(this.e, other.e)) {
            return false;
        }
        // Empty unknownFieldData is treated like a null one.
        return (this.unknownFieldData == null || this.unknownFieldData.isEmpty()) ? other.unknownFieldData == null || other.unknownFieldData.isEmpty() : this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // The hash folds a, b, f, then InternalNano.hashCode of c, d and e, each step multiplied by 31, onto a seed
        // of (class-name hash + 527) × 31.
        int hashCode = (((this.f == null ? 0 : this.f.hashCode()) + (((this.b == null ? 0 : this.b.hashCode()) + (((this.a == null ? 0 : this.a.hashCode()) + ((getClass().getName().hashCode() + 527) * 31)) * 31)) * 31)) * 31) + InternalNano.hashCode(this.c);
        int hashCode2 = ((((hashCode * 31) + InternalNano.hashCode(this.d)) * 31) + InternalNano.hashCode(this.e)) * 31;
        if (this.unknownFieldData != null && !this.unknownFieldData.isEmpty()) {
            i = this.unknownFieldData.hashCode();
        }
        return i + hashCode2;
    }
}
