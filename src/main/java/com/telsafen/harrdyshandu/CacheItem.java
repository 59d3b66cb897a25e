package com.telsafen.harrdyshandu;

/**
 * One entry of the audio cache: the file a source URI was downloaded to and how far it got.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    String title = "";
    String path = "";
    CacheState state = CacheState.NONE;
    // set once the whole file is in path
    boolean finished;
    int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
