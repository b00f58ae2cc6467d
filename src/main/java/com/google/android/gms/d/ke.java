package com.google.android.gms.d;

import java.io.IOException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;

/**
 * Fields 1 to 5 are held in a to e. Every field is optional: null means absent, so that field is
 * neither written nor counted.
 */
public final class ke extends ExtendableMessageNano<ke> {
    public Integer a = null;
    public Boolean b = null;
    public String c = null;
    public String d = null;
    public String e = null;

    public ke() {
        this.unknownFieldData = null;
        this.cachedSize = -1;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        // This loop reads tags until it gets 0, or until super.storeUnknownField(input, tag)
        // returns false; either way it returns this. A tag is the field number times 8 plus the
        // wire type. Tag 8 is field 1 varint, 16 is field 2 varint, and 26, 34 and 42 are fields 3
        // to 5 length-delimited.
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            if (tag == 8) {
                // Only values 0 to 4 are stored in a. For any other value, the position taken
                // before the read goes back to input.rewindToPosition, and the field then passes to
                // storeUnknownField(input, tag) with its tag.
                int limit = input.getPosition();
                int value = input.readInt32();
                switch (value) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        this.a = Integer.valueOf(value);
                        continue;
                    default:
                        input.rewindToPosition(limit);
                        storeUnknownField(input, tag);
                        continue;
                }
            } else if (tag == 16) {
                this.b = Boolean.valueOf(input.readBool());
            } else if (tag == 26) {
                this.c = input.readString();
            } else if (tag == 34) {
                this.d = input.readString();
            } else if (tag != 42) {
                // Any other tag goes to super.storeUnknownField. A false result ends parsing with
                // the fields read so far.
                if (!super.storeUnknownField(input, tag)) {
                    return this;
                }
            } else {
                this.e = input.readString();
            }
        }
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.a != null) {
            output.writeInt32(1, this.a.intValue());
        }
        if (this.b != null) {
            output.writeBool(2, this.b.booleanValue());
        }
        if (this.c != null) {
            output.writeString(3, this.c);
        }
        if (this.d != null) {
            output.writeString(4, this.d);
        }
        if (this.e != null) {
            output.writeString(5, this.e);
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
            this.b.booleanValue();
            // A boolean always encodes as one byte, so only the size of the field-2 tag varies.
            size += CodedOutputByteBufferNano.computeTagSize(2) + 1;
        }
        if (this.c != null) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.c);
        }
        if (this.d != null) {
            size += CodedOutputByteBufferNano.computeStringSize(4, this.d);
        }
        return this.e != null ? size + CodedOutputByteBufferNano.computeStringSize(5, this.e) : size;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ke)) {
            return false;
        }
        ke other = (ke) obj;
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
        // Empty unknownFieldData counts the same as a null one, so either side may hold one and
        // still compare equal.
        return (this.unknownFieldData == null || this.unknownFieldData.isEmpty()) ? other.unknownFieldData == null || other.unknownFieldData.isEmpty() : this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // The hash starts from 527 (17 × 31) plus the class-name hash. Fields a to e are then
        // folded in order, each step multiplied by 31, and a null field adds 0. For a, intValue
        // matches Integer.hashCode.
        int hashCode = (((this.b == null ? 0 : this.b.hashCode()) + (((this.a == null ? 0 : this.a.intValue()) + ((getClass().getName().hashCode() + 527) * 31)) * 31)) * 31) + (this.c == null ? 0 : this.c.hashCode());
        int hashCode2 = (this.d == null ? 0 : this.d.hashCode()) + (hashCode * 31);
        int hashCode3 = this.e == null ? 0 : this.e.hashCode();
        int i2 = ((hashCode2 * 31) + hashCode3) * 31;
        // unknownFieldData adds to the hash only when equals would compare it, which keeps the
        // hashes of equal objects equal.
        if (this.unknownFieldData != null && !this.unknownFieldData.isEmpty()) {
            i = this.unknownFieldData.hashCode();
        }
        return i + i2;
    }
}
