/*
 * Keeps a map of audio downloads keyed by URI and drives three helper services through intents: a
 * file downloader, a saver and a loader that persist the map to a named file. Requests come in
 * through the public methods, the CacheHelper interface and onStartCommand actions. Results come
 * back as broadcasts to three inner receivers registered in onCreate. Those receivers update the
 * map and re-broadcast AudioCache events. Saves and loads are tracked by the file name in flight,
 * so a result for any other name is ignored, and switching files saves the current map before the
 * pending one is loaded. The map is set to null in onDestroy, and every method that delegates to
 * it checks for null first.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheHelper itself by forwarding each interface call to cacheMap, so callers holding
 * the service can query and update the cache through it.
 */
public class AudioCacheService extends Service implements CacheHelper
{
    /**
     * The current cache. It is declared as CacheHelper, but saveCache casts it to AudioCacheMap,
     * so only AudioCacheMap instances may be stored here. It is replaced wholesale when a load
     * completes and set to null in onDestroy.
     */
    private CacheHelper cacheMap = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * Name of the file the current map was loaded from. It stays empty until the first matching
     * LOADED result, and setPendingFile uses that emptiness to load directly instead of saving
     * first.
     */
    private String cacheFileName = "";
    /**
     * File to load once the save of cacheFileName finishes; empty means no switch is waiting.
     */
    private String pendingFileName = "";

    /**
     * The three receivers are created and registered in onCreate, then unregistered and nulled in
     * onDestroy; the null checks in both places keep a receiver from being registered or
     * unregistered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Optional outside listener. The wrapper set on the map broadcasts STATUS_CHANGE first and
     * then forwards to this listener if it is set.
     */
    private CacheHelper.CacheListener listener;

    /**
     * True from the start of a save or load until its SAVED/LOADED, CANCELLED or ERROR result for
     * the same name arrives; onCreate and onDestroy also reset them.
     */
    private boolean saving;
    private boolean loading;

    /**
     * Names of the save and load in flight, null or empty when idle. They let the receivers drop
     * results for other names, and they let saveCache and loadCache skip a repeat request for the
     * same name.
     */
    private String savingFileName;
    private String loadingFileName;

// public methods:

    public final void cancelDownload(String uri)
    {
        // Sends a CANCEL action to FileDownloader only while the item is QUEUED or DOWNLOADING;
        // any other status, or a null or empty URI, does nothing. The new status arrives later as
        // the downloader's CANCELLED broadcast, which FileDownloaderReceiver handles.
        if(cacheMap == null
                || uri == null || uri.length() <= 0)
        {
            return;
        }

        CacheItem.CacheState status = cacheMap.getStatus(uri);
        if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
        {
            Intent downloadIntent = new Intent("com.dj.dalinda.tiktok.original.mix.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            downloadIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", uri);
            startService(downloadIntent);
        }
    }

