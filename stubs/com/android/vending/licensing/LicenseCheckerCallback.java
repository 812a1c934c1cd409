// Stand-in for the store's licensing library: the callback as LicenseResultHandler implements it.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    // Licensed
    void a();

    // Not licensed
    void b();

    // The check could not be made
    void c();
}
