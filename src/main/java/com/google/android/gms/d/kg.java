package com.google.android.gms.d;

import java.io.IOException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public final class kg extends ExtendableMessageNano<kg> {
    public Integer a = null;
    public String b = null;
    public Boolean c = null;
    /**
     * d starts as WireFormatNano.EMPTY_STRING_ARRAY, not null. Parsing copies whatever d already
     * holds, so strings read later are appended.
     */
    public String[] d = WireFormatNano.EMPTY_STRING_ARRAY;

    public kg() {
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
                // Only values 0 to 6 are stored in a. Any other value returns input to the
                // position saved before the read and goes to storeUnknownField(input, tag).
                int limit = input.getPosition();
                int value = input.readInt32();
                switch (value) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        this.a = Integer.valueOf(value);
                        continue;
                    default:
                        input.rewindToPosition(limit);
                        storeUnknownField(input, tag);
                        continue;
                }
            } else if (tag == 18) {
                this.b = input.readString();
            } else if (tag == 24) {
                this.c = Boolean.valueOf(input.readBool());
            } else if (tag != 34) {
                if (!super.storeUnknownField(input, tag)) {
                    return this;
                }
            } else {
                // Tag 34 is field 4, length-delimited. The new array holds count plus the existing
                // entries. With 2 strings already held and count 3, the array has 5 slots and
                // slots 2 to 4 are filled.
                int count = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                int length = this.d == null ? 0 : this.d.length;
                String[] strArr = new String[(count + length)];
                if (length != 0) {
                    System.arraycopy(this.d, 0, strArr, 0, length);
                }
                // Between strings, input.readTag() consumes the tag of the next one. The last
                // string is read without it, leaving the following tag for the outer loop.
                while (length < strArr.length - 1) {
                    strArr[length] = input.readString();
                    input.readTag();
                    length++;
                }
                strArr[length] = input.readString();
                this.d = strArr;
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
            output.writeBool(3, this.c.booleanValue());
        }
        // Null entries are skipped here and in computeSerializedSize(), so they are neither written
        // nor counted.
        if (this.d != null && this.d.length > 0) {
            for (String str : this.d) {
                if (str != null) {
                    output.writeString(4, str);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.a != null) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.a.intValue());
        }
        if (this.b != null) {
            size += CodedOutputByteBufferNano.computeStringSize(2, this.b);
        }
        if (this.c != null) {
            this.c.booleanValue();
            // A boolean always takes one byte after its tag.
            size += CodedOutputByteBufferNano.computeTagSize(3) + 1;
        }
        if (this.d == null || this.d.length <= 0) {
            return size;
        }
        int dataSize = 0;
        int index = 0;
        int dataCount = 0;
        while (index < this.d.length) {
            String value = this.d[index];
            if (value != null) {
                dataCount++;
                dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(value);
            }
            index++;
        }
        // Each field-4 tag is 34, which fits in one varint byte. So dataCount non-null strings add dataCount
        // tag bytes on top of their encoded sizes in dataSize.
        return size + dataSize + (dataCount * 1);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof kg)) {
            return false;
        }
        kg other = (kg) obj;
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
        if (!InternalNano.equals(this.d, other.d)) {
            return false;
        }
        return (this.unknownFieldData == null || this.unknownFieldData.isEmpty()) ? other.unknownFieldData == null || other.unknownFieldData.isEmpty() : this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // The hash folds a, b, c and InternalNano.hashCode(d) in field order onto a seed of (class-name hash + 527)
        // × 31.
        int hashCode = (((this.c == null ? 0 : this.c.hashCode()) + (((this.b == null ? 0 : this.b.hashCode()) + (((this.a == null ? 0 : this.a.intValue()) + ((getClass().getName().hashCode() + 527) * 31)) * 31)) * 31)) * 31) + InternalNano.hashCode(this.d);
        if (this.unknownFieldData != null && !this.unknownFieldData.isEmpty()) {
            i = this.unknownFieldData.hashCode();
        }
        return i + (hashCode * 31);
    }
}
