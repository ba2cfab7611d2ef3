/*
 * Shows a web page whose address and title arrive as intent extras, finishing at once with a toast
 * when the address is missing or empty. Before loading, it copies the value of the first cookie in
 * the app's shared HTTP cookie store into the WebView cookie manager as a session cookie.
 * MyWebViewClient keeps every link inside the view and shows a progress bar while pages load. The
 * back key first hides that bar, then either reloads the root address from a login page or steps
 * back through history.
 */
package com.galmevo.giearth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.http.FansBoxHttpConnect;
import com.ixnezo.view.AlertToast;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

@SuppressLint("SetJavaScriptEnabled")
public class WebPageActivity extends BaseActivity {

	@ViewInject(R.id.web_page)
	private WebView webview;
	@ViewInject(R.id.web_progressBar)
	private ProgressBar webProgressBar;

	private BaseActivity activity;
	private String TAG = "WebPage::";
	private String rootUrl;
	private String rootPage;
	
	/**
	 * Cookie name prefix; makeWebCookie appends the session value to it.
	 */
	private final static String SESSION_ID = "sessionid=";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page);
		activity = this;

		initWeb();
	}

	public void initWeb() {
		Intent intent = getIntent();
		String urlTitle = intent.getStringExtra("title");
		String url = intent.getStringExtra("url");
		if (url == null || url.equals("")) {
			AlertToast.showAlert(this, getString(R.string.error_url));
			this.finish();
			return;
		}
		// A missing title falls back to a string resource, and rootPage keeps it for pages that
		// report an empty title.
		if (urlTitle == null) {
			urlTitle = getString(R.string.business_analysis);
		}
		rootUrl = url;
        rootPage = urlTitle;
		setTitle(urlTitle);

		WebChromeClient wcc = new WebChromeClient(){
		      @Override
		      public void onReceivedTitle(WebView view, String title) {
		          super.onReceivedTitle(view, title);    
		          System.out.println(TAG+"title:"+title);
		          // Pages with an empty title show the starting title instead.
		          if (title.equals(""))
		          	activity.setTitle(rootPage);
		          else
		        	activity.setTitle(title);

		      }
  
		    };
		
		webview.getSettings().setDomStorageEnabled(true); 
		webview.setWebChromeClient(wcc);
		 
		webview.getSettings().setJavaScriptEnabled(true);
		// Cookies are stored before loadUrl so the first request already carries the session.
		synCookies(this, "http://203.0.113.10");
		webview.loadUrl(url);
		webview.setWebViewClient(new MyWebViewClient());
		webview.requestFocusFromTouch();
	}

	/**
	 * Clears session cookies, then stores the single cookie string from makeWebCookie for url.
	 * createInstance runs first because CookieSyncManager.getInstance requires it, and sync
	 * flushes the change.
	 */
	public static void synCookies(Context context, String url) 
	{ 
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		cookieManager.setCookie(url, makeWebCookie()); 
	    CookieSyncManager.getInstance().sync(); 
	}
	/**
	 * Returns sessionid= followed by the value of the first stored cookie, whatever that cookie's
	 * name, or an empty string when the store is null or empty.
	 */
	private static  String makeWebCookie() { 
	       StringBuilder sb = new StringBuilder(); 
	       String cStr="";

	       CookieStore cs = FansBoxHttpConnect.fansBoxCookieStore;
	       if(cs!=null && !cs.getCookies().isEmpty())
	       {
	    	    Cookie ck = cs.getCookies().get(0);
	            sb.append(SESSION_ID).append(ck.getValue());
	            cStr = new String(sb);
	       }
	       // The log prints only the prefix and asterisks, never the value.
	       System.out.println("cStr: \n"+(cStr.length() > 0 ? SESSION_ID + "***" : ""));
	       return new String(sb); 
	} 
	
	public class MyWebViewClient extends WebViewClient {
		/**
		 * Loads each clicked link in this same view; returning true stops the system from handing
		 * it to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 在当前WebView中打开链接
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		// 系统捕获到页面变化，那么就把进行页面展示的控件的焦点获取到。
		@Override
		public void onPageFinished(WebView view, String url) {
			webview.setFocusable(true);
			webProgressBar.setVisibility(View.GONE);

			CookieManager cManager = CookieManager.getInstance();
			if (cManager.getCookie(url) != null)
				System.out.println("finish page cookie is set");
			else
				System.out.println("finish page cookie is null");
			
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			webProgressBar.setVisibility(View.VISIBLE);
			// 页面消失，将焦点去除。
			webview.setFocusable(false);
			System.out.println("start url is " + url);
			super.onPageStarted(view, url, favicon);	
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while a page is loading just hides the progress bar and consumes the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& webProgressBar.getVisibility() == View.VISIBLE) {
			webProgressBar.setVisibility(View.GONE);
			return true;
		}
		
	    String curTitle = webview.getTitle();
	    // On a page with the fixed login title, back reloads the root address only when it
	    // contains businessCollect. Otherwise it goes to the default handling and does not step
	    // back through history.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && curTitle!=null && curTitle.equals("iFansCloud 登录")){
	    	if(rootUrl.contains("businessCollect"))
	    	{
		    	webview.loadUrl(rootUrl);
		    	return true;
	    	}
	    }
	    else if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
