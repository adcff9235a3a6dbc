// Stand-in for SoLoader (Conceal bundles it; its native loading can't run on a JVM): only the members this app calls.
// Nothing here loads native code, so init does nothing.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
