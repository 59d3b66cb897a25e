/*
 * Turns a saved cache file back into an AudioCacheMap on the worker thread and reports the outcome
 * as a broadcast whose action ends in LOADED, CANCELLED or ERROR. The whole file is read into a
 * byte array, unmarshalled into a Parcel, rewound, and rebuilt through AudioCacheMap.CREATOR.
 * FILENAME is echoed back, and the map is attached only when the load succeeds.
 */
package com.telsafen.harrdyshandu;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, as AudioCacheSaver wrote it, back into an AudioCacheMap
 * and answers with an AudioCacheLoader broadcast.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FILENAME");
        File file = getFileStreamPath(filename);
        AudioCacheMap map = null;
        // Stays CANCELLED when the file does not exist, so a first run with no saved cache is not
        // reported as an error.
        String result = "CANCELLED";
        if (file.exists())
        {
            Parcel parcel = Parcel.obtain();
            try (DataInputStream in = new DataInputStream(openFileInput(filename)))
            {
                byte[] data = new byte[(int)file.length()];
                in.readFully(data);
                parcel.unmarshall(data, 0, data.length);
                // Rewinds so that createFromParcel starts reading at the first int, which is the
                // entry count.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
                result = "LOADED";
            }
            catch (IOException | RuntimeException e)
            {
                // A parse failure, such as an unknown state name reaching valueOf, arrives here as
                // a RuntimeException and yields ERROR with no map.
                result = "ERROR";
            }
            finally
            {
                parcel.recycle();
            }
        }
        Intent broadcastIntent = new Intent("com.telsafen.harrdyshandu.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FILENAME", filename);
        if (map != null)
            broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcastIntent);
    }
}
