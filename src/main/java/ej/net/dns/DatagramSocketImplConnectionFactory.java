/*
 * Supplies the DNS code with datagram connections, each call creating a new
 * DatagramSocketImplConnection, which may throw SocketException.
 */
package ej.net.dns;

import java.net.DatagramSocketImplConnection;
import java.net.SocketException;

public class DatagramSocketImplConnectionFactory implements IDatagramConnectionFactory {

	@Override
	public IDatagramConnection newDatagramConnection() throws SocketException {
		return new DatagramSocketImplConnection();
	}

}
