/*
 * Builds, posts and cancels the app's ongoing notification for MainActivity. buildNotification
 * posts it under a fixed ID with the current project file name as text, and tapping it reopens the
 * activity through its current intent. On API 16 and later, the body is replaced by a custom
 * layout from getComplexNotificationView. Its play and stop buttons send broadcasts scoped to the
 * app that carry an actionType extra.
 */
package net.raltenix.supermidibox.utils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.File;

import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.R;

public class Notifications {
    // Unique Identification Number for the Notification.
    // We use it on Notification start, and to cancel it.
    private static final int NOTIFICATION_ID = 1;

    /**
     * Broadcast action shared by both button intents; the two buttons are told apart only by the
     * actionType extra, which holds one of the two values below.
     */
    public static final String NOTIFICATION_ACTION = "notification_action";
    public static final String NOTIFICATION_ACTION_PLAY = "play";
    public static final String NOTIFICATION_ACTION_STOP = "stop";

    @SuppressLint("InlinedApi")
    private static final String NOTIFICATION_CHANNEL_ID = "my_channel_id_01";

    public static NotificationCompat.Builder buildNotification(MainActivity mainActivity) {
        if (mainActivity != null) {
            String projectFilePath = mainActivity.getCurrentProjectFilePath();
            String projectFileName = null;
            if (projectFilePath != null) {
                // Keeps only the text after the last separator, so songs/demo.mid gives demo.mid.
                // With no separator, lastIndexOf returns -1, so the whole path is kept. A path
                // ending in a separator yields an empty name, which falls back to the app name.
                projectFileName = projectFilePath.substring(projectFilePath.lastIndexOf(File.separator) + 1);
            }
            if (projectFileName == null || projectFileName.length() == 0) {
                projectFileName = mainActivity.getString(R.string.app_name);
            }
            // Request code 1 with FLAG_UPDATE_CURRENT means a later build reuses the same
            // PendingIntent and refreshes it with the activity's current intent.
            PendingIntent contentIntent = PendingIntent.getActivity(mainActivity, 1, mainActivity.getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
            @SuppressLint("InlinedApi") NotificationCompat.Builder notification = new NotificationCompat.Builder(mainActivity, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(mainActivity.getTitle())
                .setContentText(projectFileName)
                .setTicker(mainActivity.getTitle())
                .setOngoing(true)
                .setContentIntent(contentIntent);
            // On older versions no custom view is set, and the small icon is replaced by a
            // platform icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) // API 16
            {
                notification = notification.setContent(getComplexNotificationView(mainActivity));
            } else {
                notification = notification.setSmallIcon(android.R.drawable.ic_menu_gallery);
            }
            NotificationManager notificationManager = (NotificationManager)mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under NOTIFICATION_ID replaces any earlier notification from this method
            // instead of adding another one. The returned builder lets the caller repost it.
            notificationManager.notify(NOTIFICATION_ID, notification.build());
            return notification;
        } else {
            return null;
        }
    }

    public static void cancelNotification(MainActivity mainActivity) {
        if (mainActivity != null) {
            NotificationManager notificationManager = (NotificationManager)mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // cancelAll removes every notification this app posted, not only NOTIFICATION_ID.
                notificationManager.cancelAll();
            }
        }
    }

    private static RemoteViews getComplexNotificationView(MainActivity mainActivity) {
        if (mainActivity != null) {
            RemoteViews notificationView = new RemoteViews(mainActivity.getPackageName(), R.layout.activity_main_notification);
            notificationView.setImageViewResource(R.id.logoImageView, R.mipmap.ic_launcher);
            notificationView.setTextViewText(R.id.title, mainActivity.getTitle());
            String projectFilePath = mainActivity.getCurrentProjectFilePath();
            String projectFileName = null;
            if (projectFilePath != null) {
                projectFileName = projectFilePath.substring(projectFilePath.lastIndexOf(File.separator) + 1);
            }
            if (projectFileName == null || projectFileName.length() == 0) {
                projectFileName = mainActivity.getString(R.string.app_name);
            }
            notificationView.setTextViewText(R.id.text, projectFileName);

            // stop
            Intent stopIntent = new Intent(NOTIFICATION_ACTION);
            // setPackage limits delivery of the broadcast to receivers in this app.
            stopIntent.setPackage(mainActivity.getPackageName());
            stopIntent.putExtra("actionType", NOTIFICATION_ACTION_STOP);
            PendingIntent pendingIntentStop = PendingIntent.getBroadcast(mainActivity, 0, stopIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            notificationView.setOnClickPendingIntent(R.id.stopButton, pendingIntentStop);

            //play
            Intent playIntent = new Intent(NOTIFICATION_ACTION);
            playIntent.setPackage(mainActivity.getPackageName());
            playIntent.putExtra("actionType", NOTIFICATION_ACTION_PLAY);
            // Request codes 0 and 1 keep the stop and play PendingIntents distinct. Android
            // compares PendingIntents without their extras, so with a single code both buttons
            // would share one intent.
            PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(mainActivity, 1, playIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            notificationView.setOnClickPendingIntent(R.id.playButton, pendingIntentPlay);
            return notificationView;
        } else {
            return null;
        }
    }
}
