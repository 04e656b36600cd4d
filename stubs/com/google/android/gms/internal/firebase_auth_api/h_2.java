// Stand-in for an outlined API-level guard of an outside library that can't be had here: it does
// no work.
package com.google.android.gms.internal.firebase_auth_api;

public final class h_2 {
    public static void a() {
    }
}
