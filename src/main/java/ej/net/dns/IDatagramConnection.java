package ej.net.dns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Connection-less datagram socket used by {@link ej.net.dns.DNSResolver} to resolve host and IP.
 */
public interface IDatagramConnection extends AutoCloseable {

	/**
	 * Connects this socket to the target host address and port
	 * 
	 * @param host
	 *            target host address
	 * @param port
	 *            target host port
	 * @throws SocketException
	 */
	void connect(InetAddress host, int port) throws SocketException;

	/**
	 * Sends the specified UDP packet data. It may not be modified
	 * simultaneously.
	 * <p>
	 * The method connect(InetAddress, int) should be called, with a
	 * non-<code>null</code> host, before invoking this method.
	 * 
	 * @param udpPacket
	 *            the datagram packet to send.
	 * @throws IOException
	 */
	void send(DatagramPacket udpPacket) throws IOException;

	/**
	 * Sets the socket's SO_TIMEOUT value which represents the time this socket blocks on a receive call.
	 * 
	 * @param timeout
	 *            time in milliseconds
	 * @throws SocketException
	 */
	void setSoTimeout(int timeout) throws SocketException;

	/**
	 * Receives a datagram packet.
	 * 
	 * <p>
	 * A receive call blocks until one UDP packet is received, bounded by the timeout set by
	 * {@link #setSoTimeout(int)}.
	 * 
	 * @param recvIpPacket
	 *            datagram packet to store received bytes
	 * @throws IOException
	 */
	void receive(DatagramPacket recvIpPacket) throws IOException;
}
