/*
 * Serializes the AudioCacheMap from the AUDIO_CACHE extra into a Parcel and writes its raw bytes
 * to the app-private file FILENAME, replacing any earlier content. It then broadcasts SAVED or
 * ERROR, carrying FILENAME. AudioCacheLoader reads the same bytes back.
 */
package com.telsafen.harrdyshandu;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes AUDIO_CACHE, in its Parcel form, to the app's private file FILENAME and answers with an
 * AudioCacheSaver broadcast.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.telsafen.harrdyshandu.extra.AUDIO_CACHE");
        String result = "SAVED";
        // The Parcel comes from the pool and is recycled in finally, whatever the outcome.
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
        {
            // marshall yields the bytes in the layout that AudioCacheMap.CREATOR reads once they
            // are unmarshalled.
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        finally
        {
            parcel.recycle();
        }
        Intent broadcastIntent = new Intent("com.telsafen.harrdyshandu.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
