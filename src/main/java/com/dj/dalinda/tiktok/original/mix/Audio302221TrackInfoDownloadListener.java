/*
 * Hands a downloaded page for one item to the activity's showTrackInfo. On error codes -1 and -3
 * it stores the failing stream url in the activity's lastBadHtml; every other code is ignored, and
 * no error path shows anything.
 */
package com.dj.dalinda.tiktok.original.mix;

final class Audio302221TrackInfoDownloadListener
        implements HtmlLoadTask.DownloadListener {
    final Audio302221 activity;
    final AudioItem item;

    Audio302221TrackInfoDownloadListener(Audio302221 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUrl, int code)
    {
        switch (code)
        {
        default:
            break;
        case -1:
        case -3:
            activity.lastBadHtml = streamUrl;
        }
    }
}
