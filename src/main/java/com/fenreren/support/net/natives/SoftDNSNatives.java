/*
 * Native calls that report whether the DNS server list changed and copy the IPv4 server addresses
 * into a caller buffer.
 */
package com.fenreren.support.net.natives;

public class SoftDNSNatives {

    public static native int getIPv4DNSServersList(byte[] addrBuf, int offset, int bufLen, boolean updateListWithoutRestriction);

    public static native boolean dnsServersListHasChanged();
}
