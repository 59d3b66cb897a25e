package com.telsafen.harrdyshandu;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the host's part for AudioCacheService under Robolectric, which only records
 * started services and holds broadcasts until the main looper idles. It starts the service, sends
 * each job's command for every URL given and prints what the service answers:
 * mvn -B test -Dtest=AudioCacheServiceExample -Durls=URL1,URL2
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample
{
    private int printed;

    @Test
    public void run() throws Exception
    {
        String[] urls = System.getProperty("urls", "").split(",");
        AudioCacheService service = start();
        AudioCacheStore store = ((ServiceBinder<AudioCacheService>)service.onBind(new Intent())).getService();
        print(store, urls);
        for (String step : new String[] { "DOWNLOAD", "DOWNLOAD", "SAVE_CACHE", "LOAD_CACHE", "DELETE" })
        {
            if (step.endsWith("_CACHE"))
                service.onStartCommand(command(step, null), 0, 0);
            else
            {
                for (String url : urls)
                    service.onStartCommand(command(step, url), 0, 0);
            }
            settle();
            System.out.println("== " + step);
            print(store, urls);
        }
    }

    private void print(AudioCacheStore store, String[] urls)
    {
        List<Intent> sent = broadcasts();
        for (; printed < sent.size(); printed++)
        {
            Intent intent = sent.get(printed);
            StringBuilder line = new StringBuilder(intent.getAction());
            if (intent.getExtras() != null)
            {
                for (String key : intent.getExtras().keySet())
                    line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
        for (String url : urls)
            System.out.println("item " + url + ": " + store.getItemState(url) + " title=" +
                    store.getItemTitle(url) + " path=" + store.getItemPath(url));
    }

    /** Creates the service and sends it START; a FileDeleteTask then runs when it is executed. */
    static AudioCacheService start()
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.onStartCommand(command("START", null), 0, 0);
        return service;
    }

    static Intent command(String action, String fromUri)
    {
        Intent intent = new Intent("com.telsafen.harrdyshandu.AudioCache.action." + action);
        if (fromUri != null)
            intent.putExtra("com.telsafen.harrdyshandu.extra.FROM_URI", fromUri);
        return intent;
    }

    /** Runs each worker service that was started and delivers the broadcasts, until none is left. */
    static void settle() throws ClassNotFoundException
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = app.getNextStartedService()) != null; )
        {
            Class<? extends IntentService> worker =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(worker, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The AudioCache broadcasts that the service has sent so far. */
    static List<Intent> broadcasts()
    {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            if (intent.getAction().startsWith("com.telsafen.harrdyshandu.AudioCache.broadcast."))
                sent.add(intent);
        }
        return sent;
    }
}
