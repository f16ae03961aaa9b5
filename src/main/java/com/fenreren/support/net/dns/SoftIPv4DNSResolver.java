/*
 * Resolves host names to IPv4 addresses and addresses back to names by delegating to a
 * DNSResolver, with the timeout read from a system property. Before each lookup,
 * updateDNSServersList asks the native layer whether the DNS server list changed, or runs
 * unconditionally on the first call. When it runs, it copies the server addresses into
 * dnsIPv4ServerList and rebuilds dnsResolver. That list and resolver are the state shared between
 * both lookups. The refresh is synchronized so concurrent lookups do not rebuild it at the same
 * time.
 */
package com.fenreren.support.net.dns;

import com.fenreren.support.net.IDNS;
import com.fenreren.support.net.NetworkResources;
import com.fenreren.support.net.natives.SoftDNSNatives;

import ej.net.dns.DNSResolver;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class SoftIPv4DNSResolver implements IDNS {

    private final static int IPV4_ADDR_SIZE = 4;
    /**
     * Default timeout of 10 * 1000 = 10000 ms, used when TIMEOUT_PROPERTY is not set.
     */
    private final static int DNS_RESOLVE_TIMEOUT = 10*1000;
    private final static String TIMEOUT_PROPERTY = "com.fenreren.support.net.dns.timeout";
    /**
     * Holds one 4-byte entry per server and is refilled only when the native layer reports at
     * least one server.
     */
    private final ArrayList<byte[]> dnsIPv4ServerList = new ArrayList<>();
    private DNSResolver dnsResolver;
    /**
     * Makes the first refresh query the native list even if dnsServersListHasChanged reports no
     * change.
     */
    private boolean isFirstInit = true;

    @Override
    public byte[][] getHostByName(String hostName) throws UnknownHostException {

        updateDNSServersList();

        byte[][] hostRawIP = null;

        if (dnsResolver != null){

            try{
                // Read on every lookup, so a changed property applies to the next call.
                final int timeout = Integer.getInteger(TIMEOUT_PROPERTY, DNS_RESOLVE_TIMEOUT);

                hostRawIP = dnsResolver.resolveIPFromHost(hostName,timeout);
            }catch (IOException e){
                throw new UnknownHostException(e.getMessage());
            }

            // A null result becomes UnknownHostException, so callers never receive null.
            if (hostRawIP == null){
                throw new UnknownHostException(
                        "Host \"" + hostName + "\" unreachable");
            }

        }else {
            throw new UnknownHostException("No DNS server address found");
        }

        return hostRawIP;
    }

    @Override
    public String getHostByAddr(byte[] rawIPAddr) throws UnknownHostException {

        updateDNSServersList();

        String hostName = null;

        try{

            final int timeout = Integer.getInteger(TIMEOUT_PROPERTY, DNS_RESOLVE_TIMEOUT);            
            hostName = dnsResolver.resolveHostFromIP(rawIPAddr,timeout);

        }catch (IOException e){
            throw new UnknownHostException(e.getMessage());
        }

        if (hostName == null){
            throw new UnknownHostException("No host name found for IP address (\"" +
                    DNSResolver.buildIPAddress(rawIPAddr, false) + "\")");
        }

        return hostName;
    }

    private synchronized void updateDNSServersList() throws UnknownHostException {

        boolean hasChanged = SoftDNSNatives.dnsServersListHasChanged();

        if (hasChanged || isFirstInit) {

            final byte[] immortal = NetworkResources.reserveIOResource();
            try {
                // The result is the number of server addresses written, 4 bytes each; the first
                // call passes false and the loop retries with true while -22 comes back.
                int nbDNSRes = SoftDNSNatives.getIPv4DNSServersList(immortal,0,immortal.length,false);

                while(nbDNSRes == -22){
                    nbDNSRes = SoftDNSNatives.getIPv4DNSServersList(immortal, 0, immortal.length, true);
                }

                if (nbDNSRes > 0){
                    // For example, 2 servers give maxPtrIdx 8, so bytes 0-3 and 4-7 become two
                    // entries.
                    final int maxPtrIdx = nbDNSRes*IPV4_ADDR_SIZE;
                    dnsIPv4ServerList.clear();

                    for (int i = 0; i< maxPtrIdx;i+=IPV4_ADDR_SIZE){
                        byte[] tmpIPAddrBuff = new byte[IPV4_ADDR_SIZE];

                        System.arraycopy(immortal, i, tmpIPAddrBuff, 0, IPV4_ADDR_SIZE);
                        dnsIPv4ServerList.add(tmpIPAddrBuff);

                    }

                }else{
                    // Throwing before the clear keeps the previous list and resolver, and
                    // isFirstInit stays true, so the next lookup retries the refresh.
                    throw new UnknownHostException("No DNS Server IP address found");
                }

            }finally {
                // Released in finally, so the reserved buffer returns to the pool even when no
                // server is found.
                NetworkResources.releaseIOResource(immortal);
            }

            dnsResolver = new DNSResolver(dnsIPv4ServerList);

            if (isFirstInit) {
                isFirstInit = false;
            }
        }
    }
}
