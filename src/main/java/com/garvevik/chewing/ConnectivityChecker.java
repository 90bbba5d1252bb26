package com.garvevik.chewing;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * Whether the device has a network interface up to download through: one that is up and is
     * not the loopback interface.
     * @return boolean true if such an interface is up, false otherwise or when they cannot be read.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the machine has no interfaces.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                // Any interface that is up counts, so a link that is up but has no internet access
                // still gives true.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // Unreadable interfaces count as no network.
        }
        return false;
    }
}
