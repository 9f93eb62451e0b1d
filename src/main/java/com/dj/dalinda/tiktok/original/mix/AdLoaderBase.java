package com.dj.dalinda.tiktok.original.mix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** One ad format that AdLoader can ask to fill a content-ad container. */
public abstract class AdLoaderBase {

    protected abstract boolean isAvailable();

    protected abstract boolean showIn(Activity activity, View view);

    public abstract boolean showInContainer(Activity activity, ViewGroup container, int position);

    protected abstract int getAdHeight();
}
