package com.dj.dalinda.tiktok.original.mix;

/** How the audio is played; the PLAYER_TYPE extra carries its ordinal. */
enum PlayerType {
    STREAM
}
