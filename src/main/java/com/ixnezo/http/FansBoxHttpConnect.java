package com.ixnezo.http;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the FansBox business cloud. Its address is the setting (system property)
 * "fansbox.server", a base URL; without it every request is answered with result "fail".
 *
 * A request is a form POST to <base>/request with username, cmd (the request code) and arg; a
 * login is a POST to <base>/login with username. The server answers a JSON object. Its members
 * go to the reply's Bundle: strings as strings, arrays as ArrayList<String>, objects as Bundles of
 * strings (e.g. "result", "data", "detail_address"). The session cookies are kept in
 * fansBoxCookieStore, which WebPageActivity reads. Replies reach the request's Handler with
 * msg.what = the request code.
 */
public class FansBoxHttpConnect {
	public static final String SERVER_PROPERTY = "fansbox.server";

	public static CookieStore fansBoxCookieStore = new BasicCookieStore();

	private static FansBoxHttpConnect instance;

	private String username;
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private FansBoxHttpConnect() {
	}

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

	public void sendPacket(final FansBoxHttpPacket packet) {
		final String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) {
			reply(packet.handler, packet.what, failBundle());
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String form = "username=" + encode(packet.username) + "&cmd=" + packet.what + "&arg=" + packet.arg;
				reply(packet.handler, packet.what, post(server + "/request", form));
			}
		});
	}

	/**
	 * Logs the current user in again with a new session; the outcome reaches handler as what.
	 */
	public void reLogin(Activity activity, final Handler handler, final int what) {
		final String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) {
			reply(handler, what, failBundle());
			return;
		}
		final String user = username;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				fansBoxCookieStore.clear();
				reply(handler, what, post(server + "/login", "username=" + encode(user)));
			}
		});
	}

	private static void reply(Handler handler, int what, Bundle data) {
		Message msg = handler.obtainMessage(what);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	private static Bundle failBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("result", "fail");
		return bundle;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	private Bundle post(String address, String form) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(address);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			String cookies = cookieHeader();
			if (cookies.length() > 0) {
				conn.setRequestProperty("Cookie", cookies);
			}
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return failBundle();
			}
			storeCookies(conn, url.getHost());
			return toBundle(new JSONObject(readAll(conn.getInputStream())));
		} catch (IOException e) {
			e.printStackTrace();
			return failBundle();
		} catch (JSONException e) {
			e.printStackTrace();
			return failBundle();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String cookieHeader() {
		StringBuilder sb = new StringBuilder();
		for (Cookie c : fansBoxCookieStore.getCookies()) {
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(c.getName()).append('=').append(c.getValue());
		}
		return sb.toString();
	}

	private static void storeCookies(HttpURLConnection conn, String host) {
		List<String> headers = conn.getHeaderFields().get("Set-Cookie");
		if (headers == null) {
			return;
		}
		for (String header : headers) {
			for (HttpCookie hc : HttpCookie.parse(header)) {
				BasicClientCookie cookie = new BasicClientCookie(hc.getName(), hc.getValue());
				cookie.setDomain(hc.getDomain() != null ? hc.getDomain() : host);
				cookie.setPath(hc.getPath() != null ? hc.getPath() : "/");
				fansBoxCookieStore.addCookie(cookie);
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return bos.toString("UTF-8");
	}

	private static Bundle toBundle(JSONObject json) {
		Bundle bundle = new Bundle();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.opt(key);
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < array.length(); i++) {
					list.add(array.optString(i));
				}
				bundle.putStringArrayList(key, list);
			} else if (value instanceof JSONObject) {
				bundle.putBundle(key, toBundle((JSONObject) value));
			} else {
				bundle.putString(key, String.valueOf(value));
			}
		}
		return bundle;
	}
}
