// Stand-in for an outlined API-level guard of an outside library that can't be had here: it does
// no work.
package com.capacitorjs.plugins.localnotifications;

public final class y_2 {
    public static void a() {
    }
}
