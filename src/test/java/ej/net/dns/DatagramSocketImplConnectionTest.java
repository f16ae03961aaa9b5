/*
 * Checks that the IDatagramConnectionFactory registered under META-INF/services gives a
 * java.net.DatagramSocketImplConnection. The test then exchanges a datagram each way with a plain
 * host socket on loopback, and expects a timeout when nothing arrives.
 */
package ej.net.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

import com.fenreren.support.DependencyInjectionHelper;

public class DatagramSocketImplConnectionTest {

	@Test
	public void exchangesDatagramsThroughTheRegisteredFactory() throws Exception {
		IDatagramConnectionFactory factory = (IDatagramConnectionFactory) DependencyInjectionHelper
				.getImplementation(IDatagramConnectionFactory.class);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress(loopback, 0));
				IDatagramConnection connection = factory.newDatagramConnection()) {
			assertEquals("java.net.DatagramSocketImplConnection", connection.getClass().getName());
			// Connecting fixes the peer, so the packet sent below carries no address of its own.
			connection.connect(loopback, peer.getLocalPort());
			connection.send(new DatagramPacket("ping".getBytes(), 4));

			DatagramPacket request = new DatagramPacket(new byte[16], 16);
			peer.receive(request);
			assertEquals("ping", new String(request.getData(), 0, request.getLength()));
			peer.send(new DatagramPacket("pong".getBytes(), 4, request.getSocketAddress()));

			DatagramPacket answer = new DatagramPacket(new byte[16], 16);
			// The timeout is set before each receive: 1000 ms leaves time for the peer's reply,
			// while 100 ms below makes the empty wait end in SocketTimeoutException.
			connection.setSoTimeout(1000);
			connection.receive(answer);
			assertEquals("pong", new String(answer.getData(), 0, answer.getLength()));

			connection.setSoTimeout(100);
			try {
				connection.receive(answer);
				fail("received without a datagram sent");
			} catch (SocketTimeoutException expected) {
			}
		}
	}
}
