package com.valrevio.dimension.stubs;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stands in for the device's Wi-Fi service as NetworkManager meets it: each getDhcpInfo() answers
 * a new DhcpInfo, as the service does over binder (Robolectric's answers the one object it was
 * given, which NetworkManager's in-place byte reordering would turn around on each refresh, taking
 * a loopback range out of 127.0.0.0/8).
 */
@Implements(WifiManager.class)
public class ShadowFreshDhcpWifi extends ShadowWifiManager {
    @Implementation
    @Override
    protected DhcpInfo getDhcpInfo() {
        return new DhcpInfo(super.getDhcpInfo());
    }
}
