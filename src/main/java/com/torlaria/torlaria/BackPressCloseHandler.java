/*
 * Asks for a second back press within two seconds before finishing the activity. The first press,
 * or any press after that window, only stores the time and shows a toast.
 */
package com.torlaria.torlaria;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

// 뒤로 버튼을 두 번 눌렀을 때 종료되도록 처리
public class BackPressCloseHandler {

    private static final long CLOSE_WINDOW_MS = 2000;

    private long backKeyPressedTime = 0;
    private Activity activity;

    public BackPressCloseHandler(Activity context) {
        this.activity = context;
    }

    public void onBackPressed() {
        long now = SystemClock.uptimeMillis();
        // A zero time means no earlier press. Example: a press at 10000 and the next at 11500
        // gives 11500 <= 12000, so the activity finishes; a next press at 12500 starts a new
        // window instead.
        if (backKeyPressedTime > 0 && now <= backKeyPressedTime + CLOSE_WINDOW_MS) {
            activity.finish();
            return;
        }
        backKeyPressedTime = now;
        Toast.makeText(activity, "'뒤로' 버튼을 한 번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
    }
}
