/*
 * Robolectric tests that start MainActivity and drive it through its WebView and that WebView's
 * shadow. launch builds the activity and resets the controller, activity, WebView and shadow
 * fields that the checks then read. prefs seeds the default shared preferences before a launch.
 * loadsAfterPageFinished replays a finished page and records what the activity loads next. The
 * tests cover the start address, login autofill, the HybridApp bridge, link routing, JS dialogs,
 * new windows, the back key, the file chooser and lifecycle forwarding.
 */
package com.torlaria.torlaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Base of every expected page address, so it must match the server address the activity loads.
     */
    private static final String SERVER = "http://203.0.113.153/app/";
    /**
     * Eight digits of year, month and day in the default locale, the same form the tests store as
     * SKIP_DATE, so storing it marks the skip as made today.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

    /**
     * These four fields are replaced on each launch call, so after a second launch in one test
     * they refer to the new activity only.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadow;

    private void launch(Intent intent) {
        // setup() runs the activity through create, start and resume, so the start page has
        // already been requested when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        shadow = shadowOf(webView);
    }

    private void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    private SharedPreferences prefs() {
        // The same default preferences the activity reads; commit() writes at once, so values set
        // before a launch are seen by that launch.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // the addresses (javascript) the activity loads once the given page has finished
    private List<String> loadsAfterPageFinished(String url) {
        final List<String> loads = new ArrayList<>();
        // From here the shadow fires client page callbacks for each later loadUrl, so every
        // address the activity loads reaches onPageStarted below.
        shadow.performSuccessfulPageLoadClientCallbacks();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String started, Bitmap favicon) {
                loads.add(started);
            }
        });
        // The client is fetched after the swap, so the finished event goes through the newly set
        // client.
        shadow.getWebViewClient().onPageFinished(webView, url);
        // Runs work the activity posted to the main looper; without this, loads posted there would
        // not be in the list yet.
        shadowOf(Looper.getMainLooper()).idle();
        return loads;
    }

    private static String fill(String id, String value) {
        // The value is inserted unescaped, so callers pass already escaped text. Example:
        // fill("tbLoginPw", "pw") gives javascript:document.getElementById('tbLoginPw').value =
        // 'pw'; null. The trailing null keeps the page from being replaced by the expression's
        // result.
        return "javascript:document.getElementById('" + id + "').value = '" + value + "'; null";
    }

    @Test
    public void launchLoadsIndexWithCategoriesAndResetsBadge() {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("cate1", "10").putExtra("cate2", "20").putExtra("cate3", "30"));

        assertEquals(SERVER + "index.php?cate1=10&cate2=20&cate3=30", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().supportMultipleWindows());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(shadow.getJavascriptInterface("HybridApp") instanceof AndroidBridge);
        // The first broadcast sent after the launch is expected to be the badge reset to zero for
        // MainActivity.
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void skipOkOnlyWhenSkipDateIsToday() {
        // The launch with an old date must leave out SKIPOK, and the launch with today's date must
        // add &SKIPOK=OK at the end.
        prefs().edit().putString("SKIP_DATE", "20000101").commit();
        launch();
        assertEquals(SERVER + "index.php?cate1=&cate2=&cate3=", shadow.getLastLoadedUrl());

        prefs().edit().putString("SKIP_DATE", TODAY).commit();
        launch();
        assertEquals(SERVER + "index.php?cate1=&cate2=&cate3=&SKIPOK=OK", shadow.getLastLoadedUrl());
    }

    @Test
    public void loginPageIsFilledAndLogsInAutomatically() {
        // The apostrophe in the ID checks escaping. The expected Java literal "kim\\'s" is kim\'s,
        // so the quote cannot end the JS string.
        prefs().edit().putString("LOGIN_ID", "kim's").putString("LOGIN_PW", "pw").putString("LOGIN_AUTO", "OK").commit();
        launch();

        List<String> loads = loadsAfterPageFinished(SERVER + "index.login.php");

        // The expected order is the push token, the saved ID, password and auto flag, then the two
        // calls that LOGIN_AUTO being OK adds.
        assertEquals(List.of(fill("DeviceUID", FirebaseInstanceId.getInstance().getToken()),
                fill("tbLoginId", "kim\\'s"), fill("tbLoginPw", "pw"), fill("tbAutoLogin", "OK"),
                "javascript:FuncAutoLoginCheck();", "javascript:FuncMainLogin();"), loads);
    }

    @Test
    public void loginFillRules() {
        launch();
        // A page other than the login page makes the activity load nothing.
        assertTrue(loadsAfterPageFinished(SERVER + "board.php").isEmpty());

        // With nothing saved, the fields get empty strings and neither login function is called.
        assertEquals(List.of(fill("DeviceUID", FirebaseInstanceId.getInstance().getToken()), fill("tbLoginId", ""),
                fill("tbLoginPw", ""), fill("tbAutoLogin", "")), loadsAfterPageFinished(SERVER + "index.login.php"));
    }

    @Test
    public void bridgeSavesLoginSkipsAndLogsOut() {
        launch();
        // This is the object registered under HybridApp, called directly as page script would call
        // it.
        AndroidBridge bridge = (AndroidBridge) shadow.getJavascriptInterface("HybridApp");

        bridge.FuncLoginDataSave("lee", "secret", "OK");
        bridge.FuncLoginSkipSave();
        // Lets anything the bridge posted to the main looper finish before the preferences are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("lee", prefs().getString("LOGIN_ID", null));
        assertEquals("secret", prefs().getString("LOGIN_PW", null));
        assertEquals("OK", prefs().getString("LOGIN_AUTO", null));

        bridge.FuncLogout();
        shadowOf(Looper.getMainLooper()).idle();
        // After logout, the login page must no longer trigger FuncMainLogin.
        assertFalse(loadsAfterPageFinished(SERVER + "index.login.php").contains("javascript:FuncMainLogin();"));

        launch();
        // The skip saved before logout must still mark the next launch with SKIPOK.
        assertTrue(shadow.getLastLoadedUrl().endsWith("&SKIPOK=OK"));
    }

    @Test
    public void linksAreRoutedByKind() {
        launch();
        WebViewClient client = shadow.getWebViewClient();

        for (String url : new String[] { "tel:0101234", "sms:0101234", "smsto:0101234", "mms:0101234", "mmsto:0101234",
                "https://www.example.com/", "http://example.com/" }) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            // getNextStartedActivity takes the intent off the queue, so each loop pass sees only
            // the intent its own URL started.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(url), opened.getData());
        }
        // Server pages, another bare IP host and asset files must return false and open nothing,
        // leaving the WebView to load them.
        for (String url : new String[] { SERVER + "board.php", "http://203.0.113.7/", "file:///android_asset/a.html" }) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void alertsAndConfirmsShowNativeDialog() {
        launch();
        WebChromeClient chrome = shadow.getWebChromeClient();
        final List<JsResult> confirmed = new ArrayList<>();
        // The list collects results that reach the receiver. The test expects only the confirmed
        // alert there and checks the cancelled confirm through its shadow instead.
        JsResult alertResult = new JsResult(confirmed::add);
        JsResult confirmResult = new JsResult(confirmed::add);

        assertTrue(chrome.onJsAlert(webView, SERVER, "저장되었습니다", alertResult));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("알림", shadowOf(alert).getTitle().toString());
        assertEquals("저장되었습니다", shadowOf(alert).getMessage().toString());
        // The dialog must not be cancelable, so it closes only through a button, which settles the
        // JsResult.
        assertFalse(shadowOf(alert).isCancelable());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(chrome.onJsConfirm(webView, SERVER, "삭제할까요?", confirmResult));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(alertResult), confirmed);
        assertTrue(shadowOf(confirmResult).wasCancelled());
    }

    @Test
    public void newWindowGetsWebView() {
        launch();
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The message is bound to a main-looper handler and carries the transport, into which the
        // activity must put the new window's WebView.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;

        assertTrue(shadow.getWebChromeClient().onCreateWindow(webView, false, true, message));
        assertNotNull(transport.getWebView());
    }

    @Test
    public void backClosesOnlyOnSecondPressOnIndexPage() {
        launch();
        // Calling onPageFinished directly sets the page the back key logic sees.
        shadow.getWebViewClient().onPageFinished(webView, SERVER + "main.index.php");

        activity.onBackPressed();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // Three seconds is past the two-second window, so the press at 296 counts as a first press
        // again and only the one at 298 finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        launch();
        shadow.getWebViewClient().onPageFinished(webView, SERVER + "board.php");
        activity.onBackPressed();
        // On other pages, back is handed to the page's FuncBackEvent and the activity stays open.
        assertEquals("javascript:FuncBackEvent();", shadow.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesWebViewAndFileInputGetsPickedFile() {
        launch();
        final List<Uri[]> picked = new ArrayList<>();
        Uri file = Uri.parse("content://media/photo/1");

        for (int resultCode : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
            shadow.getWebChromeClient().onShowFileChooser(webView, picked::add, null);
            // Takes the picker intent off the queue so that receiveResult answers with that
            // request's code.
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The same data is sent both times. The cancelled result must still give null, as the
            // second entry checks.
            shadowOf(activity).receiveResult(chooser, resultCode, new Intent().setData(file));
        }
        assertArrayEquals(new Uri[] { file }, picked.get(0));
        assertNull(picked.get(1));

        // Pausing and destroying the controller must reach the WebView's own onPause and destroy.
        controller.pause();
        assertTrue(shadow.wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadow.wasDestroyCalled());
    }
}
