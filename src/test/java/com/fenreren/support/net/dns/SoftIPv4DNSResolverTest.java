package com.fenreren.support.net.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.UnknownHostException;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ej.net.dns.DNSResolver;
import ej.net.dns.Dnsmasq;

public class SoftIPv4DNSResolverTest {

	private static final String SERVERS = "com.fenreren.support.net.dns.servers";

	private Dnsmasq dnsmasq;

	@Before
	public void startServer() throws Exception {
		this.dnsmasq = new Dnsmasq("127.0.0.2", 53, "host-record=multi.test,10.0.0.3", "host-record=multi.test,10.0.0.4",
				"cname=www.test,multi.test");
		System.setProperty(SERVERS, "127.0.0.2");
		// Unlike the server list, this property is not cleared after each test, so it stays set
		// for the rest of the JVM's tests.
		System.setProperty("com.fenreren.support.net.dns.timeout", "1500");
	}

	@After
	public void stopServer() throws Exception {
		this.dnsmasq.close();
		System.clearProperty(SERVERS);
	}

	@Test
	public void resolvesNamesThroughTheDeviceServerThenFromTheCache() throws Exception {
		SoftIPv4DNSResolver resolver = new SoftIPv4DNSResolver();
		assertEquals("[10.0.0.3, 10.0.0.4]", addresses(resolver.getHostByName("www.test")));
		assertUnknown("Host \"nobody.test\" unreachable", resolver, "nobody.test");
		// The test expects mixed case and a trailing root dot to name the same host as the first
		// lookup.
		assertEquals("[10.0.0.3, 10.0.0.4]", addresses(resolver.getHostByName("WWW.Test.")));

		// With the server gone, every answer below must come from earlier lookups. multi.test was
		// only reached through the alias, yet it is expected too, in either case.
		this.dnsmasq.close();
		assertEquals("[10.0.0.3, 10.0.0.4]", addresses(resolver.getHostByName("www.test")));
		assertEquals("[10.0.0.3, 10.0.0.4]", addresses(resolver.getHostByName("multi.test")));
		assertEquals("[10.0.0.3, 10.0.0.4]", addresses(resolver.getHostByName("Multi.Test")));
	}

	@Test
	public void resolvesAddressesToNames() throws Exception {
		SoftIPv4DNSResolver resolver = new SoftIPv4DNSResolver();
		assertEquals("multi.test", resolver.getHostByAddr(new byte[] { 10, 0, 0, 3 }));
		try {
			resolver.getHostByAddr(new byte[] { 10, 9, 9, 9 });
			fail("resolved 10.9.9.9");
		} catch (UnknownHostException e) {
			assertEquals("No host name found for IP address (\"10.9.9.9\")", e.getMessage());
		}
	}

	@Test
	public void asksTheNewServersAfterTheDeviceListChanges() throws Exception {
		System.setProperty(SERVERS, "127.0.0.3");
		SoftIPv4DNSResolver resolver = new SoftIPv4DNSResolver();
		try {
			resolver.getHostByName("multi.test");
			fail("resolved through a server that does not answer");
		} catch (UnknownHostException expected) {
		}
		System.setProperty(SERVERS, "127.0.0.2");
		assertEquals("[10.0.0.3, 10.0.0.4]", addresses(resolver.getHostByName("multi.test")));
	}

	@Test
	public void failsWithoutDNSServer() {
		System.clearProperty(SERVERS);
		assertUnknown("No DNS Server IP address found", new SoftIPv4DNSResolver(), "multi.test");
	}

	/**
	 * The addresses in text, sorted: servers may give them in any order.
	 */
	public static String addresses(byte[][] ips) {
		TreeSet<String> texts = new TreeSet<>();
		for (byte[] ip : ips) {
			texts.add(DNSResolver.buildIPAddress(ip, false));
		}
		return texts.toString();
	}

	private static void assertUnknown(String message, SoftIPv4DNSResolver resolver, String hostName) {
		try {
			resolver.getHostByName(hostName);
			fail("resolved " + hostName);
		} catch (UnknownHostException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
