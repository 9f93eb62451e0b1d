/*
 * Native ad loader that never shows anything: it is always unavailable, every show request returns
 * false with no change to the view or container, and its height is 0.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledNativeAdLoader extends AdLoaderBase {

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean showIn(Activity activity, View view) {
        return false;
    }

    @Override
    public boolean showInContainer(Activity activity, ViewGroup container, int position) {
        return false;
    }

    @Override
    protected int getAdHeight() {
        return 0;
    }
}
