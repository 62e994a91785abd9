package com.google.ads.consent;

/** Stand-in for Google's consent SDK: reports what happens to a ConsentForm. */
public interface ConsentFormListener
{
    void onConsentFormLoaded();

    void onConsentFormOpened();

    void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    void onConsentFormError(String errorDescription);
}
