// Stand-in for an outlined platform call of an outside library that can't be had here: it builds
// the key store's KeyGenParameterSpec.Builder for app.migration.ParsePreferences.
package com.google.android.gms.internal.firebase_auth_api;

import android.security.keystore.KeyGenParameterSpec;

public final class g_2 {
    public static KeyGenParameterSpec.Builder a(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }
}
