/*
 * Checks the device's network interfaces through java.net only. An interface that is up means a
 * live link, not that the internet can be reached.
 */
package com.taldenix.gurnambhullarnewsong;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public final class NetworkUtils {

    /**
     * True when an interface other than loopback is up.
     */
    public static boolean isAvailable()
    {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interface exists, and that counts as
            // unavailable.
            if(interfaces!=null)
            {
                for(NetworkInterface ni : Collections.list(interfaces))
                {
                    if(ni.isUp()&&!ni.isLoopback())
                        return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list or query the interfaces also counts as no network.
            return false;
        }
        return false;
    }
}
