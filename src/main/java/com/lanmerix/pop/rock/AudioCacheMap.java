package com.lanmerix.pop.rock;

import android.webkit.URLUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a track's URI to its CacheItem. The maps of all cache files share one folder on external
 * storage, which PlayerApplication hands over once, so an item keeps only its file's name. The loader, saver and updater read and write a
 * map on their own threads, hence the concurrent map.
 */
public class AudioCacheMap {

    /**
     * Told whether a cached file could be deleted.
     */
    public interface DeleteListener {
        void onDeleteResult(String fileName, String path, boolean deleted);
    }

    /**
     * A shared map that stands for "no map"; nothing is written to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * This is static and shared by every map. It must be set before any path method runs, or
     * getCacheDir throws NullPointerException.
     */
    private static File cacheDir;

    public DeleteListener deleteListener;
    public AudioCacheListener.StatusListener statusCallback;
    /**
     * ConcurrentHashMap rejects null keys and values, so a null uri throws in obtainItem; hasItem
     * and getItem check for it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public static void setCacheDir(File cacheDir) {
        AudioCacheMap.cacheDir = cacheDir;
    }

    /**
     * The folder that downloads go to.
     */
    public String getCacheDir() {
        return cacheDir.getAbsolutePath();
    }

    /**
     * The path to download uri to. An item that has a file name keeps it; otherwise the name comes
     * from the URI, with "-1", "-2"... before the extension while that name is on storage or
     * belongs to another item.
     */
    public String getDownloadPath(String uri) {
        String path = getFilePath(uri);
        if (path.length() > 0) {
            return path;
        }
        // Example: if "song.mp3" is on storage, the name tries "song-1.mp3", then "song-2.mp3". A
        // name without a dot, or with one only in front such as ".mp3", gets the suffix at its
        // end, as ".mp3-1".
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDir(), name);
        // The loop ends only at a name that is free both on storage and among this map's items.
        for (int n = 1; file.exists() || isNameTaken(file.getName()); n++) {
            file = new File(getCacheDir(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the name of the file at path (in the cache folder) for uri.
     */
    public void setDownloadPath(String uri, String path) {
        // Only the last path segment is kept, so path has to lie in the cache folder for
        // getFilePath to find it again.
        obtainItem(uri).fileName = new File(path).getName();
    }

    /**
     * The path of uri's file in the cache folder, or "" when it has none.
     */
    public String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // An item with an empty file name counts as having no file.
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getCacheDir(), item.fileName).getAbsolutePath();
    }

    /**
     * True when uri's file has been downloaded and is on storage (the item is pinned).
     */
    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // This checks only the pinned flag, not the file on storage; AudioService checks that the
        // file exists itself.
        return item != null && item.pinned;
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * The item for uri, or CacheItem.empty() when there is none.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * Sets uri's state, adding the item when there is none, and tells statusCallback.
     */
    public void setStatus(String uri, CacheItem.CacheState state) {
        obtainItem(uri).state = state;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(uri, state);
        }
    }

    /**
     * Pins or unpins uri's item, adding it when there is none.
     */
    public void setFlag(String uri, boolean pinned) {
        obtainItem(uri).pinned = pinned;
    }

    /**
     * Sets the saved progress of an item that is there.
     */
    public void setProgress(String uri, int progress) {
        CacheItem item = items.get(uri);
        // Unlike setStatus and setFlag, this adds no item for an unknown uri.
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Copies every entry of other into this map; other's entries replace those of the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects and a
        // change through one shows in the other.
        items.putAll(other.items);
    }

    private CacheItem obtainItem(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Writes the entries: their count, then for each the URI, file name, state name, pinned flag
     * and progress.
     */
    void write(DataOutput out) throws IOException {
        // The snapshot fixes the count and the entries together, even when another thread adds
        // entries during the write.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF throws NullPointerException on a null string and UTFDataFormatException
            // above 65535 encoded bytes; this holds for the URI and the file name alike.
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
    }

    /**
     * Adds the entries that write wrote.
     */
    void read(DataInput in) throws IOException {
        // A count of zero or below reads no entries.
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = CacheItem.empty();
            item.fileName = in.readUTF();
            // valueOf throws IllegalArgumentException for a name that is no CacheState constant,
            // so renaming a constant makes files written earlier unreadable.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            // A later entry with the same URI replaces an earlier one.
            items.put(uri, item);
        }
    }
}
