package com.ixnezo.http;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Client of the FansBox business cloud. The cloud can't be reached from here (the app names no
 * address of it), so every request is answered at once with result "fail"; the session cookies,
 * which WebPageActivity reads, stay in fansBoxCookieStore. Replies reach the request's Handler with
 * msg.what = the request code.
 */
public class FansBoxHttpConnect {
	public static CookieStore fansBoxCookieStore = new BasicCookieStore();

	private static FansBoxHttpConnect instance;

	private String username;

	public static synchronized FansBoxHttpConnect getInstance() {
		if (instance == null) {
			instance = new FansBoxHttpConnect();
		}
		return instance;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Sends request what with argument arg for the current user. The returned packet can be sent
	 * again with sendPacket.
	 */
	public FansBoxHttpPacket sendPostRequest(Context context, Handler handler, int what, int arg) {
		FansBoxHttpPacket packet = new FansBoxHttpPacket(handler, what, arg, username);
		sendPacket(packet);
		return packet;
	}

	public void sendPacket(FansBoxHttpPacket packet) {
		reply(packet.handler, packet.what);
	}

	/**
	 * Logs the current user in again with a new session; the outcome reaches handler as what.
	 */
	public void reLogin(Activity activity, Handler handler, int what) {
		fansBoxCookieStore.clear();
		reply(handler, what);
	}

	private static void reply(Handler handler, int what) {
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putString("result", "fail");
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
