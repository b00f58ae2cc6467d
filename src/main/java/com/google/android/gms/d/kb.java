package com.google.android.gms.d;

import com.google.protobuf.nano.InternalNano;

/**
 * The callers name no field of this message: see {@link UnknownFieldsMessage}.
 */
public final class kb extends UnknownFieldsMessage<kb> {
    private static volatile kb[] a;

    public static kb[] a() {
        if (a == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (a == null) {
                    a = new kb[0];
                }
            }
        }
        return a;
    }
}
