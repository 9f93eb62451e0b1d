package com.dj.dalinda.tiktok.original.mix;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Fills the screens' content-ad container from the ad loaders this build is configured with. */
public final class AdLoader {
    private static final AdLoaderBase[] LOADERS = {
        new DisabledNativeAdLoader(), new DisabledInlineAdLoader(),
        new DisabledBannerAdLoader(), new DisabledRewardedAdLoader()
    };

    /** The loaders found available by the last request; null until a request asks them again. */
    private static List<AdLoaderBase> availableLoaders;

    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container == null) {
            return;
        }
        if (availableLoaders == null) {
            availableLoaders = new ArrayList<AdLoaderBase>();
            for (AdLoaderBase loader : LOADERS) {
                if (loader.isAvailable()) {
                    availableLoaders.add(loader);
                }
            }
        }
        for (AdLoaderBase loader : availableLoaders) {
            if (loader.showInContainer(activity, container, 0)) {
                container.setVisibility(View.VISIBLE);
                return;
            }
        }
        container.setVisibility(View.GONE);
    }

    public static void refresh() {
        availableLoaders = null;
    }
}
