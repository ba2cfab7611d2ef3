package com.ixnezo.http;

import android.os.Handler;

/**
 * One request to the FansBox business cloud: the request code, its argument, the user, and the
 * Handler that gets the reply (msg.what = the request code). Kept so it can be sent again after a
 * re-login.
 */
public class FansBoxHttpPacket {
	Handler handler;
	int what;
	int arg;
	String username;

	FansBoxHttpPacket(Handler handler, int what, int arg, String username) {
		this.handler = handler;
		this.what = what;
		this.arg = arg;
		this.username = username;
	}
}
