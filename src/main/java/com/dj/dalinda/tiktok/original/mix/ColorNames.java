package com.dj.dalinda.tiktok.original.mix;

import android.content.Context;

/** The accent colour a screen shares under, and the readable name it is shared by. */
final class ColorNames {
    private ColorNames() {
    }

    static int getDefault(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /** The name shared for a colour: the app's label. */
    static String getName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
