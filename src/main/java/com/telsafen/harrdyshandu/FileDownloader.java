/*
 * Streams one URL to a file path on the worker thread and reports each stage as a broadcast keyed
 * by FROM_URI. It sends CANCELLED when the target exists and OVERWRITE is false. Otherwise it
 * sends DOWNLOADING first, then either DOWNLOADED (with TO_PATH and AUTOPLAY) or ERROR (with
 * ERROR_MESSAGE). The HTTP status and content type are checked before the output file is opened,
 * so a rejected response writes nothing.
 */
package com.telsafen.harrdyshandu;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and answers with FileDownloader broadcasts, which
 * AudioCacheService's FileDownloaderReceiver takes up.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.telsafen.harrdyshandu.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.telsafen.harrdyshandu.extra.TO_PATH");
        String accept = intent.getStringExtra("com.telsafen.harrdyshandu.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.telsafen.harrdyshandu.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.telsafen.harrdyshandu.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.telsafen.harrdyshandu.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // An existing file is kept and nothing is fetched unless OVERWRITE is set.
        if (file.exists() && !overwrite)
        {
            sendBroadcast(answer("CANCELLED", fromUri));
            return;
        }
        Intent broadcastIntent = answer("DOWNLOADING", fromUri);
        broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
        String error = null;
        try
        {
            URLConnection connection = new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Non-HTTP connections, such as file URLs, have no status code and count as 200, so
            // only the content-type check applies to them.
            int status = (connection instanceof HttpURLConnection) ?
                    ((HttpURLConnection)connection).getResponseCode() : HttpURLConnection.HTTP_OK;
            String type = connection.getContentType();
            if (type != null)
                type = type.split(";")[0].trim();
            // Any status of 400 or above is an error; for example, a 404 gives the message "HTTP
            // 404 for" followed by the URI.
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST)
                error = "HTTP " + status + " for " + fromUri;
            else if (unacceptable != null && unacceptable.contains(type))
                error = "Unacceptable content type " + type + " for " + fromUri;
            else
            {
                try (InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(file))
                {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream;
                    // try-with-resources closes both streams.
                    for (int n; (n = in.read(buffer)) != -1; )
                        out.write(buffer, 0, n);
                }
            }
        }
        catch (IOException e)
        {
            error = e.toString();
            // On any I/O failure the target path is deleted, including a partly written file.
            file.delete();
        }
        if (error != null)
        {
            broadcastIntent = answer("ERROR", fromUri);
            broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.ERROR_MESSAGE", error);
        }
        else
        {
            broadcastIntent = answer("DOWNLOADED", fromUri);
            broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.TO_PATH", toPath);
            broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.AUTOPLAY", autoplay);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Every broadcast carries FROM_URI and the default category so that receivers can match it to
     * its item.
     */
    private static Intent answer(String broadcast, String fromUri)
    {
        Intent broadcastIntent = new Intent("com.telsafen.harrdyshandu.FileDownloader.broadcast." + broadcast);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.telsafen.harrdyshandu.extra.FROM_URI", fromUri);
        return broadcastIntent;
    }
}
