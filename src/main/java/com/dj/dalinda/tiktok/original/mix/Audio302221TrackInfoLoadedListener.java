/*
 * Takes the looked-up TrackInfo for one AudioItem and closes the getting-track-info dialog. It
 * ends the pending request, copies the details into the activity's trackInfo fields and opens the
 * track-info dialog. Title and description come from the item, and the shoutcast field is always
 * cleared.
 */
package com.dj.dalinda.tiktok.original.mix;

final class Audio302221TrackInfoLoadedListener
        implements TrackInfoListener {
    final Audio302221 activity;
    final AudioItem item;

    Audio302221TrackInfoLoadedListener(Audio302221 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio302221.GETTING_TRACK_INFO_DIALOG_ID);
        activity.finishTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings instead of null or an earlier track's values.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearPendingTrackItem();
        activity.showDialog(Audio302221.TRACK_INFO_DIALOG_ID);
    }
}
