package com.dj.dalinda.tiktok.original.mix;

/** States of an interstitial helper, as InterstitialHelperBase compares them. */
final class InterstitialState {
    static final int NONE = 0;
    static final int SHOWING = 1;
    static final int DISMISSED = 2;
    static final int FAILED = 3;

    private InterstitialState() {
    }
}
