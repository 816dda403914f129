/*
 * Tests the push service FireBaseMessagingService1 with stubbed Firebase messages. Each push runs
 * a freshly set up service, then reads the newest posted notification and the newest broadcast
 * through Robolectric shadows. The checks cover the notification's channel, text and tap intent,
 * the badge count, the tap reaching a running MainActivity, and the manifest registration of the
 * token service.
 */
package com.torlaria.torlaria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Notification push(Map<String, String> data) {
        Robolectric.setupService(FireBaseMessagingService1.class).onMessageReceived(new RemoteMessage("sender", data));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // The newest notification is taken, so earlier pushes in the same test don't interfere.
        return all.get(all.size() - 1);
    }

    private int lastBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // -1 marks a broadcast without the badge extra, which no assertion here accepts.
        return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }

    private static Map<String, String> message(String badge) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "새 글");
        data.put("message", "답글이 달렸습니다");
        // HashMap accepts a null value, so message(null) sends a badge key with no number.
        data.put("badge", badge);
        data.put("cate1", "1");
        data.put("cate2", "2");
        data.put("cate3", "3");
        return data;
    }

    @Test
    public void pushPostsNotificationAndBadge() {
        Notification notification = push(message("5"));

        assertEquals("torlaria", notification.getChannelId());
        assertEquals("새 글", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("답글이 달렸습니다", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("2", tap.getStringExtra("cate2"));
        assertEquals(5, lastBadge());

        // A push without a badge number is expected to reset the badge to 0.
        push(message(null));
        assertEquals(0, lastBadge());
    }

    @Test
    public void tappedPushOpensCategoriesInRunningApp() {
        // The activity runs before the pushes, so the tap is delivered through newIntent, not a
        // fresh launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        push(message("1"));
        Map<String, String> second = message("2");
        second.put("cate1", "4");
        Intent tap = shadowOf(push(second).contentIntent).getSavedIntent();

        controller.newIntent(tap);

        // cate1 comes from the second push's override and cate2 and cate3 from the shared map. The
        // address starts at the server root, not index.php.
        assertEquals("http://203.0.113.153/app/?cate1=4&cate2=2&cate3=3",
                shadowOf((android.webkit.WebView) controller.get().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void tokenRefreshReachesRegisteredService() throws Exception {
        // Resolves the INSTANCE_ID_EVENT action inside this package, which succeeds only if the
        // manifest declares a handler for it.
        ResolveInfo service = app.getPackageManager()
                .resolveService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()), 0);

        assertEquals(FirebaseInstanceIDService.class.getName(), service.serviceInfo.name);
        // Passes as long as onTokenRefresh runs without throwing.
        Robolectric.setupService(FirebaseInstanceIDService.class).onTokenRefresh();
    }
}
