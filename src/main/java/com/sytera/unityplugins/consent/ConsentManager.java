/*
 * Checks whether the user must give ad consent and relays the result to Unity. getInstance must be
 * called first: it stores the activity and publisher id in static fields and attaches a single
 * headless fragment. updateConsent then either starts a consent-info request for that publisher id
 * or, on later calls, reopens the AVConsent form. The request callback turns the stored status
 * into SetConsent and IsInEu messages, or prepares the form when no status is stored. The static
 * consentForPersonlisedAds flag, also written by AVConsent, backs canShowPersonalisedAds.
 */
package com.sytera.unityplugins.consent;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Log;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.unity3d.player.UnityPlayer;

public class ConsentManager extends Fragment{

    private static ConsentManager instance;
    private static Activity mActivity;
    private static String publisherId;
    private static AVConsent avConsent;
    /**
     * Shared with AVConsent. It stays false until a PERSONALIZED status is seen, either from the
     * stored consent info or from the form.
     */
    public static boolean consentForPersonlisedAds = false;

    /**
     * Only the first call stores root and pubId and adds the fragment. Later calls return the same
     * instance and ignore their arguments.
     */
    public static ConsentManager getInstance(Activity root, String pubId){
        Log.v("NotificationManager", "NotificationManager getInstance");
        if (instance == null){
            publisherId = pubId;
            mActivity = root;
            FragmentManager fm = root.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            instance = new ConsentManager();
            ft.add(instance, "ConsentManager");
            ft.commit();
        }
        return instance;
    }

    private void checkConsent()
    {
        try {
            ConsentInformation consentInformation = ConsentInformation.getInstance(mActivity.getApplicationContext());
            String[] publisherIds = {publisherId};
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
            {

                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                    Log.i("ConsentManager", "consent status shown");
                    // User's consent status successfully updated.
                    ConsentInformation consentInformation = ConsentInformation.getInstance(mActivity.getApplicationContext());

                    // Users outside the EEA get IsInEu "0" and no SetConsent message, which leaves
                    // consentForPersonlisedAds at its current value.
                    if(consentInformation.isRequestLocationInEeaOrUnknown())
                    {
                        if(consentStatus == ConsentStatus.PERSONALIZED)
                        {
                            Log.i("ConsentManager", "consent status PERSONALIZED");
                            consentForPersonlisedAds = true;
                            UnityPlayer.UnitySendMessage("AVConsent", "SetConsent", "1");
                        }
                        else if(consentStatus == ConsentStatus.NON_PERSONALIZED)
                        {
                            Log.i("ConsentManager", "consent status NON_PERSONALIZED");
                            consentForPersonlisedAds = false;
                            UnityPlayer.UnitySendMessage("AVConsent", "SetConsent", "0");
                        }
                        else
                        {
                            Log.i("ConsentManager", "Preparing Consent Form");
                            // A status that is neither PERSONALIZED nor NON_PERSONALIZED means no
                            // choice is stored yet, so the form is shown. avConsent is non-null
                            // here because updateConsent assigns it before calling checkConsent.
                            avConsent.PrepareConsentForm(mActivity);
                        }
                        UnityPlayer.UnitySendMessage("AVConsent", "IsInEu", "1");
                    }
                    else
                    {
                        Log.i("ConsentManager", "IS IN EU");
                        UnityPlayer.UnitySendMessage("AVConsent", "IsInEu", "0");
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {

                    System.out.println("AV CONSENT FAIL: " + errorDescription);
                    // Clearing avConsent makes the next updateConsent call retry the whole
                    // consent-info request rather than only reopening the form.
                    avConsent = null;
                    // User's consent status failed to update.
                    UnityPlayer.UnitySendMessage("AVConsent", "FormClosed", "");
                    // Errors whose text contains "Unable to resolve host" send only FormClosed.
                    // Every other failure also sends FormFailedDefault.
                    if(!errorDescription.contains("Unable to resolve host"))
                    {
                        UnityPlayer.UnitySendMessage("AVConsent", "FormFailedDefault", "");
                    }
                }
            });
        }
        catch (Exception e)
        {
            Log.e("ConsentManager", "failed opening consent" + e.toString() );
        }
    }

    public void updateConsent()
    {
        Log.i("ConsentManager", "calling updateConsent");

        if(avConsent == null)
        {
            Log.i("ConsentManager", "creating new consent");
            // avConsent must exist before checkConsent runs, because the request callback may call
            // avConsent.PrepareConsentForm.
            avConsent = new AVConsent();
            checkConsent();
            return;
        }
        else
        {
            // Later calls reopen the form so the user can change a stored choice, unless a form is
            // already active.
            if(avConsent.formActive == false)
            {
                Log.i("ConsentManager", "consent already exists, preparing consent again");
                avConsent.PrepareConsentForm(mActivity);
            }
        }
    }

    public boolean canShowPersonalisedAds()
    {
        return consentForPersonlisedAds;
    }
}
