/*
 * Reads the Wi-Fi DHCP details from WifiManager and keeps them in one static DhcpInfo shared by
 * all getters. refreshDhcpInfo reorders each address so the first octet is the high byte, and
 * marks the data as initialized only when an IP address is present. Each getter refreshes first
 * for as long as the data is not initialized. getNetworkRange turns the IP address and the netmask
 * into the first and last address of the subnet.
 */
package com.valrevio.dimension.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.util.NetworkUtils;

import java.nio.ByteOrder;

public class NetworkManager {
    private static String TAG = "AV/NetworkManager";
    private static boolean initialized = false;
    private static DhcpInfo dhcpInfo;

    public static int getGateway() {
        if (initialized == false) {
            refreshDhcpInfo();
        }
        Logger.log(0, TAG, "GATEWAY:" + NetworkUtils.intToIpString(dhcpInfo.gateway));
        return dhcpInfo.gateway;
    }

    public static int getIpAddress() {
        if (initialized == false) {
            refreshDhcpInfo();
        }
        Logger.log(0, TAG, "DNS:" + NetworkUtils.intToIpString(dhcpInfo.dns1));
        Logger.log(0, TAG, "DNS:" + NetworkUtils.intToIpString(dhcpInfo.dns2));
        Logger.log(0, TAG, "GATEWAY:" + NetworkUtils.intToIpString(dhcpInfo.gateway));
        Logger.log(0, TAG, "IP Address:" + NetworkUtils.intToIpString(dhcpInfo.ipAddress));
        Logger.log(0, TAG, "Netmask Address:" + NetworkUtils.intToIpString(dhcpInfo.netmask));
        // A zero netmask is replaced in the cached info by a /24 mask, which getNetmask and
        // getNetworkRange then return.
        if (dhcpInfo.netmask == 0) {
            dhcpInfo.netmask = 0xFFFFFF00;
        }
        return dhcpInfo.ipAddress;
    }

    public static int getNetmask() {
        if (initialized == false) {
            refreshDhcpInfo();
        }
        Logger.log(0, TAG, "Netmask Address:" + NetworkUtils.intToIpString(dhcpInfo.netmask));
        return dhcpInfo.netmask;
    }

    public static long[] getNetworkRange(Context context) {
        // getIpAddress runs first, so its /24 default is in place before getNetmask reads the
        // mask.
        long ip = (long)getIpAddress();
        long netmask = (long)getNetmask();
        long netStart = ip & netmask;

        long allBits = ~0L;
        long hostbits = ~netmask & allBits;
        long netEnd = netStart + hostbits;
        return new long[]{netStart, netEnd};
    }
    /**
     * isConnected
     *
     * @return true if the device is connected to a network other than mobile data, false otherwise
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AVApp.getService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo nwInfo = manager.getActiveNetworkInfo();
            if (nwInfo != null && nwInfo.isConnected() && nwInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }

    public static boolean refreshDhcpInfo() {
        WifiManager wifiManager = (WifiManager) AVApp.getService(Context.WIFI_SERVICE);
        dhcpInfo = wifiManager != null ? wifiManager.getDhcpInfo() : null;
        // Without a Wi-Fi service or its info, every address reads 0, as with no connection.
        if (dhcpInfo == null) dhcpInfo = new DhcpInfo();
        // The flag is reset first, so a refresh that finds IP 0 leaves the getters retrying on
        // their next call. Once the flag is true, no getter refreshes again, so later network
        // changes need an explicit call to this method.
        initialized = false;
        if (dhcpInfo.ipAddress != 0) {
            initialized = true;
            dhcpInfo.ipAddress = (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) ? Integer.reverseBytes(dhcpInfo.ipAddress) : dhcpInfo.ipAddress;
            dhcpInfo.gateway = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(dhcpInfo.gateway) : dhcpInfo.gateway;
            dhcpInfo.dns1 = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(dhcpInfo.dns1) : dhcpInfo.dns1;
            dhcpInfo.dns2 = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(dhcpInfo.dns2) : dhcpInfo.dns2;
            dhcpInfo.netmask = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(dhcpInfo.netmask) : dhcpInfo.netmask;
            initialized = (dhcpInfo.ipAddress == 0) ? false : true;
        }
        return initialized;
    }


}
