/*
 * Headless fragment that schedules, cancels and reads back local notifications and opens store
 * pages. getInstance must run first: it stores the activity that every other method uses and
 * creates the notification channel that AlarmReceiver posts to. startNotification sets a wakeup
 * alarm whose broadcast reaches AlarmReceiver. clearNotifications cancels those alarms by request
 * code. fromNotification reads the NotificationId that AlarmReceiver put on the app's launch
 * intent.
 */
package com.sytera.unityplugins.notifications;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

public class NotificationManager extends Fragment {


    /**
     * Shared with AlarmReceiver, which posts every notification to this channel id.
     */
    public static final String CHANNEL_ID = "1";
    private static NotificationManager instance;
    private static Activity mActivity;

    public static NotificationManager getInstance(Activity root){
        Log.v("NotificationManager", "NotificationManager getInstance");
        // Only the first call stores root and creates the channel. setup reads the static
        // mActivity, so it can run before the transaction commits.
        if (instance == null){
            mActivity = root;
            FragmentManager fm = root.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            instance = new NotificationManager();
            ft.add(instance, "NotificationManager");
            instance.setup();
            ft.commit();
        }
        return instance;
    }

    private void setup()
    {
        createNotificationChannel(mActivity.getApplicationContext());
    }

    /**
     * Cancels the alarms for offsets 0 to 3 only, which are request codes 192834 to 192837. An
     * alarm scheduled with a larger offset stays set.
     */
    public void clearNotifications()
    {
        // alarms are registered with request codes 192834 + offset
        for(int i = 0; i < 4; i++)
        {
            System.out.println("notification cancel");

            AlarmManager am = (AlarmManager) mActivity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent in = new Intent(mActivity, AlarmReceiver.class);
            // Cancel only matches if the PendingIntent equals the scheduled one: same receiver
            // class, same request code and same mutability flag. Extras are not part of the match.
            PendingIntent pi = PendingIntent.getBroadcast(mActivity, 192834 + i, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try
            {
                // A failed cancel is ignored so the loop still tries the remaining offsets.
                am.cancel(pi);
            }
            catch (Exception ex)
            {

            }
        }
    }

    /**
     * timeTxt is the fire time in whole seconds since the epoch. It is parsed as a long and
     * multiplied by 1000 for AlarmManager, so "90" becomes 90000 ms. Non-numeric text throws
     * NumberFormatException. offset selects the alarm slot and is also stored as NotificationId.
     */
    public void startNotification(String timeTxt, String title, String contents, int offset, int style)
    {
        System.out.println("notification start");


        long time = Long.parseLong(timeTxt);
        Intent alarmIntent = new Intent(mActivity, AlarmReceiver.class);
        alarmIntent.putExtra("title", title);
        alarmIntent.putExtra("message", contents);
        alarmIntent.putExtra("type", style);
        alarmIntent.putExtra("NotificationId", offset);

        Log.v("UNITY", "setting up notification with notification ID: " + alarmIntent.getExtras().getInt("NotificationId"));

        // Request code 192834 + offset keys the alarm. Scheduling the same offset again replaces
        // the earlier alarm and, through FLAG_UPDATE_CURRENT, its extras, while different offsets
        // coexist.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, 192834 + offset, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at a wall-clock time and wakes the device if it is asleep.
        am.set(AlarmManager.RTC_WAKEUP, 1000 * time, pendingIntent);

    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = android.app.NotificationManager.IMPORTANCE_MAX;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            android.app.NotificationManager notificationManager = context.getSystemService(android.app.NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the NotificationId from the activity's current intent, or -1 when there is none. The
     * extra is removed after reading, so the same launch is reported only once.
     */
    public int fromNotification()
    {
        int index = -1;
        if(mActivity.getIntent() != null)
        {
            if(mActivity.getIntent().getExtras() != null)
            {
                if(mActivity.getIntent().getExtras().containsKey("NotificationId"))
                {
                    index = mActivity.getIntent().getExtras().getInt("NotificationId");
                    Log.v("UNITY", "getting from notification with notification ID: " + index);
                    mActivity.getIntent().removeExtra("NotificationId");
                }
            }
        }
        return index;
    }

    /**
     * Tries the market: URI first and falls back to the web store page. If no app can handle
     * either, a short toast is shown instead.
     */
    public void openStoreToRate()
    {
        // open to game
        try
        {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + mActivity.getPackageName())));
        }
        catch (ActivityNotFoundException anfe)
        {
            try
            {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getPackageName())));
            }
            catch (ActivityNotFoundException anfe2)
            {
                Toast.makeText(mActivity, "You don't have any app that can open this link", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Uses the same fallback chain as openStoreToRate, but for the package id given in appId.
     */
    public void openStoreToApp(String appId) // you go to a different app
    {
        try
        {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appId)));
        }
        catch (ActivityNotFoundException anfe)
        {
            try
            {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + appId)));
            }
            catch (ActivityNotFoundException anfe2)
            {
                Toast.makeText(mActivity, "You don't have any app that can open this link", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
