/*
 * Stand-in for the device's natives behind SoftDNSNatives, as plain static methods (the way the platform's
 * simulator runs natives). The device's DNS server list is read from the system property
 * com.fenreren.support.net.dns.servers: comma-separated dotted IPv4 addresses; none set, no server.
 */
package com.fenreren.support.net.natives;

public class SoftDNSNatives {

	private static final String SERVERS_PROPERTY = "com.fenreren.support.net.dns.servers";

	private static String lastRead;

	/**
	 * Writes the DNS server addresses into addrBuf from offset, as many as fit in bufLen bytes, and returns their
	 * count.
	 */
	public static synchronized int getIPv4DNSServersList(byte[] addrBuf, int offset, int bufLen,
			boolean updateListWithoutRestriction) {
		lastRead = System.getProperty(SERVERS_PROPERTY);
		if (lastRead == null || lastRead.trim().isEmpty()) {
			return 0;
		}
		int count = 0;
		for (String server : lastRead.split(",")) {
			if ((count + 1) * 4 > bufLen) {
				break;
			}
			String[] bytes = server.trim().split("\\.");
			if (bytes.length != 4) {
				throw new IllegalArgumentException(SERVERS_PROPERTY + ": not an IPv4 address: " + server);
			}
			for (int i = 0; i < 4; i++) {
				addrBuf[offset + count * 4 + i] = (byte) Integer.parseInt(bytes[i]);
			}
			count++;
		}
		return count;
	}

	/**
	 * Tells whether the DNS server list differs from the one last read.
	 */
	public static synchronized boolean dnsServersListHasChanged() {
		String servers = System.getProperty(SERVERS_PROPERTY);
		return servers == null ? lastRead != null : !servers.equals(lastRead);
	}
}
