/*
 * Handles incoming Firebase Cloud Messaging data messages by reading fixed keys from the data map,
 * posting a notification that reopens MainActivity with a link URL and three category extras, and
 * then broadcasting a launcher badge-count update. Every field comes from getData(), so a key
 * missing from the payload arrives as null and is passed on as null. Every notification is posted
 * with id 0, so each new message replaces the one before it. The badge step looks up this app's
 * launcher activity through PackageManager and sends a broadcast that only launchers listening for
 * that action act on.
 */
package com.torlaria.torlaria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

public class FireBaseMessagingService1 extends FirebaseMessagingService {

    private static final String TAG = "FBMessagingService1";

    int    badge_count = 0;

    public FireBaseMessagingService1() {}

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // The payload is logged only when the data map has entries, but the reads below run either
        // way and yield nulls on an empty map.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        String title    = remoteMessage.getData().get("title");
        String body     = remoteMessage.getData().get("message");
        String sound    = remoteMessage.getData().get("sound");
        String badge    = remoteMessage.getData().get("badge");
        String uid      = remoteMessage.getData().get("uid");
        String WriterName = remoteMessage.getData().get("WriterName");
        String LinkUrl  = remoteMessage.getData().get("LinkUrl");
        String cate1    = remoteMessage.getData().get("cate1");
        String cate2    = remoteMessage.getData().get("cate2");
        String cate3    = remoteMessage.getData().get("cate3");

        Log.d(TAG, "title : " + title);
        Log.d(TAG, "message : " + body);
        Log.d(TAG, "sound : " + sound);
        Log.d(TAG, "badge : " + badge);
        Log.d(TAG, "uid : " + uid);
        Log.d(TAG, "WriterName : " + WriterName);
        Log.d(TAG, "LinkUrl : " + LinkUrl);
        Log.d(TAG, "Cate1 : " + cate1);
        Log.d(TAG, "Cate2 : " + cate2);
        Log.d(TAG, "Cate3 : " + cate3);

        // The notification is posted before the badge update, so a failure while parsing the badge
        // still leaves the notification shown.
        sendNotification(title, body, LinkUrl, cate1, cate2, cate3);

        // A non-empty badge is parsed with Integer.parseInt: "5" gives 5, while a non-numeric
        // value throws NumberFormatException out of this method. A missing or empty badge sends 0,
        // which resets the count.
        if (badge != null && badge.length() > 0 ) {
            setBadge(this, Integer.parseInt(badge));
        } else {
            setBadge(this, 0);
        }
    }

    public void FuncSetBadge() {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
    }

    /**
     * Puts the count, this package name and the launcher class name into the broadcast extras. If
     * no launcher activity is found, it logs and returns without broadcasting.
     */
    public static void setBadge(Context context, int count){
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            Log.e("classname", "null");
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    public static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Queries every launcher activity on the device and returns the first whose package
        // matches this app's, compared case-insensitively, or null if none matches.
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    private void handleNowOrg() {
        Log.d(TAG, "Short lived task is done.");
    }


    private void handleNow(RemoteMessage remoteMessage) {
        Log.d(TAG, "Short lived task is done.");

        String title    = remoteMessage.getNotification().getTitle();
        String body     = remoteMessage.getData().get("body");
        String sound    = remoteMessage.getData().get("sound");
        String badge    = remoteMessage.getData().get("badge");
        String uid      = remoteMessage.getData().get("uid");
        String WriterName = remoteMessage.getData().get("WriterName");
        String LinkUrl  = remoteMessage.getData().get("LinkUrl");

    }

    private NotificationManager notifManager;
    private void sendNotification(String title, String messageBody, String linkUrl, String cate1, String cate2, String cate3) {
        Intent intent = new Intent(this, MainActivity.class);

        // The same bundle supplies the extras for both the Android 8.0+ branch and the older
        // branch, so both open MainActivity with identical url and category values.
        Bundle mBundle = new Bundle();
        mBundle.putString("url", linkUrl); // 링크 주소
        mBundle.putString("cate1", cate1);
        mBundle.putString("cate2", cate2);
        mBundle.putString("cate3", cate3);
        intent.putExtras(mBundle);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // With a fixed channel id, the channel is created once, and its name is the title of
        // whichever message arrived first. After that, the system keeps its settings, and later
        // messages do not change them.
        String channelId = "torlaria";

        // The manager is fetched lazily and cached in the field for later calls on the same
        // service instance.
        if (notifManager == null) {
            notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder builder;
        Notification mNotification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 이상의 경우 -------------------------------------------------------------------------
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // getNotificationChannel returns null until the channel has been created, which is the
            // only case where a new channel is built here.
            NotificationChannel mChannel = notifManager.getNotificationChannel(channelId);

            if (mChannel == null) {
                mChannel = new NotificationChannel(channelId, title, importance);

                mChannel.enableVibration(true);
                // Values alternate between wait and vibrate durations in milliseconds, starting
                // with a wait: 100 ms off, 200 ms on, 300 ms off, and so on, for 2800 ms in total.
                long[] vibrationPattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
                mChannel.setVibrationPattern(vibrationPattern);

                notifManager.createNotificationChannel(mChannel);

            }

            builder = new NotificationCompat.Builder(this, channelId);
            Intent notificationIntent = new Intent(this, MainActivity.class);

            notificationIntent.putExtras(mBundle);
            // With CLEAR_TOP and SINGLE_TOP, an already visible MainActivity receives the intent
            // through onNewIntent instead of being recreated, and activities above it are
            // finished.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and overwrites
            // its extras with the latest message. FLAG_ONE_SHOT lets it fire only once.
            PendingIntent pendingIntent1 = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // On Android 8.0 and later, the channel's settings control sound, vibration and
            // importance, so the defaults and vibration set on this builder do not override them.
            builder.setContentTitle(title)  // required
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)   // required
                    .setContentText(messageBody) // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent1)
                    .setTicker(messageBody)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
            ;

        } else {
            // Android 8.0 미만의 경우 --------------------------------------------------------------------
            builder = new NotificationCompat.Builder(this, channelId);
            Intent notificationIntent = new Intent(this, MainActivity.class);

            notificationIntent.putExtras(mBundle);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent1 = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // Before Android 8.0 there are no channels, so high priority together with the default
            // sound and vibration is what makes the notification intrusive here.
            builder.setContentTitle(title)  // required
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)   // required
                    .setContentText(messageBody) // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent1)
                    .setTicker(messageBody)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    // 우선순위
                    .setPriority(Notification.PRIORITY_HIGH)
            ;

        }

        mNotification = builder.build();
        // Using id 0 means each call replaces the currently shown notification from this app
        // instead of adding another one.
        notifManager.notify(0, mNotification);


    }//sendNotification


}
