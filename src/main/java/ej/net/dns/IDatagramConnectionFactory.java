package ej.net.dns;

import java.net.SocketException;

/**
 * This lets the DNS code obtain datagram connections without depending on a concrete socket class.
 */
public interface IDatagramConnectionFactory {

	/**
	 * Creates and returns a new DatagramConnection as IDatagramConnection interface that is a connection-less datagram
	 * socket used by {@link ej.net.dns.DNSResolver} to resolve host and IP.
	 * 
	 * @see java.net.DatagramSocketImplConnection
	 * @return the new DatagramConnection
	 * @throws SocketException 
	 */
	public IDatagramConnection newDatagramConnection() throws SocketException;
}
