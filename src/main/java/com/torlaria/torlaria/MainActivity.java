/*
 * Hosts a web-view hybrid app that opens the server's app page with category values taken from
 * intent extras, and reloads it when a new intent arrives. On start, if the stored SKIP_DATE
 * equals today's date, it adds SKIPOK=OK to the query. Link clicks are routed: phone and message
 * schemes go to system apps, the server's own addresses stay in the view, and other web addresses
 * open externally. Page alerts and confirms become native dialogs. Each finished page sets
 * strNowUrl, which the back button reads. On the login page the device token and saved login
 * values are filled in, and auto-login is triggered when the saved flag is OK.
 */
package com.torlaria.torlaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.torlaria.torlaria.datamanager.PropertyManager;

import im.delight.android.webview.AdvancedWebView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements AdvancedWebView.Listener so the view reports page events here; only onPageFinished
 * acts on them.
 */
public class MainActivity extends Activity implements AdvancedWebView.Listener {

	private static final String TAG = "[조은맘]";

	public Context mContext;
	private AdvancedWebView mWebView;
	private BackPressCloseHandler backPressCloseHandler;

	Handler handler = new Handler();
	/**
	 * Last URL reported by onPageFinished; it is empty until the first page finishes.
	 */
	public String strNowUrl = "";
	/**
	 * Stays empty when no token is available at startup; the token is read only once, in onCreate.
	 */
	String strDeviceToken = "";
	private final int REQUEST_PERMISSION_CONTACTS = 1;
	/**
	 * Set once in onCreate, so it keeps the launch day even if the activity lives past midnight.
	 */
	String strNowActDate = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mContext = this;
		backPressCloseHandler = new BackPressCloseHandler(this);

		// getToken can return null before registration has finished, hence the null check.
		String token = FirebaseInstanceId.getInstance().getToken();

		if (token != null) {
			Log.d(TAG, "token = " + token);
			strDeviceToken = token;
		}

