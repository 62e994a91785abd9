/*
 * Checks NotificationManager, a singleton that getInstance attaches to the activity as a fragment,
 * against Robolectric's alarm, notification and package manager shadows. The tests cover the
 * channel it creates and the one alarm kept per offset. They also check that a fired alarm posts a
 * notification whose tap reopens the game and is reported once by fromNotification. Further tests
 * cover clearNotifications and the fallbacks behind the store links. setUp clears the static
 * singleton and idles the looper, so the fragment and channel are in place before any test looks
 * for them.
 */
package com.sytera.unityplugins.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest
{
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception
    {
        // The singleton lives in a static field, which Robolectric keeps between tests.
        Field instance = NotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The controller is kept so that a test can hand the activity a new intent.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        manager = NotificationManager.getInstance(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms()
    {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    @Test
    public void getInstanceAddsFragmentAndChannel()
    {
        assertSame(manager, activity.getFragmentManager().findFragmentByTag("NotificationManager"));
        assertSame(manager, NotificationManager.getInstance(activity));
        NotificationChannel channel = activity.getSystemService(android.app.NotificationManager.class)
                .getNotificationChannel("1");
        assertEquals(activity.getString(R.string.channel_name), channel.getName());
        assertEquals(activity.getString(R.string.channel_description), channel.getDescription());
    }

    @Test
    public void startNotificationSetsOneAlarmPerOffset()
    {
        // Offsets 0, 1 and 0 leave two alarms. The third call's alarm has the same request code as
        // the first, 192834 + 0, so it replaces it; the checks below then see its 1900000000 s as
        // 1900000000000 ms and its New text.
        manager.startNotification("1700000000", "First", "Old text", 0, 2);
        manager.startNotification("1800000000", "Second", "Text", 1, 2);
        manager.startNotification("1900000000", "First again", "New text", 0, 2);

        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ScheduledAlarm alarm : scheduled)
        {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // Each alarm targets AlarmReceiver and carries its offset as NotificationId, which
            // ties the alarm to its request code.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
            int offset = intent.getIntExtra("NotificationId", -1);
            assertEquals(192834 + offset, shadowOf(alarm.operation).getRequestCode());
            assertTrue(shadowOf(alarm.operation).isImmutable()); // Android 12+ refuses a flagless one once targetSdk is 31+
            assertEquals(offset == 0 ? 1900000000000L : 1800000000000L, alarm.getTriggerAtMs());
            assertEquals(offset == 0 ? "New text" : "Text", intent.getStringExtra("message"));
        }
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensTheGame() throws Exception
    {
        // Offset 2 goes into the tap intent, while the notification itself is read back below
        // under id 0.
        manager.startNotification("1700000000", "Lives", "Your lives are full", 2, 2);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(activity.getSystemService(android.app.NotificationManager.class))
                .getNotification(0);
        // Channel 1 is the one that getInstance creates.
        assertEquals("1", notification.getChannelId());
        assertEquals("Lives", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your lives are full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(R.drawable.ic_notif, notification.getSmallIcon().getResId());
        // From API 26 the support library leaves the sound to the channel; the sound's resource must open.
        assertTrue(activity.getResources().openRawResource(R.raw.balloonpop).read() >= 0);

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // Gives -1 before any tap, then the offset once after the tap intent reaches the activity,
        // then -1 again.
        assertEquals(-1, manager.fromNotification());
        controller.newIntent(tap);
        assertEquals(2, manager.fromNotification());
        assertEquals(-1, manager.fromNotification());
    }

    @Test
    public void clearNotificationsCancelsOffsetsZeroToThree()
    {
        // With offsets 0, 3 and 4, only the alarm for 4, with request code 192838, survives the
        // clear.
        for (int offset : new int[] {0, 3, 4})
        {
            manager.startNotification("1700000000", "Title", "Text", offset, 2);
        }
        manager.clearNotifications();
        List<ScheduledAlarm> left = alarms().getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(192834 + 4, shadowOf(left.get(0).operation).getRequestCode());
    }

    private void handle(String uri)
    {
        // Makes a VIEW intent for exactly this URI resolve to an activity, as if a store app were
        // installed.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private String startedUri()
    {
        Intent started = shadowOf(activity).getNextStartedActivity(); // the latest first
        return started == null ? null : started.getDataString();
    }

    @Test
    public void storeOpensMarketThenWebPageThenToast()
    {
        // With activity checks on, Robolectric throws ActivityNotFoundException for a start that
        // nothing resolves. So, with no handler, both calls end in the toast, one toast each.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        manager.openStoreToRate();
        manager.openStoreToApp("com.other.game");
        assertNull(startedUri());
        assertEquals("You don't have any app that can open this link", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());

        // The web page is the fallback; once the market is handled too, it is opened instead.
        for (String page : new String[] {"http://play.google.com/store/apps/details?id=", "market://details?id="})
        {
            handle(page + activity.getPackageName());
            handle(page + "com.other.game");
            manager.openStoreToRate();
            manager.openStoreToApp("com.other.game");
            // Each pass starts two activities and startedUri reads the newest first, so the URI
            // from openStoreToApp comes out before the one from openStoreToRate.
            assertEquals(page + "com.other.game", startedUri());
            assertEquals(page + activity.getPackageName(), startedUri());
        }
    }
}
