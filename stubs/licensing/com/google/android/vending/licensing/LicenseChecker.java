/*
 * Stand-in for the licence library's checker and the licence server behind it. No licence server
 * can be reached from here, so every check is refused with NOT_LICENSED; nothing can make it allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }
}
