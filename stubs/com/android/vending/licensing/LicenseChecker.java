// Stand-in for the market licence library's checker. This build checks its licence with the key
// server (Encryption), so nothing creates a checker; only the type is named.
package com.android.vending.licensing;

public class LicenseChecker {
}
