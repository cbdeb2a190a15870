/*
 * Stand-in for the licence library's callback interface (the library is served by no registry):
 * the checker answers through one of these three methods.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
