package com.wellato.mobilefabric.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import com.wellato.mobilefabric.temenos.Logger;

/**
 * Facts about the network identity of this host.
 */
public final class NetworkUtils {

    private static final Logger LOGGER = Logger.getLogger(NetworkUtils.class);

    private NetworkUtils() {
    }

    /** Name of this host, or null when it cannot be found. */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOGGER.W().warnLog(Logger.T, "Could not find the host name", e);
            return null;
        }
    }

    /**
     * MAC address of the first network interface that is up, not a loopback and has one, written as
     * hexadecimal pairs joined by '-', or null when there is none.
     */
    public static String getMacAddress() {
        try {
            final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }
                final byte[] mac = networkInterface.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    final StringBuilder text = new StringBuilder();
                    for (int i = 0; i < mac.length; i++) {
                        if (i > 0) {
                            text.append('-');
                        }
                        text.append(String.format("%02X", mac[i]));
                    }
                    return text.toString();
                }
            }
        } catch (SocketException | RuntimeException e) {
            LOGGER.W().warnLog(Logger.T, "Could not read the MAC address", e);
        }
        return null;
    }
}
