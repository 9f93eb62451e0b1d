package com.dj.dalinda.tiktok.original.mix;

/** Ad networks an interstitial helper reports as its state. */
final class AdNetworks {
    static final int ADMOB = InterstitialState.SHOWING;

    private AdNetworks() {
    }
}
