/*
 * A synchronized singleton that keeps a list of activities and the one set as focused.
 */
package com.mellavo.datebaoapp.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Keeps the windows it is given and which one has focus; no socket server. */
public class ViewServer {
	private static ViewServer server;
	/**
	 * Holds strong references, so each added activity stays referenced until removeWindow is
	 * called for it.
	 */
	private final List<Activity> windows = new ArrayList<Activity>();
	private Activity focused;

	/**
	 * Returns the same instance whatever context is passed.
	 */
	public static synchronized ViewServer get(Context context) {
		if (server == null) {
			server = new ViewServer();
		}
		return server;
	}

	public synchronized void addWindow(Activity activity) {
		windows.add(activity);
	}

	public synchronized void removeWindow(Activity activity) {
		windows.remove(activity);
		// Clears the focus too when the focused activity is removed.
		if (focused == activity) {
			focused = null;
		}
	}

	public synchronized void setFocusedWindow(Activity activity) {
		focused = activity;
	}
}
