/*
 * Robolectric test of NetworkUtil's name-server and interface lookups. The shadow
 * ConnectivityManager is emptied and given three Wi-Fi networks, each with its own DNS servers in
 * LinkProperties. getNameServers must list only the connected networks' servers, IPv4 first, in
 * network order within each family, with IPv6 written out in full. Among the interfaces there must
 * be the IPv4 loopback address with an 8-bit mask.
 */
package cz.dorvezo.browser;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import cz.dorvezo.TestApp;
import cz.dorvezo.ali.internal.NetworkUtil;

import java.net.InetAddress;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DNS servers of the connected networks and the interface addresses. */
@RunWith(RobolectricTestRunner.class)
public class NetworkInfoTest {

	/**
	 * The detailed state is always CONNECTED; only the state argument marks a network as
	 * disconnected, and that decides whether its servers count.
	 */
	private static void addNetwork(ShadowConnectivityManager shadow, int id, NetworkInfo.State state, String... dns) throws Exception {
		Network network = ShadowNetwork.newInstance(id);
		shadow.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state));
		LinkProperties properties = new LinkProperties();
		for (String server : dns) properties.addDnsServer(InetAddress.getByName(server));
		shadow.setLinkProperties(network, properties);
	}

	@Test
	public void dnsServersIpv4FirstAndInterfaces() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		ShadowConnectivityManager shadow = shadowOf((ConnectivityManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		// Drops Robolectric's default networks, so only the three added here count.
		shadow.clearAllNetworks();
		addNetwork(shadow, 11, NetworkInfo.State.CONNECTED, "2001:db8::53", "192.0.2.53");
		addNetwork(shadow, 12, NetworkInfo.State.DISCONNECTED, "198.51.100.53");
		addNetwork(shadow, 13, NetworkInfo.State.CONNECTED, "2001:db8::54", "203.0.113.53");
		// Network 12's server is missing because that network is disconnected, and the two IPv6
		// servers come after both IPv4 ones.
		assertEquals(Arrays.asList("192.0.2.53", "203.0.113.53", "2001:db8:0:0:0:0:0:53", "2001:db8:0:0:0:0:0:54"),
				NetworkUtil.getNameServers());

		boolean loopback = false;
		for (NetworkUtil.InterfaceInfo info : NetworkUtil.getNetworkInterfaces())
			loopback |= info.getAddress().equals("127.0.0.1") && info.getMask() == 8;
		assertTrue(loopback);
	}
}
