/*
 * Stand-in for the platform's IDatagramSocketImplFactory: creates the host socket stand-in.
 */
package com.fenreren.support.net;

import java.net.DatagramSocketImpl;

public class HostDatagramSocketImplFactory implements IDatagramSocketImplFactory {

	@Override
	public DatagramSocketImpl createDatagramSocketImpl(boolean isMulticast) {
		return new HostDatagramSocketImpl();
	}
}
