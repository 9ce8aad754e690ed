/*
 * Defines the callbacks for the logged-out and logged-in outcomes of a login check.
 */
package com.mellavo.datebaoapp.callback;

public interface LoginCallback {
	void unLogin();
	void login();
}
