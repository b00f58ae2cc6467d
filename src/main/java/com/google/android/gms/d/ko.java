package com.google.android.gms.d;

import com.google.protobuf.nano.InternalNano;

/**
 * The callers name no field of this message: see {@link UnknownFieldsMessage}.
 */
public final class ko extends UnknownFieldsMessage<ko> {
    private static volatile ko[] a;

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
}