    /**
     * Returns true when the request is accepted or the file was already cached, and false for an
     * empty URI, a null map or unavailable storage. A true result does not mean the download
     * succeeded; completion is reported by the DOWNLOADED or ERROR broadcasts that
     * FileDownloaderReceiver relays.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay)
    {
        if(cacheMap == null
                || uri == null || uri.length() <= 0)
        {
            return false;
        }

        // Without overwrite, a cached entry is reused only if its file still exists on disk. If
        // the file is gone, control falls through and the URI is downloaded again into a freshly
        // created path.
        if(!overwrite && cacheMap.isCached(uri))
        {
            String filePath = cacheMap.getFilePath(uri);
            File f = new File(filePath);
            if(f.exists())
            {
                // The item is marked READY and ALREADY_IN_CACHE is broadcast with the existing
                // path and the caller's autoplay flag, so no download is started.
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                Intent doneIntent = new Intent();
                doneIntent.setAction("com.dj.dalinda.tiktok.original.mix.AudioCache.broadcast.ALREADY_IN_CACHE");
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                doneIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", uri);
                doneIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TO_PATH", filePath);
                doneIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY", autoplay);
                sendBroadcast(doneIntent);
                return true;
            }
        }

        if(CachePrefs.isStorageAvailable())
        {
// create the cache directory if it doesn't exist
            CacheItem.CacheState status = CacheItem.CacheState.QUEUED;
            // Status becomes QUEUED before the downloader is started, and cancelDownload treats
            // QUEUED as cancellable, so a cancel can be sent even before the downloader reports
            // DOWNLOADING.
            cacheMap.setStatus(uri, status);
            File cacheDir = new File(cacheMap.getCacheDirPath());
            // mkdirs returns false when the directory already exists, and its result is not
            // checked, so an existing directory does not stop the download.
            cacheDir.mkdirs();

// the target path is stored before the downloader is started
            String toPath = cacheMap.createFilePath(uri);
            cacheMap.setFilePath(uri, toPath);

// download the file
            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", uri);
            // TO_PATH is read back from the map, so it is the path just stored by setFilePath. The
            // receiver later takes the path from the downloader's broadcasts, not from the map.
            downloadIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TO_PATH", cacheMap.getFilePath(uri));
            downloadIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.ACCEPT_HEADER", "audio/*");

            // AUTOPLAY and OVERWRITE are passed through to the downloader. FileDownloaderReceiver
            // reads AUTOPLAY back from the DOWNLOADED broadcast and defaults it to false when it
            // is absent.
            downloadIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY", autoplay);
            downloadIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.OVERWRITE", overwrite);

            ArrayList<String> mimes = new ArrayList<String>();
            mimes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.dj.dalinda.tiktok.original.mix.extra.UNACCEPTABLE_MIME_TYPES", mimes);
            startService(downloadIntent);
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Returns false when the name is empty, storage is unavailable or the item is not cached.
     * Otherwise it returns true, which means the request was handled, not that the file is gone.
     * The outcome of an on-disk delete arrives later through the task callback as a DELETED or
     * ERROR broadcast.
     */
    public final boolean deleteAudio(final String fileName)
    {
        if(cacheMap == null
                || fileName == null
                || fileName.length() <= 0
                || ! CachePrefs.isStorageAvailable()
                || ! cacheMap.isCached(fileName))
        {
            return false;
        }

        final String path = cacheMap.getFilePath(fileName);
        // A cached item with no recorded path has nothing to delete, so the call counts as done
        // and the item's flags are left unchanged.
        if(path == null || path.length() <= 0)
        {
            return true;
        }

        File f = new File(path);
        if(f.exists())
        {
            // The file is deleted in a background task. The callback resets the downloaded flag
            // and sets the status to READY only when the delete succeeds, so a failed delete
            // leaves the item marked as cached.
            CacheDeleteTask deleteTask = new CacheDeleteTask(new CacheDeleteTask.DeleteCallback()
            {
                @Override
                public void onResult(boolean done)
                {
                    if(done)
                    {
                        cacheMap.setDownloaded(fileName, false);
                        cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
                        broadcastDeleted(fileName, path);
                    }
                    else
                    {
                        // The error message is a string resource formatted with the path; the
                        // broadcast puts fileName into the FILE extra.
                        broadcastDeleteError(fileName, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleteTask.execute(path);
        }
        else
        {
            // The file is already gone, so the entry is reset straight away and no DELETED
            // broadcast is sent.
            cacheMap.setDownloaded(fileName, false);
            cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Switches the cache to another file. With nothing loaded yet it loads directly. With a
     * different file loaded it saves the current one first and loads fileName when the saver
     * replies. Asking for the file already loaded just clears any pending switch. Example: with
     * cacheFileName "a.dat", setPendingFile("b.dat") stores "b.dat" as pending and saves "a.dat";
     * the SAVED, CANCELLED or ERROR result for "a.dat" then calls loadCache("b.dat").
     */
    public final void setPendingFile(String fileName)
    {
        if(fileName.length() <= 0)
        {
            return;
        }

        if(cacheFileName == null || cacheFileName.length() == 0)
        {
            loadCache(fileName);
        }
        else
        {
            if(!fileName.equals(cacheFileName))
            {
                pendingFileName = fileName;
                saveCache(cacheFileName);
            }
            else
            {
                pendingFileName = "";
            }
        }
    }

// private methods:

    final void loadCache(String name)
    {
        // Starts AudioCacheLoader for the named file and records it as the load in flight. A
        // second request for the name already loading is ignored. A request for a different name
        // replaces loadingFileName, so the earlier load's result no longer matches and the
        // receiver drops it.
        if(name == null || name.length() <= 0
                || cacheMap == null
                || name.equals(loadingFileName))
        {
            return;
        }

        Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loadIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FILENAME", name);

        loading = true;
        loadingFileName = name;
        AudioCacheService.this.startService(loadIntent);

// if there was a pending file to load after saving, remove it now
        if(name.equals(pendingFileName))
        {
            pendingFileName = "";
        }
    }

    /**
     * Starts AudioCacheSaver with the whole map in the intent plus the target file name; the same
     * guard as in loadCache drops a repeat save of the name in flight. The cast selects the
     * parcelable putExtra overload, so cacheMap must really be an AudioCacheMap here or a
     * ClassCastException is thrown.
     */
    private void saveCache(String name)
    {
        if(name == null || name.length() <= 0
                || cacheMap == null
                || name.equals(savingFileName))
        {
            return;
        }

        Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        saveIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
        saveIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FILENAME", name);

        saving = true;
        savingFileName = name;
        AudioCacheService.this.startService(saveIntent);
    }

    /**
     * Used only for delete failures. Unlike the other ERROR broadcasts, it carries both a message
     * and the file name.
     */
    private void broadcastDeleteError(String fileName, String msg)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dj.dalinda.tiktok.original.mix.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.ERROR_MESSAGE", msg);
        errorIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FILE", fileName);
        sendBroadcast(errorIntent);
    }

    /**
     * DELETED carries the same FROM_URI and TO_PATH extras as the DOWNLOADING and DOWNLOADED
     * broadcasts.
     */
    private void broadcastDeleted(String uri, String path)
    {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.dj.dalinda.tiktok.original.mix.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", uri);
        deletedIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TO_PATH", path);
        sendBroadcast(deletedIntent);
    }

    private void broadcastDownloading(String uri, String path)
    {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.dj.dalinda.tiktok.original.mix.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", uri);
        downloadingIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TO_PATH", path);
        sendBroadcast(downloadingIntent);
    }

    /**
     * Relays completion together with the autoplay flag taken from the downloader's broadcast.
     */
    private void broadcastDownloaded(String uri, String path, boolean autoplay)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.dj.dalinda.tiktok.original.mix.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.TO_PATH", path);
        downloadedIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloadedIntent);
    }

    /**
     * Error with a message but no FILE extra. FileDownloaderReceiver chooses it when the
     * downloader supplied a non-empty message.
     */
    private void broadcastError(String msg)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dj.dalinda.tiktok.original.mix.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.ERROR_MESSAGE", msg);
        sendBroadcast(errorIntent);
    }

    /**
     * LOADED and SAVED carry only the file name, not the map.
     */
    private void broadcastLoaded(String fileName)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.dj.dalinda.tiktok.original.mix.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FILENAME", fileName);
        sendBroadcast(loadedIntent);
    }

    private void broadcastSaved(String fileName)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.dj.dalinda.tiktok.original.mix.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
    }

// interface methods:

    @Override
    public final boolean containsItem(String uri)
    {
        // Each interface method forwards to cacheMap. When the map is null after onDestroy, it
        // returns a neutral value (false, NONE, an empty item or an empty string) or does nothing
        // instead of throwing.
        return cacheMap != null && cacheMap.containsItem(uri);
    }

    @Override
    public final boolean isCached(String uri)
    {
        return cacheMap != null && cacheMap.isCached(uri);
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri)
    {
        return cacheMap != null ? cacheMap.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final CacheItem getItem(String uri)
    {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.emptyItem();
    }

    @Override
    public final String getFilePath(String uri)
    {
        return cacheMap != null ? cacheMap.getFilePath(uri) : "";
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState status)
    {
        if(cacheMap != null)
        {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public final void setFilePath(String uri, String path)
    {
        if(cacheMap != null)
        {
            cacheMap.setFilePath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded)
    {
        if(cacheMap != null)
        {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final void setProgress(String uri, int percent)
    {
        if(cacheMap != null)
        {
            cacheMap.setProgress(uri, percent);
        }
    }

    @Override
    public final void updateItem(String uri, int percent, CacheItem.CacheState status)
    {
        if(cacheMap != null)
        {
            cacheMap.updateItem(uri, percent, status);
        }
    }

    @Override
    public final String getCacheDirPath()
    {
        return cacheMap != null ? cacheMap.getCacheDirPath() : "";
    }

    @Override
    public final String getTempPath(String uri)
    {
        return cacheMap != null ? cacheMap.getTempPath(uri) : "";
    }

    @Override
    public final String createFilePath(String uri)
    {
        return cacheMap != null ? cacheMap.createFilePath(uri) : "";
    }

    @Override
    public final void setListener(CacheHelper.CacheListener listener)
    {
        // The listener is stored on the service, not passed to the map. Each map gets a wrapper
        // listener that reads this field, so the value stays in effect after a load replaces the
        // map.
        this.listener = listener;
    }

    /**
     * The status is sent in the STATUS extra as the name string of the enum constant, with the URI
     * in FILE.
     */
    final void broadcastStatusChange(String uri, CacheItem.CacheState status)
    {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.dj.dalinda.tiktok.original.mix.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.STATUS", status.name());
        statusIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FILE", uri);
        sendBroadcast(statusIntent);
    }

    /**
     * Generic error with an empty FILE and no message. It is used for loader and saver errors and
     * for downloader errors that carry no message.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dj.dalinda.tiktok.original.mix.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * Used for both loader and saver cancellations, so FILENAME says which file was affected but
     * not which operation.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.dj.dalinda.tiktok.original.mix.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.dj.dalinda.tiktok.original.mix.extra.FILENAME", fileName);
        sendBroadcast(cancelIntent);
    }

// intent receivers:

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Each branch acts only for a URI already in the map, so broadcasts for unknown items are
         * ignored. DOWNLOADING is tested in its own if, so the chain below is still evaluated, but
         * an intent has one action and at most one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dj.dalinda.tiktok.original.mix.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && cacheMap.containsItem(uri))
                {
                    String path = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(uri, path);
                }
            }

            if("com.dj.dalinda.tiktok.original.mix.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && cacheMap.containsItem(uri))
                {
                    String path = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.TO_PATH");
                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY", false);
                    broadcastDownloaded(uri, path, autoplay);
                }
            }
            else if("com.dj.dalinda.tiktok.original.mix.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && cacheMap.containsItem(uri))
                {
                    // A cancel only changes the status here; this branch sends no AudioCache
                    // broadcast.
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if("com.dj.dalinda.tiktok.original.mix.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && cacheMap.containsItem(uri))
                {
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    String msg = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is relayed; otherwise the generic error
                    // without a message is sent.
                    if(msg != null && msg.length() > 0)
                    {
                        broadcastError(msg);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Results are applied only when FILENAME matches loadingFileName, so a result from an
         * earlier, replaced load is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dj.dalinda.tiktok.original.mix.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    cacheFileName = fileName;
                    // The loaded map replaces the current one entirely. The wrapper listener below
                    // is attached to this new object, since the old listener was set on the
                    // previous map.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.dj.dalinda.tiktok.original.mix.extra.AUDIO_CACHE");

// if there was a pending file to load after saving, remove it now
                    if(fileName.equals(pendingFileName))
                    {
                        pendingFileName = "";
                    }

                    cacheMap.setListener(new CacheListener()
                    {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.CacheState status)
                        {
                            broadcastStatusChange(uri, status);
                            if(listener != null)
                            {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    // LOADED is sent only after the listener is attached, and the in-flight state
                    // is cleared last.
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("com.dj.dalinda.tiktok.original.mix.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("com.dj.dalinda.tiktok.original.mix.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Any saver result (SAVED, CANCELLED or ERROR) ends the save and then starts loading the
         * pending file, so a switch requested by setPendingFile goes ahead even when the save
         * fails.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dj.dalinda.tiktok.original.mix.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // loadCache already clears pendingFileName when it matches. Clearing it
                        // here also covers the case where loadCache returned early, such as when
                        // that name is already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.dj.dalinda.tiktok.original.mix.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.dj.dalinda.tiktok.original.mix.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

// daemon methods:

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Makes sure a usable map exists and attaches the status wrapper. It then registers the three
     * receivers with AudioService.RECEIVER_PERMISSION, so only senders holding that permission can
     * deliver results. Since onCreate runs before onStartCommand or onBind, the receivers are in
     * place before any helper service is started.
     */
    @Override
    public void onCreate()
    {
        // AudioCacheMap.EMPTY is treated like null and replaced with a fresh map, so the
        // delegating methods never write into that constant.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap();
        }
        cacheMap.setListener(new CacheHelper.CacheListener()
        {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheState status)
            {
                broadcastStatusChange(uri, status);
                if(listener != null)
                {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        if(downloaderReceiver == null)
        {
            IntentFilter dlFilter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.FileDownloader.broadcast.DOWNLOADED");
            dlFilter.addAction("com.dj.dalinda.tiktok.original.mix.FileDownloader.broadcast.DOWNLOADING");
            dlFilter.addAction("com.dj.dalinda.tiktok.original.mix.FileDownloader.broadcast.CANCELLED");
            dlFilter.addAction("com.dj.dalinda.tiktok.original.mix.FileDownloader.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null)
            {
                registerReceiver(downloaderReceiver, dlFilter, AudioService.RECEIVER_PERMISSION, null);
            }
        }

        if(saverReceiver == null)
        {
            IntentFilter saveFilter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.dj.dalinda.tiktok.original.mix.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.dj.dalinda.tiktok.original.mix.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if(saverReceiver != null)
            {
                registerReceiver(saverReceiver, saveFilter, AudioService.RECEIVER_PERMISSION, null);
                // Each receiver starts with no save or load in flight.
                saving = false;
                savingFileName = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter loadFilter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.dj.dalinda.tiktok.original.mix.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.dj.dalinda.tiktok.original.mix.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if(loaderReceiver != null)
            {
                registerReceiver(loaderReceiver, loadFilter, AudioService.RECEIVER_PERMISSION, null);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Unregisters the receivers and clears the in-flight names, then saves the map to
     * cacheFileName. Because savingFileName was just cleared, saveCache is not blocked by an
     * earlier save of the same name, though the saver's reply is no longer received here. If no
     * file was ever loaded, cacheFileName is empty and nothing is saved.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if(loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        saveCache(cacheFileName);
        if(cacheMap != null)
        {
            cacheMap.setListener(null);
        }
        // startService has already been called with the map in the intent, so clearing the field
        // does not change what the saver receives.
        cacheMap = null;
    }

    /**
     * Dispatches on the intent action. START only ensures the service is running. SAVE_CACHE and
     * LOAD_CACHE fall back to a default file name when FILENAME is missing or empty. DOWNLOAD and
     * DELETE read FROM_URI and reuse the public methods, while SET_ITEM and any other action do
     * nothing. The return values of download and deleteAudio are discarded, so callers learn the
     * outcome only from broadcasts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(!action.equals("com.dj.dalinda.tiktok.original.mix.AudioCache.action.START"))
        {
            if(action.equals("com.dj.dalinda.tiktok.original.mix.AudioCache.action.SAVE_CACHE"))
            {
                String fileName = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FILENAME");
                if(fileName == null || fileName.length() == 0)
                {
                    fileName = "com.dj.dalinda.tiktok.original.mix_cache.dat";
                }
                saveCache(fileName);
            }
            else if(action.equals("com.dj.dalinda.tiktok.original.mix.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FILENAME");
                if(fileName == null || fileName.length() == 0)
                {
                    fileName = "com.dj.dalinda.tiktok.original.mix_cache.dat";
                }
                loadCache(fileName);
            }
            else if(action.equals("com.dj.dalinda.tiktok.original.mix.AudioCache.action.SET_ITEM"))
            {
// nothing to do for this action
            }
            else if(action.equals("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DOWNLOAD"))
            {
                String uri = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.dj.dalinda.tiktok.original.mix.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.dj.dalinda.tiktok.original.mix.extra.AUTOPLAY", false);
                download(uri, overwrite, autoPlay);
            }
            else if(action.equals("com.dj.dalinda.tiktok.original.mix.AudioCache.action.DELETE"))
            {
                String uri = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.FROM_URI");
                deleteAudio(uri);
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless start intents are still pending.
        return Service.START_NOT_STICKY;
    }

}
