/*
 * Defines one callback for the action to run after a login.
 */
package com.mellavo.datebaoapp.callback;

public interface LoginForDo {
	void doAfter();
}
