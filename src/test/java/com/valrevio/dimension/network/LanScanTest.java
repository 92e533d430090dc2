/*
 * Robolectric tests for the LAN tab's network scan against a local Samba server shared by the
 * class. openLanTab fakes a connected Wi-Fi network with a given DHCP address and netmask, clears
 * the FragmentFactory cache, opens the main screen on the LAN tab and waits for the scan to start.
 * The tests then wait for the scan to end and check the host list, the intent from tapping a host,
 * the stop and rescan menu items and the grid layout. ShadowFreshDhcpWifi is added to
 * Robolectric's shadows for the class.
 */
package com.valrevio.dimension.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valrevio.dimension.R;
import com.valrevio.dimension.SambaServer;
import com.valrevio.dimension.common.ExtraKeys;
import com.valrevio.dimension.common.FileEntry;
import com.valrevio.dimension.common.LanAdapter;
import com.valrevio.dimension.handset.AVHandsetActivity;
import com.valrevio.dimension.handset.AVHandsetNetworkNodeBrowserActivity;
import com.valrevio.dimension.handset.fragment.FragmentFactory;
import com.valrevio.dimension.stubs.ShadowFreshDhcpWifi;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFreshDhcpWifi.class)
public class LanScanTest {
    @ClassRule
    public static final SambaServer SAMBA = new SambaServer();

    /** Wi-Fi on 127.0.0.2/29, packed as Wi-Fi packs it (first octet in the low byte): the scan covers 127.0.0.0-7. */
    static AVHandsetActivity openLanTab() throws InterruptedException {
        return openLanTab(0x0200007F, 0xF8FFFFFF);
    }

    static AVHandsetActivity openLanTab(int ip, int netmask) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The connectivity service reports an active, connected Wi-Fi network for the scan to use.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ip;
        dhcp.netmask = netmask;
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        // The cache is cleared before the activity is built, so the LAN tab is made fresh under
        // this test's network setup.
        FragmentFactory.clearCache();
        AVHandsetActivity main = Robolectric.buildActivity(AVHandsetActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation_bar)).setSelectedItemId(R.id.navigation_lan);
        // Waiting for the scan to start matters because the tests then wait for it to stop.
        // Without this wait, a not-scanning check could pass before the scan began.
        SambaServer.until(() -> scanning(main));
        return main;
    }

    static LanAdapter hosts(AVHandsetActivity main) {
        return (LanAdapter) ((RecyclerView) main.findViewById(R.id.recyclerGridItems)).getAdapter();
    }

    static boolean scanning(AVHandsetActivity main) {
        return main.findViewById(R.id.scanProgress).getVisibility() == View.VISIBLE;
    }

    @Test
    public void openingLanTabScansAndListsSambaHost() throws Exception {
        AVHandsetActivity main = openLanTab();
        SambaServer.until(() -> !scanning(main));
        assertEquals(1, hosts(main).getItemCount());
        FileEntry host = (FileEntry) hosts(main).getItem(0);
        // A found host carries its address as hostId and its resolved name as path.
        assertEquals("127.0.0.1", host.hostId);
        assertEquals("localhost", host.path);
    }

    /** Wi-Fi on 127.0.0.1/32: the scan covers that one address. */
    @Test
    public void singleAddressNetworkListsItsSambaHost() throws Exception {
        AVHandsetActivity main = openLanTab(0x0100007F, 0xFFFFFFFF);
        SambaServer.until(() -> !scanning(main));
        assertEquals("127.0.0.1", ((FileEntry) hosts(main).getItem(0)).hostId);
    }

    @Test
    public void tappingHostOpensSmbBrowserForIt() throws Exception {
        AVHandsetActivity main = openLanTab();
        RecyclerView list = main.findViewById(R.id.recyclerGridItems);
        // The first row must be laid out before its view can be clicked.
        SambaServer.until(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AVHandsetNetworkNodeBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("127.0.0.1", browser.getStringExtra(ExtraKeys.hostIpKey));
        assertEquals("localhost", browser.getStringExtra(ExtraKeys.hostNameKey));
    }

    @Test
    public void stopDuringScanCancelsItAndRescanStartsAgain() throws Exception {
        AVHandsetActivity main = openLanTab();
        shadowOf(main).clickMenuItem(R.id.toolbar_smb_stop);
        shadowOf(main).clickMenuItem(R.id.toolbar_smb_rescan);
        // After stop and rescan, the list is first seen empty once the progress hides. The later
        // wait then requires the rescan to list the single host.
        SambaServer.until(() -> !scanning(main));
        assertEquals(0, hosts(main).getItemCount());
        SambaServer.until(() -> hosts(main).getItemCount() == 1 && !scanning(main));
    }

    /** The ARP engine's sweep ends with a 2 s pause; stop ends the running engine well before. */
    @Test
    public void stopEndsTheRunningScanAtOnce() throws Exception {
        AVHandsetActivity main = openLanTab();
        shadowOf(main).clickMenuItem(R.id.toolbar_smb_stop);
        long stopped = System.currentTimeMillis();
        SambaServer.until(() -> !scanning(main));
        // The limit of 1900 ms sits under the 2 s pause that ends a full sweep.
        long took = System.currentTimeMillis() - stopped;
        assertTrue("scan ran on for " + took + " ms", took < 1900);
    }

    @Test
    public void lanListFollowsLayoutToggle() throws Exception {
        AVHandsetActivity main = openLanTab();
        shadowOf(main).clickMenuItem(R.id.toolbar_change_layout);
        // The one-element array lets the lambda store the view it looked up, since a lambda can
        // only capture effectively final locals. The lookup is repeated on each poll.
        RecyclerView[] list = new RecyclerView[1];
        SambaServer.until(() -> (list[0] = main.findViewById(R.id.recyclerGridItems)).getChildCount() > 0);
        assertEquals(2, ((GridLayoutManager) list[0].getLayoutManager()).getSpanCount());
        // In grid mode, each row's first child must be a vertical LinearLayout.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) ((ViewGroup) list[0].getChildAt(0)).getChildAt(0)).getOrientation());
    }
}
