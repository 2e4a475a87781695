/*
 * Scans the Java network interfaces and returns true at the first one that is up and not loopback.
 * It says nothing about whether the internet can be reached.
 */
package com.sellalio.com;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells, without a Context, whether this device has a network: some interface other than
 * loopback is up.
 */
public class NetworkChecker {

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when no interface is found; that case and a
            // SocketException both give false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ignored) {
        }
        return false;
    }
}
