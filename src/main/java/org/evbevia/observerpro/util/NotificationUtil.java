/*
 * Supplies the notification channel id, and on the first call in the process also registers that
 * channel on API 26 or later, named after the app. A static flag records that this first call has
 * happened.
 */
package org.evbevia.observerpro.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import org.evbevia.observerpro.R;

public class NotificationUtil {
  private static final String TAG = NotificationUtil.class.getSimpleName();

  private static final String CHANNEL_ID = TAG;
  private static boolean sChannelCreated = false;

  public static String channel(final Context context) {
    // If running on API 26 or later, create a notification channel once.
    // The channel id is returned on every API level.
    if (!sChannelCreated) {
      // Set before the API check, so on older levels this branch also runs only once, and later
      // calls go straight to returning the id.
      sChannelCreated = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        final String name = context.getString(R.string.app_name);
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                                                                          name,
                                                                          NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
      }
    }
    return CHANNEL_ID;
  }
}