		// 접속날짜 처리
		Date d = Calendar.getInstance().getTime();
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMdd",
				Locale.getDefault());
		strNowActDate = simpledateformat.format(d); // yyyymmdd 형태로 받아오게 된다.

		// BadgeNumber 초기화 처리
		FuncSetBadgeCountInit();

		String target_url = "";
		String target_cate1 = "";
		String target_cate2 = "";
		String target_cate3 = "";

		Bundle bundle = getIntent().getExtras();
		// Each extra turns null or empty into "", so with no extras the query becomes
		// index.php?cate1=&cate2=&cate3= rather than containing the text null.
		if (bundle != null) {
			target_url = (bundle.getString("url") == null || bundle.getString(
					"url").equalsIgnoreCase("")) ? "" : bundle.getString("url");
			target_cate1 = (bundle.getString("cate1") == null || bundle
					.getString("cate1").equalsIgnoreCase("")) ? "" : bundle
					.getString("cate1");
			target_cate2 = (bundle.getString("cate2") == null || bundle
					.getString("cate2").equalsIgnoreCase("")) ? "" : bundle
					.getString("cate2");
			target_cate3 = (bundle.getString("cate3") == null || bundle
					.getString("cate3").equalsIgnoreCase("")) ? "" : bundle
					.getString("cate3");
		}

		Log.i("[조은맘 푸쉬1]", "target_url : " + target_url);
		Log.i("[조은맘 푸쉬1]", "target_cate1 : " + target_cate1);
		Log.i("[조은맘 푸쉬1]", "target_cate2 : " + target_cate2);
		Log.i("[조은맘 푸쉬1]", "target_cate3 : " + target_cate3);

		mWebView = findViewById(R.id.webview);
		mWebView.setListener(this, this);
		mWebView.setCookiesEnabled(true);

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mWebView.getSettings().setAllowFileAccess(true);
		}

		// Multiple-window support is what makes the view call onCreateWindow below for _blank
		// links.
		mWebView.getSettings().setSupportMultipleWindows(true);
		mWebView.getSettings().setJavaScriptEnabled(true);

		// 최초 실행 처리
		String strParam = "index.php?cate1=" + target_cate1 + "&cate2="
				+ target_cate2 + "&cate3=" + target_cate3;

		// SKIP 처리 여부 체크
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// A missing SKIP_DATE never matches, because strNowActDate is never null; only a value
		// saved with today's yyyyMMdd date adds SKIPOK.
		String strSkipDate = prefs.getString("SKIP_DATE", null);
		if (strNowActDate.equals(strSkipDate)) {
			strParam = strParam + "&SKIPOK=OK";
		}

		mWebView.loadUrl("http://203.0.113.153/app/" + strParam, true);

		// Returning true means this code handled the URL and the view does not navigate; returning
		// false lets the view load it.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "주소 : " + url);

				// Phone and messaging schemes are handed to whatever app handles ACTION_VIEW for
				// them.
				if (url.startsWith("tel:") || url.startsWith("sms:")
						|| url.startsWith("smsto:") || url.startsWith("mms:")
						|| url.startsWith("mmsto:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					startActivity(intent);
					return true;
				} else if (url.startsWith("http://203.0.113.")) {
					// The server's own address prefix is checked before the general http test, or
					// its pages would open outside the app.
					Log.i(TAG, "외부 주소 열기 : " + url);
					return false;
				} else if (url.startsWith("http://www.")
						|| url.startsWith("https://www.")
						|| url.startsWith("http://")
						|| url.startsWith("https://")) {
					Log.i(TAG, "외부 주소 열기 : " + url);
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}

				// Any other scheme falls through and is loaded by the view itself.
				return false;
			}
		});

		// WebView > 안드로이드
		mWebView.addJavascriptInterface(new AndroidBridge(mWebView, mContext),
				"HybridApp");

		// (mWebView.setWebChromeClient : javascript의 alert 를 처리하도록 해줌
		mWebView.setWebChromeClient(new WebChromeClient() {
			// The dialog cannot be cancelled, so OK is the only way to close it, and OK calls
			// result.confirm(), which releases the page's waiting script.
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				new AlertDialog.Builder(mContext).setTitle("알림")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();
				return true;
			}

			// OK maps to confirm, giving the script true, and Cancel maps to cancel, giving false.
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				new AlertDialog.Builder(mContext).setTitle("알림")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.cancel();
									}
								}).create().show();
				return true;
			}

			// _blank 로 여는 새 창 요청 처리
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {

				Log.i(TAG, "onCreateWindow ");

				// The new view is handed to the opener through the transport message; it is never
				// added to the layout.
				WebView newWebView = new WebView(MainActivity.this);
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				// sendToTarget passes the new view back, and returning true tells the web view
				// that a window was created.
				resultMsg.sendToTarget();
				return true;
			}



		});

	}

	// 새 메시지가 왔을때 처리
	@Override
	protected void onNewIntent(Intent intent) {
		// Reuses the existing web view and reloads it from the new intent's extras.
		super.onNewIntent(intent);
		if (intent != null) {
			Bundle bundle = intent.getExtras();

			String target_url = "";
			String target_cate1 = "";
			String target_cate2 = "";
			String target_cate3 = "";

			if (bundle != null) {
				target_url = (bundle.getString("url") == null || bundle
						.getString("url").equalsIgnoreCase("")) ? "" : bundle
						.getString("url");
				target_cate1 = (bundle.getString("cate1") == null || bundle
						.getString("cate1").equalsIgnoreCase("")) ? "" : bundle
						.getString("cate1");
				target_cate2 = (bundle.getString("cate2") == null || bundle
						.getString("cate2").equalsIgnoreCase("")) ? "" : bundle
						.getString("cate2");
				target_cate3 = (bundle.getString("cate3") == null || bundle
						.getString("cate3").equalsIgnoreCase("")) ? "" : bundle
						.getString("cate3");
			}

			Log.i("[조은맘 푸쉬]", "target_url : " + target_url);
			Log.i("[조은맘 푸쉬]", "target_cate1 : " + target_cate1);
			Log.i("[조은맘 푸쉬]", "target_cate2 : " + target_cate2);
			Log.i("[조은맘 푸쉬]", "target_cate3 : " + target_cate3);

			Log.i(TAG, "onNewIntent > target_url : " + target_url);

			// Unlike onCreate, this query has no index.php prefix and no SKIPOK check, so it is
			// appended straight after the app directory.
			String strParam = "?cate1=" + target_cate1 + "&cate2="
					+ target_cate2 + "&cate3=" + target_cate3;

			Log.i(TAG, "이동 주소 : " + strParam);

			mWebView.loadUrl("http://203.0.113.153/app/" + strParam, true);
		}
	}

	// BadgeNumber 초기화 처리
	private void FuncSetBadgeCountInit() {
		// Broadcasts a badge count of zero, keyed by package and class name. The stored badge
		// number is reset to the same value.
		Intent bdg_intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		bdg_intent.putExtra("badge_count", 0);
		bdg_intent.putExtra("badge_count_package_name", getApplicationContext()
				.getPackageName());
		bdg_intent.putExtra("badge_count_class_name", MainActivity.class
				.getName());

		PropertyManager.getInstance().setBadge_number(0);
		sendBroadcast(bdg_intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The web view resumes after the activity and pauses before it.
		mWebView.onResume();
	}

	@Override
	protected void onPause() {
		mWebView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mWebView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Forwarded so the web view receives the results of activities it started.
		mWebView.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {

		Log.i(TAG, "현재주소는 : " + strNowUrl);
	
		// lastIndexOf > 0 requires ".index.php" after the first character. A URL ending
		// /app/.index.php uses the double-press close handler. A URL ending /app/index.php, or an
		// empty strNowUrl, calls the page's FuncBackEvent.
		if (strNowUrl.lastIndexOf(".index.php") > 0) {
			// 두 번 눌렀을 때 종료되도록 처리
			backPressCloseHandler.onBackPressed();	
		} else mWebView.loadUrl("javascript:FuncBackEvent();");

		
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {

	}

	// 작은따옴표로 감싼 자바스크립트 문자열 안에 넣을 값 이스케이프
	private static String escapeJs(String value) {
		// Backslashes are escaped before quotes; the reverse order would double the backslash
		// added for each quote. For example, it's\ becomes it\'s\\.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public void onPageFinished(String url) {
		Log.i(TAG, "로딩 주소 MA : " + url);

		// Set before the login check, so every finished page updates it, not only the login page.
		strNowUrl = url;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String strId, strPw, strAuto, strSkipDate;
		strId = prefs.getString("LOGIN_ID", null);
		strPw = prefs.getString("LOGIN_PW", null);
		strAuto = prefs.getString("LOGIN_AUTO", null);
		strSkipDate = prefs.getString("SKIP_DATE", null);

		Log.i(TAG, "LOGIN_ID : " + strId);
		// Only whether a password exists is logged, not the password.
		Log.i(TAG, "LOGIN_PW : " + (strPw == null ? null : "****"));
		Log.i(TAG, "LOGIN_AUTO : " + strAuto);
		Log.i(TAG, "SKIP_DATE : " + strSkipDate);

		// indexOf > 0 matches when the page name appears anywhere after the first character of the
		// URL.
		if (url.indexOf("index.login.php") > 0) {
			// Nulls become "" so the fields are set to empty text rather than to the word null.
			strId = strId == null ? "" : strId;
			strPw = strPw == null ? "" : strPw;
			strAuto = strAuto == null ? "" : strAuto;

			// Each script ends in null so that the javascript: URL returns nothing. This keeps the
			// current page, which would otherwise be replaced by the script's string result.
			String vJsUrl = "javascript:document.getElementById('DeviceUID').value = "
					+ "'" + escapeJs(strDeviceToken) + "'; null";
			mWebView.loadUrl(vJsUrl);

			vJsUrl = "javascript:document.getElementById('tbLoginId').value = "
					+ "'" + escapeJs(strId) + "'; null";
			mWebView.loadUrl(vJsUrl);
			vJsUrl = "javascript:document.getElementById('tbLoginPw').value = "
					+ "'" + escapeJs(strPw) + "'; null";
			mWebView.loadUrl(vJsUrl);
			vJsUrl = "javascript:document.getElementById('tbAutoLogin').value = "
					+ "'" + escapeJs(strAuto) + "'; null";
			mWebView.loadUrl(vJsUrl);

			// Auto-login runs only when the saved flag is exactly "OK".
			if ("OK".equals(strAuto)) {
				vJsUrl = "javascript:FuncAutoLoginCheck();";
				mWebView.loadUrl(vJsUrl);
			}

			if ("OK".equals(strAuto)) {
				try {
					// The half-second pause separates FuncAutoLoginCheck from FuncMainLogin.
					Thread.sleep(500);
				} catch (Exception e) {
					Log.i(TAG, "잠쉬 쉬엇다가 가기 오류 : " + e.toString());
				}

				vJsUrl = "javascript:FuncMainLogin();";
				mWebView.loadUrl(vJsUrl);
			}

		}

	}

	/**
	 * Required by the listener interface; page errors, downloads and external requests get no
	 * handling here.
	 */
	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {

	}

	@Override
	public void onDownloadRequested(String url, String userAgent,
			String contentDisposition, String mimeType, long contentLength) {

	}

	@Override
	public void onExternalPageRequest(String url) {

	}

}
