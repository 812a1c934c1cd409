// Stand-in for the store's licence server check. It always refuses: nothing sets it to allow.
package com.android.vending.licensing;

public class LicenseChecker {
    public void checkAccess(LicenseCheckerCallback callback) {
        callback.b();
    }
}
