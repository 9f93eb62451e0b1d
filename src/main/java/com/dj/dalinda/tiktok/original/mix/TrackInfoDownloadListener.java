/*
 * Receives the result of an HTML track-info download for one audio item. A successful download is
 * handed to the viewer to display, and some failures record the stream URL on the viewer.
 */
package com.dj.dalinda.tiktok.original.mix;

final class TrackInfoDownloadListener implements HtmlLoadTask.DownloadListener {

    final Audio299632 viewer;
    final AudioItem item;

    TrackInfoDownloadListener(Audio299632 mediaViewer, AudioItem audioItem) {
        viewer = mediaViewer;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(final DownloadResult result) {
        viewer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String streamUrl, final int statusCode) {
        // Only status codes -3 and -1 store the URL in lastBadHtml. Any other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                viewer.lastBadHtml = streamUrl;
                break;
            default:
                break;
        }
    }
}
