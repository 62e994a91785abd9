/*
 * Unlike Google's consent SDK, which asks its server, the update here only checks for a network
 * and the pub- id format before returning the stored status. The EEA answer comes from the
 * network's country code instead of the server's reply.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Google's consent SDK (an ad service, not rebuilt here). Keeps the consent status in
 * the app's SharedPreferences and answers on the main looper, as the service does.
 */
public class ConsentInformation
{
    private static final List<String> EEA = Arrays.asList("at", "be", "bg", "hr", "cy", "cz", "dk",
            "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt",
            "ro", "sk", "si", "es", "se", "is", "li", "no");

    private final Context context;

    private ConsentInformation(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static ConsentInformation getInstance(Context context)
    {
        return new ConsentInformation(context);
    }

    static boolean isOnline(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private SharedPreferences preferences()
    {
        return context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isOnline(context))
            {
                listener.onFailedToUpdateConsentInfo("Unable to resolve host: no network connection");
                return;
            }
            for (String id : publisherIds)
            {
                if (id == null || !id.matches("pub-[0-9]+"))
                {
                    listener.onFailedToUpdateConsentInfo("Invalid publisher id: " + id);
                    return;
                }
            }
            listener.onConsentInfoUpdated(ConsentStatus.valueOf(
                    preferences().getString("status", ConsentStatus.UNKNOWN.name())));
        });
    }

    /** True when the network's country is in the EEA or unknown. */
    public boolean isRequestLocationInEeaOrUnknown()
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm.getNetworkCountryIso();
        return country == null || country.isEmpty() || EEA.contains(country.toLowerCase());
    }

    public void setConsentStatus(ConsentStatus status)
    {
        preferences().edit().putString("status", status.name()).apply();
    }
}
