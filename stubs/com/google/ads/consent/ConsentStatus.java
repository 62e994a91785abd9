package com.google.ads.consent;

/** Stand-in for Google's consent SDK (an ad service, not rebuilt here): the consent statuses. */
public enum ConsentStatus
{
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
