package com.telsafen.harrdyshandu;

/**
 * The audio cache as the app sees it: one item per source URI. AudioCacheMap holds the items;
 * AudioCacheService hands every call on to its current map.
 */
public interface AudioCacheStore
{
    interface CacheListener
    {
        void onStateChanged(String fromUri, CacheItem.CacheState state);
    }

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getItemState(String fromUri);

    String getItemPath(String fromUri);

    String getItemTitle(String fromUri);

    String generatePath(String fromUri);

    String getCachePath();

    void setListener(CacheListener l);

    void setItemProgress(String fromUri, int downloaded);

    void setItemProgressState(String fromUri, int downloaded, CacheItem.CacheState state);

    void setItemState(String fromUri, CacheItem.CacheState state);

    void setItemPath(String fromUri, String path);

    void setItemFinished(String fromUri, boolean finished);
}
