package com.torlaria.torlaria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// 앱 시작: Robolectric 이 런처 대신 MainActivity 를 띄우고 웹뷰가 연 주소를 출력한다.
// mvn -q test -Dtest=LaunchApp [-Durl=.. -Dcate1=.. -Dcate2=.. -Dcate3=..]
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String extra : new String[] { "url", "cate1", "cate2", "cate3" }) {
            if (System.getProperty(extra) != null) {
                intent.putExtra(extra, System.getProperty(extra));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println(shadowOf(webView).getLastLoadedUrl());
    }
}
