/*
 * Collects the DNS servers of the device's connected networks from Android's ConnectivityManager,
 * and every interface address with its prefix length from java.net.NetworkInterface. Failures are
 * caught or logged, so callers get an empty or partial list rather than an exception.
 */
package cz.dorvezo.ali.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import androidx.annotation.CheckResult;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class NetworkUtil {

	private static final Log LOG = new Log(NetworkUtil.class);

	@CheckResult
	public static ArrayList<String> getNameServers() {
		ArrayList<String> nameServers = new ArrayList<>();
		ConnectivityManager connectivityManager = (ConnectivityManager) AndroidUtil.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without the connectivity service, the empty list is returned.
		if(connectivityManager == null)
			return nameServers;

		ArrayList<String> ipv4 = new ArrayList<>();
		ArrayList<String> ipv6 = new ArrayList<>();
		for (Network network : connectivityManager.getAllNetworks()) {
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
			// Networks with no info or that are not connected contribute nothing.
			if (networkInfo != null && networkInfo.isConnected()) {
				LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
				if (linkProperties != null) {
					for (InetAddress inetAddress : linkProperties.getDnsServers()) {
						// Every non-IPv4 address is placed in the second list.
						if (inetAddress instanceof Inet4Address)
							ipv4.add(inetAddress.getHostAddress());
						else
							ipv6.add(inetAddress.getHostAddress());
					}
				}
			}
		}
		nameServers.addAll(ipv4);
		nameServers.addAll(ipv6);
		return nameServers;
	}

	/* Returns every address of every interface together with its prefix length */
	public static ArrayList<InterfaceInfo> getNetworkInterfaces() {
		ArrayList<InterfaceInfo> interfaceList = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface iface = interfaces.nextElement();
				for (InterfaceAddress address : iface.getInterfaceAddresses()) {
					// Each address yields its own entry, so an interface with both an IPv4 and an
					// IPv6 address appears twice under one name.
					interfaceList.add(new InterfaceInfo(iface.getName(), address.getAddress().getHostAddress(), address.getNetworkPrefixLength()));
				}
			}
		} catch (SocketException e) {
			// Entries gathered before the failure are still returned.
			LOG.warning("Exception while iterating network interfaces:\n%s", e.toString());
		}
		return interfaceList;
	}

	public static class InterfaceInfo {
		private String name;
		private String address;
		private short mask;

		/**
		 * With this constructor the mask keeps its default of 0.
		 */
		public InterfaceInfo(String name, String address) {
			this.name = name;
			this.address = address;
		}

		public InterfaceInfo(String name, String address, short mask) {
			this.name = name;
			this.address = address;
			this.mask = mask;
		}

		public String getName() {
			return name;
		}

		public String getAddress() {
			return address;
		}

		public short getMask() {
			return mask;
		}
	}
}
