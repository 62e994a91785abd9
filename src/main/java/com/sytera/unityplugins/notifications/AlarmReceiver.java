/*
 * Turns a scheduled alarm broadcast into a visible notification.
 * NotificationManager.startNotification schedules the broadcast with title, message, type and
 * NotificationId extras. onReceive picks a builder by API level. Both builders read those extras,
 * build a launch intent for this app carrying the NotificationId, and post a high-priority
 * notification on NotificationManager.CHANNEL_ID with a custom sound. Tapping the notification
 * reopens the app, where NotificationManager.fromNotification reads the id back.
 */
package com.sytera.unityplugins.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {

    private final int BIG_PIC_STYLE = 0;
    private final int MEDIA_STYLE = 1;
    private final int BIG_TEXT_STYLE = 2;


    @Override
    public void onReceive(Context context, Intent intent) {

        int type = (int) intent.getExtras().get("type");

        // On API 21 and above the big-text style is used; older devices get the plain notification
        // with no style.
        if(Build.VERSION.SDK_INT >= 21 )
        {
            showBigTextStyleNotification(context, intent);
        }
        else
        {
            //no style
            showNotification(context, intent);
        }
    }


    /**
     * Reads the title, message and NotificationId extras. A missing title or message gives null
     * text, and a missing NotificationId reads as 0.
     */
    private void showNotification(Context context, Intent intent)
    {
        System.out.println("starting notification in alarmreceiver");

        String appPackageName = context.getPackageName();
        final PackageManager pm = context.getPackageManager();

        String message = (String)intent.getExtras().get("message");
        int notificationId = intent.getExtras().getInt("NotificationId");

        // getLaunchIntentForPackage gives the app's launcher activity. CLEAR_TOP with SINGLE_TOP
        // brings an existing instance of that activity forward instead of stacking a new one.
        Intent notificationIntent = pm.getLaunchIntentForPackage(appPackageName);
        notificationIntent.putExtra("NotificationId", notificationId);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels the content intent of any earlier
        // notification built here. Only the newest notification's tap therefore launches the app
        // with its NotificationId.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = (String)intent.getExtras().get("title");

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, NotificationManager.CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notif)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(Uri.parse("android.resource://"
                        + context.getPackageName() + "/" + R.raw.balloonpop))
                .setColor(0xf45fb2ff);

        android.app.NotificationManager mgr = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification is posted with id 0, so a new one replaces any notification from this
        // receiver still showing. The NotificationId travels only in the launch intent.
        mgr.notify(0, b.build());
    }

    private void showMediaStyleNotification(Context context, Intent intent)
    {
    }

    private void showBigPictureStyleNotification(Context context, Intent intent)
    {
    }

    /**
     * Builds the same notification as showNotification, adding a BigTextStyle that sets only the
     * expanded title.
     */
    private void showBigTextStyleNotification(Context context, Intent intent)
    {
        System.out.println("starting notification in alarmreceiver");

        String appPackageName = context.getPackageName();
        final PackageManager pm = context.getPackageManager();

        String message = (String)intent.getExtras().get("message");
        int notificationId = intent.getExtras().getInt("NotificationId");

        Intent notificationIntent = pm.getLaunchIntentForPackage(appPackageName);
        notificationIntent.putExtra("NotificationId", notificationId);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = (String)intent.getExtras().get("title");

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, NotificationManager.CHANNEL_ID)

                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(title))
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notif)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(Uri.parse("android.resource://"
                        + context.getPackageName() + "/" + R.raw.balloonpop))
                .setColor(0xf45fb2ff);

        android.app.NotificationManager mgr = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // As in showNotification, the fixed id 0 makes each new notification replace the previous
        // one.
        mgr.notify(0, b.build());
    }
}
