/*
 * Implements callback b: its a() passes the fixed package name to a.a as a key and value, then
 * sends an app_launch event map with the same entry.
 */
package com.dj.dalinda.tiktok.original.mix;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {
    @Override
    public void a() {
        // Tag with the package name
        a.a("package_name", "com.example.artist.tiktok.original.mix");

        // Log the app launch event
        Map<String, String> params = new HashMap<String, String>();
        params.put("package_name", "com.example.artist.tiktok.original.mix");
        a.a("app_launch", params);
    }
}
