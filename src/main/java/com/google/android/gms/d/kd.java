package com.google.android.gms.d;

/**
 * The callers name no field of this message: see {@link UnknownFieldsMessage}.
 */
public final class kd extends UnknownFieldsMessage<kd> {
}
