/*
 * Turns each step into one or more intents and sends them through Host, which runs the helper
 * services to completion. It then prints each broadcast that has not been printed yet, so every
 * broadcast appears exactly once and in order.
 */
package com.taldenix.gurnambhullarnewsong;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: runs AudioCacheService with Robolectric as its host. -Dsteps holds the steps, apart
 * by spaces, each ACTION[=value][,FLAG...]: DOWNLOAD and DELETE take a URI, SAVE_CACHE and
 * LOAD_CACHE an optional filename, and OVERWRITE or AUTOPLAY flags set those extras. Steps joined
 * by + are handed in together. It prints every broadcast the service sent, and destroys it at
 * the end.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheExample {

    /**
     * An index into host.sent(""); this works because that list only grows and keeps its order.
     */
    private int printed;

    @Test
    public void run()
    {
        Host host = new Host();
        // Without a steps property the split gives one empty string, which is skipped, so only the
        // destroy step runs.
        for(String step : System.getProperty("steps","").trim().split("\\s+"))
        {
            if(step.isEmpty())
                continue;
            String[] parts = step.split("\\+");
            Intent[] intents = new Intent[parts.length];
            for(int n=0;n<parts.length;n++)
            {
                String[] flags = parts[n].split(",");
                // Splits at the first = only, so a URI with = in its query stays whole.
                String[] action = flags[0].split("=",2);
                intents[n] = Host.intent(action[0]);
                if(action.length>1)
                    intents[n].putExtra(action[0].endsWith("CACHE")?AudioCacheService.EXTRA_FILENAME:AudioCacheService.EXTRA_FROM_URI,action[1]);
                for(int f=1;f<flags.length;f++)
                    intents[n].putExtra(Host.extra(flags[f]),true);
            }
            System.out.println("> "+step);
            host.send(intents);
            print(host);
        }
        System.out.println("> destroy");
        host.destroy();
        print(host);
    }

    private void print(Host host)
    {
        List<Intent> sent = host.sent("");
        for(;printed<sent.size();printed++)
        {
            Intent intent = sent.get(printed);
            // Keeps the text after the last dot, so an action ending in broadcast.DOWNLOADED
            // prints as DOWNLOADED; extra keys are shortened the same way.
            StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.')+1));
            Bundle extras = intent.getExtras();
            if(extras!=null)
            {
                for(String key : extras.keySet())
                    line.append(' ').append(key.substring(key.lastIndexOf('.')+1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }
}
