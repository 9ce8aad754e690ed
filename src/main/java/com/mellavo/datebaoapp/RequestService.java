/*
 * Declares a service that overrides only onBind, which returns null, so binding yields no
 * interface.
 */
package com.mellavo.datebaoapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RequestService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
