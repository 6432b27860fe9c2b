// Stand-in for the one Play services helper that App's signature check calls: it hands back the
// package's signatures as PackageInfo holds them. It makes no check pass.
package com.google.android.gms.common;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

public final class Fix {
    public static Signature[] getSignatures(PackageInfo info) {
        return info.signatures;
    }
}
