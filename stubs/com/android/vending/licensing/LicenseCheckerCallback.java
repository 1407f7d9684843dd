// Stand-in for the market licence library's callback: just the members that Activity_Main's
// MyCallback implements. Nothing in this build calls them.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	enum ApplicationErrorCode { }

	void resp1();

	void resp2();

	void applicationError(ApplicationErrorCode errorCode);
}
