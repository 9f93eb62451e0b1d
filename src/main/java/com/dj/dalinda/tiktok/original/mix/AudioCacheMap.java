/*
 * Maps each track uri to a CacheItem and can be written to a versioned stream or a Parcel, both
 * carrying the same five fields per entry in the same order. Readers answer an unknown uri from a
 * shared empty item and add nothing, while every setter creates the entry through entry(). Only
 * setStatus and updateItem go through changeState, so they are the only calls that can notify;
 * file path, downloaded flag and progress change silently. createFilePath derives the file name
 * from the uri alone, so a given uri always maps to the same path under the cache folder.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: each track uri with its {@link CacheItem}. The setters add an entry that is missing, and a change
 * of an entry's state is told to the listener. The screens' background tasks and the main thread use it at once, so
 * every access is synchronized. The listener is not parcelled or saved.
 */
public final class AudioCacheMap implements CacheHelper, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** The version of the file format that AudioCacheSaver writes and AudioCacheLoader reads. */
    private static final int FILE_VERSION = 1;

    /**
     * Keyed by the full uri string; this class never removes an entry.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheHelper.CacheListener listener;

    /**
     * Returns the entry for a uri, adding a fresh CacheItem first when there is none. Callers hold
     * the lock, except readFrom and createFromParcel, which fill a map that no other thread has
     * yet.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The listener hears only real changes: setting the same state twice notifies once. It is
     * called while the map's lock is held, because every caller is synchronized.
     */
    private void changeState(String uri, CacheItem item, CacheItem.CacheState status) {
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        // An unknown uri is answered from CacheItem.emptyItem() without adding an entry.
        return getItem(uri).downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * Returns the stored entry itself, so writing to its fields directly reaches no listener.
     */
    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.emptyItem();
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        changeState(uri, entry(uri), status);
    }

    @Override
    public synchronized void setFilePath(String uri, String path) {
        entry(uri).filePath = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public synchronized void setProgress(String uri, int percent) {
        entry(uri).progress = percent;
    }

    /**
     * Sets progress and state in one locked step; only the state part can notify.
     */
    @Override
    public synchronized void updateItem(String uri, int percent, CacheItem.CacheState status) {
        CacheItem item = entry(uri);
        item.progress = percent;
        changeState(uri, item, status);
    }

    /** The app's folder on external storage. */
    @Override
    public String getCacheDirPath() {
        // Not synchronized because it reads no map state; the folder is fixed under external
        // storage.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dj.dalinda.tiktok.original.mix/cache/audio").getPath();
    }

    /** Where FileDownloader keeps the file while it downloads: next to the file, with ".part" added. */
    @Override
    public synchronized String getTempPath(String uri) {
        // When the entry's path is empty, the name comes from createFilePath instead, so an unset
        // entry gets the same temp name that a created path would.
        String path = getFilePath(uri);
        return (path.length() > 0 ? path : createFilePath(uri)) + ".part";
    }

    /** A file in the cache folder named by the uri's hash and its last segment, which keeps the extension. */
    @Override
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getCacheDirPath(),
                Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    @Override
    public synchronized void setListener(CacheHelper.CacheListener listener) {
        this.listener = listener;
    }

    /** Writes every entry for AudioCacheSaver. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: version, count, then per entry the key, path, downloaded flag, state name and
        // progress; readFrom must read them in exactly this order.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /** Reads what {@link #writeTo} wrote, for AudioCacheLoader. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        // Any other version fails the whole read with an IOException, which AudioCacheLoader turns
        // into ERROR rather than a partial map.
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no entries. A repeated uri lands on the earlier entry
        // through entry(), and its fields are overwritten.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for a state name the enum does not have.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Same fields as writeTo but with no version number; createFromParcel reads them back in
        // this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            // A Parcel boolean travels as 1 or 0 here, and any non-zero value reads back as true.
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readString());
                item.filePath = in.readString();
                item.downloaded = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
