package com.fenreren.support.net;

import java.net.DatagramSocketImpl;

/**
 * Creates the platform's datagram sockets.
 */
public interface IDatagramSocketImplFactory {

	/**
	 * Creates a new DatagramSocketImpl; isMulticast tells whether it is a multicast socket.
	 */
	DatagramSocketImpl createDatagramSocketImpl(boolean isMulticast);
}
