/*
 * Static helpers for display: the device's manufacturer and model, a byte count in binary units,
 * and the first IPv4 address on an active non-loopback interface.
 */
package com.galsalia.app.util;

import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

public class NetworkUtils {

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    // 1536 gives "1.5 KB"; below 1 KB the bytes are shown as they are
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // Divides by 1024 per step and stops at TB; unit starts at -1 because the first division
        // already lands on KB, e.g. 1048576 bytes loops twice and gives 1.0 MB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** This phone's IPv4 address on the local network, or null when it has none. */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (SocketException ignored) {}
        return null;
    }
}
