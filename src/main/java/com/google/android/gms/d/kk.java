package com.google.android.gms.d;

import java.io.IOException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

public final class kk extends ExtendableMessageNano<kk> {
    /**
     * This shared zero-length array is created once under InternalNano.LAZY_INIT_LOCK using
     * double-checked locking. All callers get the same instance.
     */
    private static volatile kk[] e;
    public Integer a = null;
    public kp b = null;
    public kp c = null;
    public Boolean d = null;

    public kk() {
        this.unknownFieldData = null;
        this.cachedSize = -1;
    }

    public static kk[] a() {
        if (e == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (e == null) {
                    e = new kk[0];
                }
            }
        }
        return e;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // Tag 8 is field 1 varint, 18 and 26 are fields 2 and 3 length-delimited, and 32 is
            // field 4 varint.
            if (tag == 8) {
                this.a = Integer.valueOf(input.readInt32());
            } else if (tag == 18) {
                // Repeated tags for fields 2 or 3 read into the existing kp rather than a new one,
                // so later occurrences land in the same object.
                if (this.b == null) {
                    this.b = new kp();
                }
                input.readMessage(this.b);
            } else if (tag == 26) {
                if (this.c == null) {
                    this.c = new kp();
                }
                input.readMessage(this.c);
            } else if (tag == 32) {
                this.d = Boolean.valueOf(input.readBool());
            } else if (!super.storeUnknownField(input, tag)) {
                return this;
            }
        }
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.a != null) {
            output.writeInt32(1, this.a.intValue());
        }
        if (this.b != null) {
            output.writeMessage(2, this.b);
        }
        if (this.c != null) {
            output.writeMessage(3, this.c);
        }
        if (this.d != null) {
            output.writeBool(4, this.d.booleanValue());
        }
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        // Keep this in step with writeTo: the same four fields are counted under the same null
        // checks.
        int size = super.computeSerializedSize();
        if (this.a != null) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.a.intValue());
        }
        if (this.b != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.b);
        }
        if (this.c != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.c);
        }
        if (this.d == null) {
            return size;
        }
        this.d.booleanValue();
        // A boolean always takes one byte after its tag.
        return size + CodedOutputByteBufferNano.computeTagSize(4) + 1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof kk)) {
            return false;
        }
        kk other = (kk) obj;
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
        // Empty unknownFieldData is treated like a null one on either side.
        return (this.unknownFieldData == null || this.unknownFieldData.isEmpty()) ? other.unknownFieldData == null || other.unknownFieldData.isEmpty() : this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // The hash folds a, b, c and d in order onto (class-name hash + 527) × 31.
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        int hashCode = ((((this.b == null ? 0 : this.b.hashCode()) + (((this.a == null ? 0 : this.a.intValue()) + ((getClass().getName().hashCode() + 527) * 31)) * 31)) * 31) + (this.c == null ? 0 : this.c.hashCode())) * 31;
        if (this.d != null) {
            i = this.d.hashCode();
        }
        int i2 = (i + hashCode) * 31;
        int i3 = 0;
        if (this.unknownFieldData != null && !this.unknownFieldData.isEmpty()) {
            i3 = this.unknownFieldData.hashCode();
        }
        return i2 + i3;
    }
}
