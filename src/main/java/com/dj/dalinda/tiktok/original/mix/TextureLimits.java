package com.dj.dalinda.tiktok.original.mix;

/** The largest bitmap a hardware-accelerated canvas can draw, as MaxTextureSizeLinearLayout last saw it. */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
