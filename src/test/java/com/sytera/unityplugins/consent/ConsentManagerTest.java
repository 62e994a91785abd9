/*
 * Checks ConsentManager against the consent SDK classes under stubs. It covers how a stored
 * status, the EEA check, the form and failed updates turn into messages for the game's AVConsent
 * object, and what canShowPersonalisedAds then reports. setUp clears the static singleton and
 * state and empties the recorded messages, so each test starts from nothing. Tests steer the
 * outcome through the stored status, the network country and the active network, and they idle the
 * looper after each call.
 */
package com.sytera.unityplugins.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest
{
    private UnityPlayerActivity activity;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception
    {
        // The singleton and its state live in static fields, which Robolectric keeps between tests.
        for (String name : new String[] {"instance", "avConsent"})
        {
            Field field = ConsentManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // This static flag is reset as well, because storedNonPersonalizedChoiceIsSent sets it to
        // true and static state outlives each test.
        ConsentManager.consentForPersonlisedAds = false;
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Saved so that setOnline(true) can put the default network back after setOnline(false)
        // has replaced it with null.
        network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ConsentManager updateConsent(String publisherId)
    {
        ConsentManager manager = ConsentManager.getInstance(activity, publisherId);
        manager.updateConsent();
        idle();
        return manager;
    }

    private void assertMessages(String... expected)
    {
        // Messages pile up during a test and are compared in order as one whole list, so each
        // later check repeats the earlier ones.
        assertEquals(Arrays.asList(expected), UnityPlayer.messages);
    }

    private AlertDialog shownForm()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private void setOnline(boolean online)
    {
        shadowOf(activity.getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(online ? network : null);
    }

    @Test
    public void storedChoiceIsSentWithoutForm()
    {
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
        ConsentManager manager = updateConsent("pub-1234567890123456");
        // The country is left at Robolectric's default, which ConsentInformation counts as EEA or
        // unknown, hence IsInEu(1). The stored status is sent before it, and no form opens.
        assertMessages("AVConsent.SetConsent(1)", "AVConsent.IsInEu(1)");
        assertTrue(manager.canShowPersonalisedAds());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void storedNonPersonalizedChoiceIsSent()
    {
        // Starts true to prove that a stored NON_PERSONALIZED status turns it off.
        ConsentManager.consentForPersonlisedAds = true;
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        ConsentManager manager = updateConsent("pub-1234567890123456");
        assertMessages("AVConsent.SetConsent(0)", "AVConsent.IsInEu(1)");
        assertFalse(manager.canShowPersonalisedAds());
    }

    @Test
    public void outsideEeaOnlyReportsIt()
    {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
        ConsentManager manager = updateConsent("pub-1234567890123456");
        // Outside the EEA only the location is sent, with no SetConsent, and personalised ads stay
        // off although PERSONALIZED is stored.
        assertMessages("AVConsent.IsInEu(0)");
        assertFalse(manager.canShowPersonalisedAds());
    }

    @Test
    public void unknownStatusInEeaShowsFormAndSendsTheChoice()
    {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
        ConsentManager manager = updateConsent("pub-1234567890123456");
        // An unknown status in the EEA sends only the location until the user answers the form.
        assertMessages("AVConsent.IsInEu(1)");

        shownForm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertMessages("AVConsent.IsInEu(1)", "AVConsent.SetConsent(1)", "AVConsent.FormClosed()");
        assertTrue(manager.canShowPersonalisedAds());

        // The closed form no longer blocks a new one, which sends the other choice.
        manager.updateConsent();
        idle();
        shownForm().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertMessages("AVConsent.IsInEu(1)", "AVConsent.SetConsent(1)", "AVConsent.FormClosed()",
                "AVConsent.SetConsent(0)", "AVConsent.FormClosed()");
        assertFalse(manager.canShowPersonalisedAds());
    }

    @Test
    public void activeFormBlocksAnotherUntilClosedOrFailed()
    {
        ConsentManager manager = updateConsent("pub-1234567890123456");
        AlertDialog form = shownForm();
        manager.updateConsent();
        idle();
        // A form that is still showing keeps a second update from opening another one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        form.cancel();
        idle();
        assertMessages("AVConsent.IsInEu(1)", "AVConsent.FormClosed()");

        setOnline(false);
        manager.updateConsent();
        idle();
        // Offline, the update fails, which still sends FormClosed, and a new form is opened only
        // once the network is back.
        assertMessages("AVConsent.IsInEu(1)", "AVConsent.FormClosed()", "AVConsent.FormClosed()");
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        setOnline(true);
        manager.updateConsent();
        idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void failedUpdateIsReportedAndAskedAgain()
    {
        setOnline(false);
        // Offline, ConsentInformation fails on the network check before it looks at the id, so
        // only FormClosed is sent. Online, the id check fails, which sends FormClosed and then
        // FormFailedDefault.
        ConsentManager manager = updateConsent("not-a-publisher");
        assertMessages("AVConsent.FormClosed()");

        setOnline(true);
        manager.updateConsent();
        idle();
        assertMessages("AVConsent.FormClosed()", "AVConsent.FormClosed()", "AVConsent.FormFailedDefault()");
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void preparedFormIsShownAgain()
    {
        // AVConsent is driven directly here: PrepareConsentForm opens the form once the looper
        // runs, and ShowForm opens it again without idling.
        AVConsent consent = new AVConsent();
        consent.PrepareConsentForm(activity);
        idle();
        shownForm().cancel();
        idle();

        consent.ShowForm();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        shownForm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertMessages("AVConsent.FormClosed()", "AVConsent.SetConsent(1)", "AVConsent.FormClosed()");
        // The click stores the choice under status in the consent preferences, which is where
        // ConsentInformation keeps it.
        assertEquals("PERSONALIZED", activity.getSharedPreferences("consent", 0).getString("status", null));
    }
}
