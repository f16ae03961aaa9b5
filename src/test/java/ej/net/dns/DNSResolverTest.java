package ej.net.dns;

import static com.fenreren.support.net.dns.SoftIPv4DNSResolverTest.addresses;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DNSResolverTest {

	private static final byte[] SERVER = { 127, 0, 0, 2 };
	private static final int PORT = 5353;

	private Dnsmasq dnsmasq;

	@Before
	public void startServer() throws Exception {
		this.dnsmasq = new Dnsmasq("127.0.0.2", PORT, "host-record=alpha.test,10.0.0.1", "host-record=beta.test,10.0.0.2",
				"cname=web.test,alpha.test", "cname=www.test,web.test");
	}

	@After
	public void stopServer() throws Exception {
		this.dnsmasq.close();
	}

	private static DNSResolver resolver(int port) {
		ArrayList<byte[]> servers = new ArrayList<>();
		servers.add(SERVER);
		// The ports array goes with the servers list; here a single server is asked on the given
		// port.
		return new DNSResolver(servers, new int[] { port });
	}

	@Test
	public void resolvesThroughAServerOnItsOwnPortThenFromTheCache() throws Exception {
		DNSResolver resolver = resolver(PORT);
		assertEquals("[10.0.0.1]", addresses(resolver.resolveIPFromHost("www.test", 3000)));
		assertEquals("beta.test", resolver.resolveHostFromIP(new byte[] { 10, 0, 0, 2 }, 3000));
		// An unknown name gives null rather than an exception.
		assertNull(resolver.resolveIPFromHost("nobody.test", 3000));

		this.dnsmasq.close();
		assertEquals("[10.0.0.1]", addresses(resolver.resolveIPFromHost("web.test", 3000)));
		assertEquals("beta.test", resolver.resolveHostFromIP(new byte[] { 10, 0, 0, 2 }, 3000));
	}

	@Test
	public void skipsTheDataOfAnAnswerOfAnotherType() throws Exception {
		try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
			new Thread(() -> {
				try {
					DatagramPacket query = new DatagramPacket(new byte[512], 512);
					server.receive(query);
					ByteArrayOutputStream response = new ByteArrayOutputStream();
					// The response starts as a copy of the query, header and question. Its answers
					// can therefore point back to the question name at offset 12 with the
					// compression pointer 0xC0 12.
					response.write(query.getData(), 0, query.getLength());
					// A TXT record, then an A record, both for the question's name.
					response.write(new byte[] { (byte) 0xC0, 12, 0, 16, 0, 1, 0, 0, 0, 60, 0, 4, 3, 'a', 'b', 'c',
							(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 10, 0, 0, 9 });
					byte[] data = response.toByteArray();
					// This byte sets the response bit; the query's other flag bits in this byte
					// are overwritten.
					data[2] = (byte) 0x81; // a response
					// The answer count is bytes 6 and 7; byte 6 is still 0 from the query, so the
					// count is 2.
					data[7] = 2; // with two answers
					server.send(new DatagramPacket(data, data.length, query.getSocketAddress()));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			assertEquals("[10.0.0.9]", addresses(resolver(server.getLocalPort()).resolveIPFromHost("odd.test", 3000)));
		}
	}

	@Test
	public void retriesASilentServerUntilTheDeadline() throws Exception {
		try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
			// The socket is bound but never read, so the queries pile up in its receive buffer and
			// are counted afterwards.
			assertNull(resolver(silent.getLocalPort()).resolveIPFromHost("alpha.test", 1500));
			// Asked with a timeout of 1 s, then of 2 s, and the deadline had passed.
			silent.setSoTimeout(100);
			int requests = 0;
			try {
				for (;; requests++) {
					silent.receive(new DatagramPacket(new byte[512], 512));
				}
			} catch (SocketTimeoutException e) {
				assertEquals(2, requests);
			}
		}
	}

	@Test
	public void setDNSConnectionsAsksTheNewServersWithAnEmptyCache() throws Exception {
		DNSResolver resolver = resolver(PORT);
		assertEquals("[10.0.0.1]", addresses(resolver.resolveIPFromHost("alpha.test", 3000)));
		// A second dnsmasq on port 53 gives alpha.test another address. After setDNSConnections
		// with no ports, the resolver is expected to ask port 53 and not answer with the cached
		// 10.0.0.1.
		try (Dnsmasq onDefaultPort = new Dnsmasq("127.0.0.2", 53, "host-record=alpha.test,10.0.0.9")) {
			ArrayList<byte[]> servers = new ArrayList<>();
			servers.add(SERVER);
			resolver.setDNSConnections(servers);
			assertEquals("[10.0.0.9]", addresses(resolver.resolveIPFromHost("alpha.test", 3000)));
		}
	}

	@Test
	public void printsEachKindOfCachedEntry() throws Exception {
		DNSResolver resolver = resolver(PORT);
		resolver.resolveIPFromHost("web.test", 3000);
		resolver.resolveHostFromIP(new byte[] { 10, 0, 0, 2 }, 3000);
		// The failed lookup of nobody.test is expected to appear in the listing as an entry with
		// "ERROR Code : 5".
		resolver.resolveIPFromHost("nobody.test", 3000);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// printDNSEntries writes to System.out, so its output is captured here; the finally block
		// restores the stream even if printing throws.
		System.setOut(new PrintStream(printed, true));
		try {
			resolver.printDNSEntries();
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("Type: CNAME\nAlias : web.test\nPrimary Name : alpha.test\n"));
		assertTrue(text, text.contains("Type: A\nHostname : alpha.test\nIP : 10.0.0.1\n"));
		assertTrue(text, text.contains("Type: PTR\n"));
		assertTrue(text, text.contains("ERROR Code : 5\n"));
	}

	@Test
	public void buildsAddressText() {
		// (byte) 200 holds -56. The expected "200" shows that buildIPAddress reads each byte as
		// unsigned, and with reverse set to true the octets come out last first.
		byte[] ip = { 10, 0, 0, (byte) 200 };
		assertEquals("10.0.0.200", DNSResolver.buildIPAddress(ip, false));
		assertEquals("200.0.0.10", DNSResolver.buildIPAddress(ip, true));
		assertArrayEquals(new byte[] { (byte) 200, 0, 0, 10 }, DNSResolver.reverseIP(ip));
	}
}
