/*
 * Checks the Playlist rules the service and screens rely on: shuffle changes the play order but
 * not row positions, next and previous at the ends depend on the repeat mode, and an AudioItem
 * written to a Parcel reads back with its fields. playlist(n) builds a playlist from the first n
 * file names, reusing them as titles, descriptions and types.
 */
package com.dj.dalinda.tiktok.original.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The playlist rules the service and the screens rest on, and AudioItem's trip through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static final String[] FILES = {"a.wav", "b.wav", "c.wav", "d.wav", "e.wav", "f.wav"};

    private static Playlist playlist(int size) {
        // For sizes up to six this trims FILES; a larger size would pad with nulls.
        String[] files = java.util.Arrays.copyOf(FILES, size);
        return new Playlist.PlaylistExpander("Audio299622/playlist", null)
            .expand(files, files, files, files).build();
    }

    @Test
    public void shuffleKeepsRowPositionsAndPlaysEveryRowOnce() {
        Playlist playlist = playlist(6);
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Shuffling keeps the current row at index 2, and the row order read through getTrackUri
        // stays as built.
        assertEquals(2, playlist.getCurrentIndex());
        List<String> played = new ArrayList<>();
        played.add(playlist.getCurrentItem().uri);
        // Under the default repeat mode next returns false once the shuffled order is used up, so
        // the loop collects six items.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentItem().uri);
        }
        for (int i = 0; i < FILES.length; i++) {
            assertEquals(FILES[i], playlist.getTrackUri(i));
            assertTrue(played.contains(FILES[i]));
        }
        assertEquals(FILES.length, played.size());
        assertEquals("c.wav", played.get(0));
        // hasSameOrder against an unshuffled playlist is true only when the shuffle happened to
        // keep the order as built.
        assertEquals(played.equals(List.of(FILES)), playlist.hasSameOrder(playlist(6)));
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        // On a fresh playlist next lands on row 0, and previous from row 0 fails without repeat.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from row 0 wraps to the last row, 2.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps a manual next on row 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "desc", AudioItem.TrackType.parse("Stream"));
        item.artist = "Artist";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 before reading back what writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameTrack(item));
        assertEquals("desc", copy.description);
        assertEquals("Artist", copy.artist);
        // An album that was never set comes back as null.
        assertEquals(null, copy.album);
        assertEquals("2020", copy.year);
        assertTrue(copy.trackType.isLiveStream());
    }
}
