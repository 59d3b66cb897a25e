/*
 * Runs as an Android service that keeps a map from download URIs to cached audio files and serves
 * the AudioCacheStore interface by forwarding each call to that map. Requests arrive through
 * onStartCommand or a bound client. Downloads, saves and loads are passed to the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services with startService, and their results come back as
 * broadcasts to three inner receivers registered in onCreate. Each receiver updates the map and
 * sends an AudioCache broadcast for clients. savingFile and loadingFile track the save and load in
 * flight, and a load asked for during a save waits in pendingLoadFile until the save reports back.
 */
package com.telsafen.harrdyshandu;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore method here delegates to the current cache map. onDestroy sets that map to
 * null, so every delegate that reads or writes the map checks for null first and then returns an
 * empty value or does nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{

    /**
     * Name of the cache file from the last successful load. It starts empty, and onDestroy saves
     * back to it, so a service that never loaded anything writes nothing, because saveCache
     * ignores empty names.
     */
    String loadedFile = "";
    // cache file waiting to be loaded once the running save has finished
    String pendingLoadFile = "";
    /**
     * Replaced wholesale when a load succeeds and set to null in onDestroy. saveCache casts it to
     * AudioCacheMap, so any value stored here must be an AudioCacheMap.
     */
    AudioCacheStore cache = new AudioCacheMap();

    /**
     * At most one outside listener. The map's own listener broadcasts each state change first and
     * then forwards it here.
     */
    private AudioCacheStore.CacheListener listener;
    private final Handler handler = new Handler();
    /**
     * savingFile stays null until onCreate sets it to "". String.equals(null) is false, so
     * comparisons against it before then simply fail to match.
     */
    private boolean saving;
    private String savingFile;
    private boolean loading;
    private String loadingFile;
    /**
     * A non-null receiver means it is registered. onCreate tests for null so it never registers
     * twice, and onDestroy nulls each one after unregistering it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles the three outcomes of a save. Each outcome is acted on only when its filename
     * matches savingFile, then clears the saving state and starts any load that was deferred
     * during the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.telsafen.harrdyshandu.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FILENAME");
                // A report for a save that has been superseded is dropped. For example, if
                // savingFile is "a.dat" and saveCache("b.dat") runs, savingFile becomes "b.dat",
                // so a later SAVED for "a.dat" is ignored and saving stays true until "b.dat"
                // reports.
                if (filename != null && filename.equals(savingFile))
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.telsafen.harrdyshandu.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFile = "";
                    // loadCache clears pendingLoadFile only when it actually starts a load. The
                    // reset below also covers the case where loadCache skips the request because
                    // that file is already loading, so the request is not run again later.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0)
                    {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.telsafen.harrdyshandu.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0)
                    {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.telsafen.harrdyshandu.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Unlike the cancelled branch, this error broadcast carries an empty FILE, so
                    // clients are not told which file failed to save.
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0)
                    {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the three outcomes of a load. Each outcome is acted on only when its filename
     * matches loadingFile, so reports for an earlier load that has been superseded are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.telsafen.harrdyshandu.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    // loadedFile is set only on success, which makes this the file onDestroy
                    // writes back to.
                    loadedFile = filename;
                    AudioCacheMap map = intent.getParcelableExtra("com.telsafen.harrdyshandu.extra.AUDIO_CACHE");
                    // The loaded map replaces the current one entirely, so items added or changed
                    // before the load are no longer visible through the delegates.
                    cache = map;
                    // If the same file was also queued behind a running save, the request is
                    // dropped here, so it does not load a second time once the save finishes.
                    if (filename.equals(pendingLoadFile))
                        pendingLoadFile = "";
                    // The new map gets the same forwarding listener that onCreate installs, so
                    // state changes on it still reach broadcastStatus and the outside listener.
                    map.setListener(new CacheListener()
                    {
                        @Override
                        public final void onStateChanged(String fromUri, CacheItem.CacheState state)
                        {
                            broadcastStatus(fromUri, state);
                            if (listener != null)
                                listener.onStateChanged(fromUri, state);
                        }
                    });
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.telsafen.harrdyshandu.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.telsafen.harrdyshandu.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.telsafen.harrdyshandu.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Turns the downloader's broadcasts, keyed by FROM_URI, into map updates and AudioCache
     * broadcasts. URIs the current map does not hold are ignored, for example those left over
     * after a load replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.telsafen.harrdyshandu.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra("com.telsafen.harrdyshandu.extra.TO_PATH");
                    // The state is changed before the AudioCache DOWNLOADING broadcast, so the
                    // map's listener emits its STATUS_CHANGE first.
                    cache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.telsafen.harrdyshandu.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.TO_PATH", toPath);
                    sendBroadcast(broadcastIntent);
                }
            }
            if ("com.telsafen.harrdyshandu.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra("com.telsafen.harrdyshandu.extra.TO_PATH");
                    // Marks the item as finished and DOWNLOADED. TO_PATH and AUTOPLAY are passed
                    // on, so a client can play the file directly from the local path.
                    cache.setItemFinished(fromUri, true);
                    cache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // AUTOPLAY defaults to false when the downloader leaves it out.
                    boolean autoplay = intent.getBooleanExtra("com.telsafen.harrdyshandu.extra.AUTOPLAY", false);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.telsafen.harrdyshandu.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.telsafen.harrdyshandu.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    // Only the item state changes here. Clients hear about it only through
                    // whatever the map's listener sends for that change.
                    cache.setItemState(fromUri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.telsafen.harrdyshandu.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    cache.setItemState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.telsafen.harrdyshandu.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is passed on in the FILE extra. Without a
                    // message, broadcastError sends the generic error with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.telsafen.harrdyshandu.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FILE", errorMessage);
                        sendBroadcast(broadcastIntent);
                    }
                    else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Returns CacheItem.empty() instead of null once onDestroy has dropped the map.
     */
    @Override
    public final CacheItem getItem(String fromUri)
    {
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri)
    {
        return cache != null && cache.hasItem(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final CacheItem.CacheState getItemState(String fromUri)
    {
        return (cache != null) ? cache.getItemState(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getItemPath(String fromUri)
    {
        return (cache != null) ? cache.getItemPath(fromUri) : "";
    }

    @Override
    public final String getItemTitle(String fromUri)
    {
        return (cache != null) ? cache.getItemTitle(fromUri) : "";
    }

    @Override
    public final String generatePath(String fromUri)
    {
        return (cache != null) ? cache.generatePath(fromUri) : "";
    }

    @Override
    public final String getCachePath()
    {
        return (cache != null) ? cache.getCachePath() : "";
    }

    /**
     * Only the field is stored. The map keeps its own forwarding listener, so passing null just
     * stops the forwarding and the status broadcasts continue.
     */
    @Override
    public final void setListener(CacheListener l)
    {
        listener = l;
    }

    /**
     * Progress updates that arrive after onDestroy are silently dropped, because the map is null
     * by then.
     */
    @Override
    public final void setItemProgress(String fromUri, int downloaded)
    {
        if (cache != null)
            cache.setItemProgress(fromUri, downloaded);
    }

    @Override
    public final void setItemProgressState(String fromUri, int downloaded,
            CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setItemProgressState(fromUri, downloaded, state);
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setItemState(fromUri, state);
    }

    @Override
    public final void setItemPath(String fromUri, String path)
    {
        if (cache != null)
            cache.setItemPath(fromUri, path);
    }

    @Override
    public final void setItemFinished(String fromUri, boolean finished)
    {
        if (cache != null)
            cache.setItemFinished(fromUri, finished);
    }

    /**
     * From Android 13 (TIRAMISU), a receiver registered at runtime must declare whether it is
     * exported. RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app. Older
     * versions use the plain two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * STATUS holds the enum name, for example "DOWNLOADING", so a receiver can turn it back with
     * CacheState.valueOf. FILE holds the source URI, not a local path.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState state)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telsafen.harrdyshandu.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.STATUS", state.name());
        broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FILE", fromUri);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telsafen.harrdyshandu.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.telsafen.harrdyshandu.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Needs a non-empty name, a non-null map and a name that differs from the save already
     * running. A second request for the same file is ignored until the first reports back. A
     * request for a different file replaces savingFile, so only the newest save's result is acted
     * on.
     */
    final void saveCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingFile))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The cast means the map must be an AudioCacheMap, the parcelable type the saver reads
            // from AUDIO_CACHE.
            saverIntent.putExtra("com.telsafen.harrdyshandu.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saverIntent.putExtra("com.telsafen.harrdyshandu.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(saverIntent);
        }
    }

    /**
     * Does not check the saving flag itself. onStartCommand and the saver receiver defer a load
     * while a save runs and call this only afterwards. A repeat request for the file already
     * loading is ignored.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(loadingFile))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.telsafen.harrdyshandu.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(pendingLoadFile))
                pendingLoadFile = "";
        }
    }

    /**
     * Returns true when the item is already on disk or a download has been started. It returns
     * false for a null or empty URI, a null map, or no network when nothing usable is cached. For
     * example, with overwrite false, an item marked cached whose file was removed from disk falls
     * through to a fresh download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            // The overwrite argument only decides whether this shortcut is tried. The downloader
            // itself is sent OVERWRITE false in both cases.
            if (!overwrite && cache.isCached(fromUri))
            {
                String toPath = cache.getItemPath(fromUri);
                File file = new File(toPath);
                if (file.exists())
                {
                    // Sets the item to READY and broadcasts ALREADY_IN_CACHE with the existing
                    // path, so no network is needed.
                    cache.setItemState(fromUri, CacheItem.CacheState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.telsafen.harrdyshandu.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // NetworkUtil.isAvailable depends on NetworkUtil.context, which onCreate sets.
            if (NetworkUtil.isAvailable())
            {
                // The item is QUEUED and given its generated path before the downloader starts, so
                // the downloader's broadcasts find it in the map and TO_PATH matches the stored
                // path.
                cache.setItemState(fromUri, CacheItem.CacheState.QUEUED);
                File toDir = new File(cache.getCachePath());
                // The result of mkdirs is not checked. A directory that already exists is left as
                // it is.
                toDir.mkdirs();
                String path = cache.generatePath(fromUri);
                cache.setItemPath(fromUri, path);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.telsafen.harrdyshandu.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.telsafen.harrdyshandu.extra.TO_PATH", cache.getItemPath(fromUri));
                downloaderIntent.putExtra("com.telsafen.harrdyshandu.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.telsafen.harrdyshandu.extra.AUTOPLAY", autoplay);
                downloaderIntent.putExtra("com.telsafen.harrdyshandu.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.telsafen.harrdyshandu.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(downloaderIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null map, an empty URI, no network, or an item not marked cached. In
     * every other case it returns true, even when there is no stored path or the file is already
     * gone. When the file exists, the state is reset later in the delete callback rather than
     * before returning.
     */
    public final boolean deleteItem(String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() == 0 ||
                !NetworkUtil.isAvailable() || !cache.isCached(fromUri))
            return false;
        // Declared final because the anonymous callback below captures it.
        final String path = cache.getItemPath(fromUri);
        // An empty path returns true without touching the item's state.
        if (path == null || path.length() == 0)
            return true;
        File file = new File(path);
        if (file.exists())
        {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public final void onDeleted(boolean success)
                {
                    if (success)
                    {
                        // The entry stays in the cache. Only its finished flag is cleared and its
                        // state reset to READY, through the delegates, as the service may be
                        // destroyed by now.
                        setItemFinished(fromUri, false);
                        setItemState(fromUri, CacheItem.CacheState.READY);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.telsafen.harrdyshandu.AudioCache.broadcast.DELETED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.TO_PATH", path);
                        sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        // On failure the item keeps its state, and the error broadcast carries the
                        // message along with the source URI in FILE.
                        String message = getString(R.string.unable_to_delete_file, path);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.telsafen.harrdyshandu.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.ERROR_MESSAGE", message);
                        broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FILE", fromUri);
                        sendBroadcast(broadcastIntent);
                    }
                }
            });
            deleteTask.execute(path);
        }
        else
        {
            // The file is already missing, so the item is reset at once and no DELETED broadcast
            // is sent.
            cache.setItemFinished(fromUri, false);
            cache.setItemState(fromUri, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service, so bound clients call the
     * same methods as the AudioCacheStore interface.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * NetworkUtil.context is set first because download and deleteItem call isAvailable. The map
     * gets its forwarding listener, and each receiver is registered once, with its in-flight state
     * reset.
     */
    @Override
    public void onCreate()
    {
        NetworkUtil.context = getApplicationContext();
        // A fresh map replaces a null map or the shared EMPTY instance, so the listener below is
        // attached to a map owned by this service.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new CacheListener()
        {
            @Override
            public final void onStateChanged(String fromUri, CacheItem.CacheState state)
            {
                broadcastStatus(fromUri, state);
                if (listener != null)
                    listener.onStateChanged(fromUri, state);
            }
        });
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telsafen.harrdyshandu.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telsafen.harrdyshandu.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telsafen.harrdyshandu.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telsafen.harrdyshandu.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telsafen.harrdyshandu.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telsafen.harrdyshandu.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telsafen.harrdyshandu.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telsafen.harrdyshandu.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telsafen.harrdyshandu.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telsafen.harrdyshandu.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFile = "";
        }
    }

    /**
     * Receivers are unregistered first so late broadcasts cannot change state. The map is then
     * saved to loadedFile, which must happen while the map is non-null because saveCache needs it.
     * Finally the listener is cleared and the map dropped.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // If no load ever succeeded, loadedFile is empty and nothing is saved.
        saveCache(loadedFile);
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to a default filename,
     * and a load waits while a save runs. START_NOT_STICKY tells Android not to recreate the
     * service after it is killed unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.telsafen.harrdyshandu.AudioCache.action.START"))
        {
            // nothing to do, the service only needs to be running
        }
        else if (action.equals("com.telsafen.harrdyshandu.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FILENAME");
            // A missing or empty FILENAME becomes the default name, so SAVE_CACHE and LOAD_CACHE
            // with no extra use the same file.
            if (filename == null || filename.length() == 0)
                filename = "com.telsafen.harrdyshandu_cache.dat";
            saveCache(filename);
        }
        else if (action.equals("com.telsafen.harrdyshandu.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.telsafen.harrdyshandu_cache.dat";
            // For example, SAVE_CACHE followed quickly by LOAD_CACHE stores the name here, and the
            // saver receiver starts the load once the save reports. A second deferred load
            // overwrites the first, so only the last one runs.
            if (saving)
                pendingLoadFile = filename;
            else
                loadCache(filename);
        }
        else if (action.equals("com.telsafen.harrdyshandu.AudioCache.action.SET_ITEM"))
        {
            // not handled here
        }
        else if (action.equals("com.telsafen.harrdyshandu.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telsafen.harrdyshandu.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telsafen.harrdyshandu.extra.AUTOPLAY", false);
            // The boolean result is dropped. Outcomes reach clients only through the broadcasts
            // that download and the receivers send.
            download(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.telsafen.harrdyshandu.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FROM_URI");
            // The result is ignored here as well. A refused delete, for example with no network,
            // sends no broadcast.
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }
}
