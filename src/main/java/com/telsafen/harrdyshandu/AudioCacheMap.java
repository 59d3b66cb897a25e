/*
 * Holds one CacheItem per source URI in a HashMap and implements the store's reads and writes over
 * it. Reads through getItem never add entries and fall back to a fresh empty item. Every setItem
 * method goes through entry, which creates the item on the first write. Only setItemState notifies
 * the listener. writeToParcel and CREATOR use the same field order (key, title, path, state name,
 * finished as an int, progress), so the two must change together. The listener is not written out.
 */
package com.telsafen.harrdyshandu;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache itself: source URI to CacheItem. It travels as a Parcelable to AudioCacheSaver and
 * back from AudioCacheLoader; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    /**
     * A single shared instance, so anything written to it through the setters is seen by every
     * holder of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                CacheItem item = new CacheItem();
                String fromUri = in.readString();
                item.title = in.readString();
                item.path = in.readString();
                // valueOf throws IllegalArgumentException for a name that is not a CacheState
                // constant, so the whole load fails on such an entry.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.finished = in.readInt() != 0;
                item.progress = in.readInt();
                map.items.put(fromUri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    // The entry for fromUri, made on first use; its title is the last segment of the URI's path.
    private CacheItem entry(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            String segment = Uri.parse(fromUri).getLastPathSegment();
            item.title = (segment != null) ? segment : "";
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // A missing URI gets a new default item that is not stored: empty title and path, NONE,
        // not finished, progress 0. So isCached is false, the getters below return empty values,
        // and hasItem stays false.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri)
    {
        return getItem(fromUri).finished;
    }

    @Override
    public CacheItem.CacheState getItemState(String fromUri)
    {
        return getItem(fromUri).state;
    }

    @Override
    public String getItemPath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    @Override
    public String getItemTitle(String fromUri)
    {
        return getItem(fromUri).title;
    }

    @Override
    public String generatePath(String fromUri)
    {
        // Example: the title song.mp3 gives cache/song.mp3; if that exists, then 1_song.mp3, then
        // 2_song.mp3, until a free name turns up. An empty title falls back to audio.
        String name = getItem(fromUri).title;
        if (name.length() == 0)
            name = "audio";
        File dir = new File(getCachePath());
        File file = new File(dir, name);
        for (int i = 1; file.exists(); i++)
            file = new File(dir, i + "_" + name);
        return file.getPath();
    }

    @Override
    public String getCachePath()
    {
        // Uses the shared external storage root rather than app-private storage, and the directory
        // is not created here.
        return new File(Environment.getExternalStorageDirectory(), "com.telsafen.harrdyshandu").getPath();
    }

    @Override
    public void setListener(CacheListener l)
    {
        listener = l;
    }

    @Override
    public void setItemProgress(String fromUri, int downloaded)
    {
        entry(fromUri).progress = downloaded;
    }

    @Override
    public void setItemProgressState(String fromUri, int downloaded, CacheItem.CacheState state)
    {
        // Progress is stored before the state, so a listener called from setItemState could
        // already read the new progress.
        setItemProgress(fromUri, downloaded);
        setItemState(fromUri, state);
    }

    @Override
    public void setItemState(String fromUri, CacheItem.CacheState state)
    {
        entry(fromUri).state = state;
        if (listener != null)
            listener.onStateChanged(fromUri, state);
    }

    @Override
    public void setItemPath(String fromUri, String path)
    {
        entry(fromUri).path = path;
    }

    @Override
    public void setItemFinished(String fromUri, boolean finished)
    {
        entry(fromUri).finished = finished;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The count comes first so that createFromParcel knows how many entries to read.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.title);
            out.writeString(item.path);
            // The state is written by name, so reordering the enum keeps saved files readable, but
            // renaming a constant does not.
            out.writeString(item.state.name());
            out.writeInt(item.finished ? 1 : 0);
            out.writeInt(item.progress);
        }
    }
}
