package com.fenreren.support.net;

import java.net.UnknownHostException;

/**
 * Name service of the platform: turns host names into addresses and back.
 */
public interface IDNS {

	/**
	 * Returns the raw addresses of the given host name.
	 */
	byte[][] getHostByName(String hostName) throws UnknownHostException;

	/**
	 * Returns the host name of the given raw address.
	 */
	String getHostByAddr(byte[] rawIPAddr) throws UnknownHostException;
}
