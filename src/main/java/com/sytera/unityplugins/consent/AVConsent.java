/*
 * Shows a consent form with personalized and non-personalized ad options and reports the user's
 * choice to Unity. PrepareConsentForm builds and loads the form on the UI thread. The form's
 * listener shows the form once it has loaded. On close, the listener writes the shared
 * ConsentManager.consentForPersonlisedAds flag and sends SetConsent and FormClosed messages to the
 * Unity object named AVConsent. formActive stays true from preparation until the form closes or
 * fails, so callers can avoid opening a second form.
 */
package com.sytera.unityplugins.consent;

import android.app.Activity;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.unity3d.player.UnityPlayer;

import java.net.MalformedURLException;
import java.net.URL;

public class AVConsent
{
    /**
     * Assigned only inside the UI-thread runnable, so it is null until PrepareConsentForm's
     * runnable has run.
     */
    private ConsentForm form;
    private URL privacyUrl;
    private Activity activity;
    /**
     * Set true when a form is prepared and false when it closes or errors.
     * ConsentManager.updateConsent reads it to avoid preparing a second form.
     */
    public boolean formActive = false;

    public void PrepareConsentForm(Activity act)
    {
        // Marked active before any asynchronous work, so a repeated updateConsent call that
        // arrives while the form is loading is ignored.
        formActive = true;
        activity = act;
        privacyUrl = null;

        // If the URL cannot be parsed, the exception is only printed and privacyUrl stays null
        // when the builder receives it.
        try
        {
            privacyUrl = new URL("https://studio.example/privacy.html");
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        Log.i("AVConsent", "Prepare Consent Form");

        // Building, loading and showing all happen on the UI thread, and the listener callbacks
        // below drive the rest.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                form = new ConsentForm.Builder(activity, privacyUrl)
                        .withListener(new ConsentFormListener() {

                            @Override
                            public void onConsentFormLoaded() {
                                Log.i("AVConsent", "onConsentFormLoaded - Show Form");
                                // Loading and showing are chained: form.load() at the end of the
                                // runnable leads here, so the form appears without a separate
                                // ShowForm call.
                                form.show();
                            }

                            @Override
                            public void onConsentFormOpened() {

                                Log.i("AVConsent", "onConsentFormOpened");
                            }

                            @Override
                            public void onConsentFormClosed(
                                    ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                                // A PERSONALIZED close, for example, sets the shared flag true and
                                // sends "1". Any other unlisted status sends no SetConsent, but
                                // FormClosed is still sent below.
                                if(consentStatus == ConsentStatus.PERSONALIZED)
                                {
                                    Log.i("AVConsent", "consentStatus == ConsentStatus.PERSONALIZED");
                                    ConsentManager.consentForPersonlisedAds = true;
                                    UnityPlayer.UnitySendMessage("AVConsent", "SetConsent", "1");
                                }
                                else if(consentStatus == ConsentStatus.NON_PERSONALIZED)
                                {
                                    Log.i("AVConsent", "consentStatus == ConsentStatus.NON_PERSONALIZED");
                                    ConsentManager.consentForPersonlisedAds = false;
                                    UnityPlayer.UnitySendMessage("AVConsent", "SetConsent", "0");
                                }
                                else
                                {
                                    Log.i("AVConsent", "consentStatus NOT SET");
                                }
                                UnityPlayer.UnitySendMessage("AVConsent", "FormClosed", "");
                                formActive = false;
                            }

                            @Override
                            public void onConsentFormError(String errorDescription) {

                                Log.e("AVConsent", "onConsentFormError : " + errorDescription);
                                // An error is reported to Unity as FormClosed, the same as a
                                // normal close, and formActive is cleared so a later updateConsent
                                // can prepare the form again.
                                UnityPlayer.UnitySendMessage("AVConsent", "FormClosed", "");
                                formActive = false;
                            }
                        })
                        .withPersonalizedAdsOption()
                        .withNonPersonalizedAdsOption()
                        .build();

                form.load();
            }
        });
    }

    public void ShowForm()
    {
        Log.e("AVConsent", "ShowForm");
        // Throws if form is still null, so call this only after PrepareConsentForm's runnable has
        // built the form.
        form.show();
    }
}
