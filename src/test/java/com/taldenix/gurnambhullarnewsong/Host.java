/*
 * Stands in for the Android runtime around one AudioCacheService built by Robolectric. send
 * delivers start commands with rising start ids. settle idles the main looper, starts every
 * service the app asked for, destroys helpers that stopped themselves and waits for AsyncTasks on
 * real threads, repeating until a pass finds nothing running. Tests read what was broadcast
 * through sent, filtered by action prefix.
 */
package com.taldenix.gurnambhullarnewsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for AudioCacheService under Robolectric: hands it intents, runs each helper
 * service it asked for until the helper stops itself, and delivers the broadcasts.
 */
final class Host {

    /**
     * The prefix of every action and extra name that the tests build.
     */
    static final String PACKAGE ="com.taldenix.gurnambhullarnewsong";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created only; the service gets no start command until send.
     */
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service = controller.get();
    /**
     * Helper services that have been started and not yet seen stopping themselves.
     */
    private final List<ServiceController<? extends Service>> helpers = new ArrayList<>();
    /**
     * Incremented by each send, so every command gets a new start id.
     */
    private int startId;
    /**
     * AsyncTasks run each on a thread of its own, counted here until done.
     */
    private final AtomicInteger tasks = new AtomicInteger();

    Host()
    {
        // Each AsyncTask runs on a real thread. The counter rises before that thread starts, so
        // settle never misses a task that has not yet begun.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            }).start();
        });
    }

    static Intent intent(String action)
    {
        // For example, intent("DOWNLOAD") gives
        // com.taldenix.gurnambhullarnewsong.AudioCache.action.DOWNLOAD.
        return new Intent(PACKAGE+".AudioCache.action."+action);
    }

    static String extra(String name)
    {
        return PACKAGE+".extra."+name;
    }

    /**
     * Hands the intents to the service one after the other, then settles.
     */
    void send(Intent... intents)
    {
        for(Intent intent : intents)
            controller.withIntent(intent).startCommand(0,++startId);
        settle();
    }

    void destroy()
    {
        // Destroying can start more helpers (SaveLoadTest shows destroy writing the cache file),
        // so settle runs afterwards.
        controller.destroy();
        settle();
    }

    /**
     * The broadcasts AudioCacheService sent under the given action name, or all of them for "",
     * oldest first.
     */
    List<Intent> sent(String name)
    {
        String prefix = PACKAGE+".AudioCache.broadcast.";
        List<Intent> sent = new ArrayList<>();
        for(Intent intent : shadowOf(app).getBroadcastIntents())
        {
            String action = intent.getAction();
            // An empty name keeps every AudioCache broadcast; actions with other prefixes, such as
            // a helper's own replies, are always dropped.
            if(action.startsWith(prefix)&&(name.isEmpty()||action.equals(prefix+name)))
                sent.add(intent);
        }
        return sent;
    }

    /**
     * Delivers what the main looper holds until done answers true.
     */
    void await(BooleanSupplier done)
    {
        // A 30-second cap turns a hang into an AssertionError.
        long deadline = System.currentTimeMillis()+30000;
        // Idles once before the first check and again after every 10 ms sleep, so work posted to
        // the main looper is delivered before done is asked again.
        for(shadowOf(Looper.getMainLooper()).idle();!done.getAsBoolean();shadowOf(Looper.getMainLooper()).idle())
        {
            if(System.currentTimeMillis()>deadline)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs until a pass finds no helper service and no AsyncTask left and nothing newly started.
     */
    void settle()
    {
        await(() -> {
            // Read before idling, so a task that finishes during the idle still makes this pass
            // busy and forces another pass.
            boolean busy = tasks.get()>0;
            shadowOf(Looper.getMainLooper()).idle();
            for(Iterator<ServiceController<? extends Service>> it = helpers.iterator();it.hasNext();)
            {
                ServiceController<? extends Service> helper = it.next();
                // A helper seen running this pass may have posted a reply after the idle above.
                busy =true;
                // An IntentService calls stopSelf after handling its intent, which marks the
                // helper as finished.
                if(shadowOf(helper.get()).isStoppedBySelf())
                {
                    helper.destroy();
                    it.remove();
                }
            }
            // Drains the queue of requested starts; each request becomes a new helper instance.
            for(Intent next = shadowOf(app).getNextStartedService();next!=null;next = shadowOf(app).getNextStartedService())
            {
                helpers.add(start(next));
                busy =true;
            }
            // settle ends only after a pass that saw no running task, no helper and no new start.
            return !busy;
        });
    }

    @SuppressWarnings("unchecked")
    static ServiceController<? extends Service> start(Intent intent)
    {
        try {
            // Needs an explicit intent: for an implicit one getComponent returns null and this
            // line throws.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Every helper gets start id 1 because each one is a new instance handling a single
            // request.
            return Robolectric.buildService(type,intent).create().startCommand(0,1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
