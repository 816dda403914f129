/*
 * Exposes methods that JavaScript in a WebView can call, and each one posts its work to a Handler
 * so it runs on the thread that built the bridge instead of the JavaScript binding thread. The
 * login methods write to the default SharedPreferences under fixed keys: LOGIN_ID, LOGIN_PW and
 * LOGIN_AUTO for credentials, and SKIP_DATE for the day login was skipped. Logout only blanks
 * LOGIN_AUTO and leaves the stored ID and password in place. Any code that reads these preferences
 * must use the same key strings.
 */
package com.torlaria.torlaria;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AndroidBridge {
    private static final String TAG = "[조은맘]AndroidBridge";

    private WebView mWebView;
    private Context mContext;

    private boolean network = false;

    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so the
     * bridge must be constructed on a thread that has one (such as the main thread), or
     * construction throws.
     */
    private final Handler handler = new Handler();

    public AndroidBridge(final WebView appView, Context ctx) {
        mWebView = appView;
        mContext = ctx;
    }

    // Web에서 데이터를 요청하는 함수
    @JavascriptInterface
    public void requestData() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("HybridApp", "데이터 요청");
            }
        });
    }

    // Web에서 데이터를 저장하는 함수
    @JavascriptInterface
    public void saveData(final String data, final int selectedIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String selectedDate = new Date().toString(); // 현재 날짜 및 시간을 문자열로 변환
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                Log.d("HybridApp", "데이터 저장");
            }
        });
    }

    // Login 에서 사용자 아이디/패스워드 저장.
    @JavascriptInterface
    public void FuncLoginDataSave(final String strID, final String strPW, final String AutoLogin) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the ID and auto-login flag go to the log; the password is passed to the
                // editor but never logged.
                Log.i(TAG, "데이터 ID="+strID + " , AUTO="+AutoLogin);

                // 로그인 정보를 SharedPreferences 에 저장.
                // 기본 Shared Preference 를 얻음
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("LOGIN_ID", strID);
                editor.putString("LOGIN_PW", strPW);
                editor.putString("LOGIN_AUTO", AutoLogin);
                // commit() writes synchronously on the handler's thread before returning, so a
                // read made after this runnable finishes sees all three values together.
                editor.commit();
            }
        });
    }

    // 로그인을 건너뛴 날짜(yyyyMMdd)를 저장한다.
    @JavascriptInterface
    public void FuncLoginSkipSave() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Date currentTime = Calendar.getInstance().getTime();
                // Formats the current moment as eight characters of year, month and day with no
                // separators, so a later write on the same day stores the same string.
                String date_text = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(currentTime);
                Log.i(TAG, "SKIP 날짜 : " + date_text);

                // 기본 Shared Preference 를 얻음
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("SKIP_DATE", date_text);
                editor.commit();
            }
        });
    }

    // 로그 아웃 처리.
    @JavascriptInterface
    public void FuncLogout() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "<<<<<<<<  로그아웃 처리.");

                // 기본 Shared Preference 를 얻음
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                // LOGIN_AUTO is set to an empty string rather than removed, so a reader gets ""
                // and not its default value; LOGIN_ID and LOGIN_PW are untouched.
                editor.putString("LOGIN_AUTO", "");
                editor.commit();
            }
        });
    }
}
