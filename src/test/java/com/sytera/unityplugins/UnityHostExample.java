/*
 * Plays one session of the game against the plug-in under Robolectric. It runs a consent update
 * and answers its form, if one is shown, from the choice property. It then schedules notifications
 * from the notifications property, fires the earliest alarm and hands that notification's tap
 * intent back to the game activity. Last, it clears the alarms and opens both store links. The
 * main looper is idled after each step because the answers arrive as posted messages.
 */
package com.sytera.unityplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sytera.unityplugins.consent.ConsentManager;
import com.sytera.unityplugins.notifications.NotificationManager;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the game's C# script (Unity's side) against the plug-in, with Robolectric as Android.
 * Run: mvn -q test -Dtest=UnityHostExample [-Dpub=...] [-Dchoice=...] [-Dnotifications=...] [-DappId=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run()
    {
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = game.get();

        ConsentManager consent = ConsentManager.getInstance(activity, System.getProperty("pub", "pub-1234567890123456"));
        consent.updateConsent();
        idle();
        // No dialog, or one that is no longer showing, means the update ended without a form, for
        // example because a status was already stored, so nothing is answered.
        Dialog form = ShadowDialog.getLatestDialog();
        if (form != null && form.isShowing())
        {
            String choice = System.getProperty("choice", "personalized");
            System.out.println("Consent form shown; the user chooses: " + choice);
            // Any choice other than none and personalized, such as non, clicks the negative
            // button, which the consent form turns into NON_PERSONALIZED; none cancels the dialog,
            // which reports UNKNOWN.
            if (choice.equals("none"))
            {
                form.cancel();
            }
            else
            {
                ((AlertDialog) form).getButton(choice.equals("personalized")
                        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            idle();
        }
        System.out.println("canShowPersonalisedAds() = " + consent.canShowPersonalisedAds());

        NotificationManager notifications = NotificationManager.getInstance(activity);
        idle();
        // Entries are split on ';' and fields on '|', which split needs escaped because it takes a
        // regex. The first field is in seconds, so 1700000000 sets an alarm at 1700000000000 ms,
        // and the fourth is the offset that the tap returns as NotificationId.
        for (String given : System.getProperty("notifications",
                "1700003600|Daily bonus|Your bonus is ready|1|2;1700000000|Lives full|Come back and play|0|2").split(";"))
        {
            String[] field = given.split("\\|");
            notifications.startNotification(field[0], field[1], field[2], Integer.parseInt(field[3]), Integer.parseInt(field[4]));
        }
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm earliest = alarms.peekNextScheduledAlarm();
        System.out.println("Alarms set: " + alarms.getScheduledAlarms().size() + "; firing the one at " + earliest.getTriggerAtMs() + " ms");
        alarms.fireAlarm(earliest);
        idle();

        // Id 0 is looked up whatever the fired entry's offset was, just as NotificationManagerTest
        // does for offset 2.
        Notification posted = shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getNotification(0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        System.out.println("Posted: title=" + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ", text=" + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + ", channel=" + posted.getChannelId()
                + ", tap NotificationId=" + tap.getIntExtra("NotificationId", -1));
        game.newIntent(tap);
        // The first call reports the tap's offset and the second gives -1, because the value is
        // reported only once.
        System.out.println("fromNotification() = " + notifications.fromNotification() + ", then " + notifications.fromNotification());

        notifications.clearNotifications();
        System.out.println("Alarms left after clearNotifications(): " + alarms.getScheduledAlarms().size());

        notifications.openStoreToRate();
        System.out.println("openStoreToRate() started: " + shadowOf(activity).getNextStartedActivity().getDataString());
        notifications.openStoreToApp(System.getProperty("appId", "com.example.othergame"));
        System.out.println("openStoreToApp() started: " + shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
