/*
 * Loads and shows a full-screen interstitial ad through the Google Mobile Ads SDK, and pauses
 * AudioService while the ad is on screen. isAvailable makes a new InterstitialAd for the unit id
 * and, if it is not loaded, attaches a listener and starts loading it. tryShow displays the ad
 * only once it has loaded. The pause-and-resume handoff uses static fields in
 * InterstitialHelperBase (appContext, pendingResume, pendingAudioItem, awaitingItem): tryShow sets
 * them and the onAdClosed callback reads and clears them.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {

    /**
     * Current ad, or null after it closes or fails to load, and after load() or onDismissed();
     * isLoaded and tryShow both treat null as not ready.
     */
    InterstitialAd ad;
    private String adUnitId;

    public AdMobInterstitial(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Adds each id in list order. When the list is empty, or the builder is null, the builder is
     * returned untouched; the null check must stay first, because testDevices is dereferenced only
     * when the builder is non-null.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDevices) {
        if (builder != null && !testDevices.isEmpty()) {
            for (int i = 0; i < testDevices.size(); i++) {
                builder.addTestDevice(testDevices.get(i));
            }
        }
        return builder;
    }

    /**
     * Registers one fixed test device, then a comma-separated list. The regex also trims spaces
     * around each comma, so "X , Y" splits into ["X", "Y"].
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        String[] testDeviceIds = "C39203941AC786B976B85F06ACEB89BE,5444FE11789FF7333B9F56DB9EC0C446,390628E1FDFD79E35567637E2603A8EB,EED192D773A9B7436C3A9A743587FA4D,622AA3C27ADCC76B9ABFE62D22F8D4EF,2286CDC2A13EC017EDC99FCD411F0C92,40B1500D2CDD19C0520EF1919AB29C70,E43A84FAA5F4D1437B4F711DB66BCD5E,C59B8D0CED3705D8942A7832FB2A3C28".split("\\s*,\\s*");
        builder = addTestDevices(builder, Arrays.asList(testDeviceIds));

        boolean hasExtraTestDevices = "".isEmpty() ? false : true;
        if (hasExtraTestDevices) {
            String extraTestDevices = "";
            builder = addTestDevices(builder, extraTestDevices.isEmpty() ? new ArrayList<String>() : Arrays.asList(extraTestDevices.split("\\s*,\\s*")));
        }

        return builder.build();
    }

    @Override
    protected int getState() {
        return AdNetworks.ADMOB;
    }

    /**
     * Returns false only for a null activity. Otherwise it replaces any earlier ad with a new one
     * built on the application context. True means an ad object exists, not that it is ready;
     * loading is asynchronous and isLoaded reports readiness.
     */
    @Override
    protected boolean isAvailable(Activity activity) {
        if (activity == null) {
            return false;
        }

        ad = new InterstitialAd(activity.getApplicationContext());
        ad.setAdUnitId(adUnitId);

        if (null == ad) {
            return false;
        }

        if (!ad.isLoaded()) {
            AdRequest request = buildAdRequest();
            // Both callbacks null the ad, so the next isAvailable call starts over with a new
            // instance.
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    ad = null;
                    Context context = InterstitialHelperBase.appContext;
                    // Resume the audio that was paused while the ad was shown
                    if (context != null && InterstitialHelperBase.pendingResume) {
                        InterstitialHelperBase.unregisterReceiver(context);
                        if (InterstitialHelperBase.pendingAudioItem != null) {
                            Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.audio.action.PLAY_IF_PAUSED",
                                    null, context, AudioService.class);
                            intent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUDIO_ITEM",
                                    InterstitialHelperBase.pendingAudioItem);
                            context.startService(intent);
                            InterstitialHelperBase.pendingAudioItem = null;
                        } else {
                            InterstitialHelperBase.awaitingItem = false;
                        }
                    }
                    InterstitialHelperBase.appContext = null;
                    onStopped();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    ad = null;
                    onDestroyed();
                }
            });
            ad.loadAd(request);
        }

        return true;
    }

    @Override
    protected boolean isLoaded() {
        return null != ad && ad.isLoaded();
    }

    @Override
    protected boolean tryShow(Activity activity) {
        if (null == ad || !ad.isLoaded()) {
            return false;
        }

        // Holds the activity until onAdClosed sets it back to null.
        appContext = activity;
        registerReceiver(activity);
        awaitingItem = true;

        Intent intent = new Intent("com.dj.dalinda.tiktok.original.mix.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
        pendingResume = activity.startService(intent) != null;

        if (!pendingResume) {
            appContext = null;
            awaitingItem = false;
            unregisterReceiver(activity);
        }

        ad.show();
        return true;
    }

    @Override
    protected void load() {
        if (ad != null) {
            ad = null;
        }
    }

    @Override
    protected void onDismissed() {
        if (ad != null) {
            ad = null;
        }
    }
}
