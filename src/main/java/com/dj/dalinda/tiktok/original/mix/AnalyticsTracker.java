/*
 * Static helpers that send events through the Flurry class a, each doing nothing unless a.a()
 * returns true. Every event map carries a fixed package_name entry.
 */
package com.dj.dalinda.tiktok.original.mix;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {

    // Tracks a page view
    public static void trackPageView(String activityType) {
        if (a.a()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.example.artist.tiktok.original.mix");
            // A null or empty type is left out, so the page_view event then carries only
            // package_name.
            if (activityType != null && !activityType.equals("")) {
                params.put("activity_type", activityType);
            }
            a.a("page_view", params);
        }
    }

    // Check if analytics is enabled
    public static boolean isAnalyticsEnabled() {
        return a.a();
    }

    // Ends the analytics session
    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }

    /**
     * Sends banner_ad with the package_name entry alone.
     */
    public static void trackBannerAd() {
        if (a.a()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.example.artist.tiktok.original.mix");
            a.a("banner_ad", params);
        }
    }
}
