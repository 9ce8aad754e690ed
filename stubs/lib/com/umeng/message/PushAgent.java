// Stand-in for Umeng push (outside service, not served by any registry): PushAgent, no push service; the
// registration id (device token) is an empty string.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static final PushAgent sInstance = new PushAgent();

	public static PushAgent getInstance(Context context) {
		return sInstance;
	}

	public void enable() {
	}

	public String getRegistrationId() {
		return "";
	}
}
