package ej.net.dns;

import ej.bon.Util;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 *  Class which contains method to use the DNS protocol.
 *  With this class you can get the IP address from an host name or the host name from
 *  an IP address.
 *  
 */
public class DNSResolver implements DNSConstants  {
	
	/**
	 * Default size of DNS entries.
	 */
	private static final int DNS_ENTRIES_DEFAULT_SIZE = 10;
	
	/** Holds the DNS connection. */
	DNSConnection[] DNSConnections;
	
	/** Pointer which indicates which in which index you are in the DNS connection array. */
	int DNSConnectionsPtr = -1;
	
	/** Holds the DNS entries cached. */
	DNSEntry[] DNSEntries;
	
	/** Pointer which indicates in which index you are in the DNS entries array. */
	int DNSEntriesPtr = -1;
	
	/** List of DNS server IP addresses. */
	ArrayList<byte[]> DNSServerIPs;

	/**
	 * Creates a DNS manager with the specified DNS server list with the default DNS port (53).
	 * @param DNSServerIPs	The DNS server list.
	 */
	public DNSResolver(ArrayList<byte[]> DNSServerIPs){
		// Every server gets DEFAULT_PORT, so this array always has the same length as the
		// server list and passes the check in initialize.
		int[] DNSPorts = new int[DNSServerIPs.size()];
		for(int i=DNSPorts.length;--i>=0;) DNSPorts[i] = DEFAULT_PORT;
		initialize(DNSServerIPs,DNSPorts);
	}
	
	/**
	 * Creates a DNS manager with the specified DNS server list and the specified DNS ports.
	 * @param DNSServerIPs	The DNS server list.
	 * @param DNSPorts	The DNS ports.
	 */
	public DNSResolver(ArrayList<byte[]> DNSServerIPs, int[] DNSPorts){
		initialize(DNSServerIPs,DNSPorts);
	}
	
	/**
	 * The method return an array of bytes array whose the first index is the position of the IP address and
	 * the second index contains the IP address itself.
	 * This method consults the DNS cache to get the IP address, if it isn't found then it starts the DNS client to get
	 * an IP address which will be cached for the next request.
	 * 
	 * @param host The name of the host.
	 * @param timeout The maximum delay in ms to get the IP address, if no IP is found in this timeout then the method stop all the request
	 * and return null.
	 * @return the IP addresses of the host, or null if none was found.
	 * 
	 * @throws IOException an IO perturbation has been detected.
	 */
	public byte[][] resolveIPFromHost(String host, int timeout) throws IOException{
		// One deadline is shared by all servers and retries. For example, a timeout of 3000 gives
		// a deadline 3000 ms after the platform clock's current value.
		long timeoutTime = Util.platformTimeMillis() + timeout;
		// Answers name a fully qualified host without the trailing dot of the root.
		if(host.endsWith(".")) host = host.substring(0, host.length() - 1);
		// Cached CNAME entries are followed first, so an alias finds the A entries stored under
		// its primary name.
		String hostPrimaryName = getPrimaryNameFromAlias(host);
		
		byte[][] ip = ipResolutionFromCache(hostPrimaryName); // look for info in cache
		
		if(ip != null){ //if an entry for this host was found then return this array
			return ip;
		}
		
		// Servers are tried in list order. The loop moves to the next server only when dnsRequest
		// returns -1. A SocketTimeoutException retries the same server.
		for(DNSConnection dns : this.DNSConnections) { //else look for the information with each dns server until one of them answers
			// The per-attempt timeout restarts at 1000 ms for each server and grows by 1000 ms
			// after each timeout: 1000, 2000, 3000 and so on. Only the deadline check below ends
			// these retries.
			int requestTimeout = 1000; // 1 sec
			boolean noError=true;
			while(noError){
				// The deadline is checked only before each attempt, so a running attempt can
				// overrun it by up to its own request timeout.
				if(Util.platformTimeMillis()>timeoutTime) return null; // timeout is exceeded
				try {
					if(noError=(dns.dnsRequest(host,0,requestTimeout)!=-1)){ // if no error occurs
						// The alias is resolved again because the answer may have added CNAME
						// entries to the cache.
						hostPrimaryName = getPrimaryNameFromAlias(host);
						// This can still be null if the answer added no A entry for the primary
						// name.
						return ipResolutionFromCache(hostPrimaryName); // seach for info in the cache another time
					}
				}catch(SocketTimeoutException e){
					requestTimeout +=1000;
				}
			}		
		}
					
		return null; // The software doesn't know the specfified host
	}
	
	/**
	 * The method return an hostname from an IP address.
	 * This method consult the DNS cache to look for the hostname with the given IP
	 * Else it starts to do a reverse DNS search on the primary DNS server.
	 * 
	 * @param ip The IP address in a byte array with the first value the most significant of the address.
	 * @param timeout The timeout to wait before stopping the reverse DNS request.
	 * 
	 * @return the hostname
	 * @throws IOException an IO error is occurred
	 */
	public String resolveHostFromIP(byte[] ip, int timeout) throws IOException{
		String hostname;
		hostname = hostnameResolutionFromCache(ip); // looking for the hostname in the cache
		if(hostname == null){ // If it isn't found 
			StringBuilder ipStringBuilder = new StringBuilder();
			ipStringBuilder.append(buildIPAddress(ip, true));
			ipStringBuilder.append(REVERSE_RESOLUTION_SUFFIX);
			String ipHostname = ipStringBuilder.toString();
			// Only the first connection is asked, and no other server is tried.
			if(DNSConnections[0].dnsRequest(ipHostname,1,timeout)==-1) return null; // fetch information for this hostname
			else return hostnameResolutionFromCache(ip); // look for info on the cache again
		}else{
			return hostname;
		}
	}
	
	
	/**
	 * The method just flip the IP byte array.
	 * @param IP the raw IP
	 * @return the fliped raw IP
	 */
	public final static byte[] reverseIP(byte[] IP){
		int IPLen = IP.length;
		int maxIndex = IPLen - 1;
		byte[]reverseIP = new byte[IPLen];
		// This copies the bytes into a new array, so the input is not modified. For example,
		// {10,0,0,1} gives {1,0,0,10}.
		for(int i=-1;++i<IPLen;) reverseIP[maxIndex-i] = IP[i];
		return reverseIP;
	}
	
	/**
	 * The method build the string IP address from its byte array.
	 * @param IP, the byte array
	 * @param reverse, if true it makes the reverse IP address, for example :<br>
	 * <p>
	 * example.net. IN <A IP="10.0.0.1" /><br>
	 * 1.0.0.10.IN-ADDR.ARPA. IN <PTR hostname="example.net" />
	 * </p>
	 * @return the String of the IP
	 */
	public final static String buildIPAddress(byte[] IP, boolean reverse){
		StringBuilder sb = new StringBuilder();
		byte[] tmpIp = IP;
		if(reverse) tmpIp = reverseIP(IP);
		// All bytes before the last one are followed by a dot, and the last one is not. An empty
		// array throws ArrayIndexOutOfBoundsException.
		int lastIndex = IP.length-1;
		for(int i=-1;++i<lastIndex;){
			// The & 0xFF mask prints bytes as unsigned, so (byte)-56 prints as 200.
			sb.append(tmpIp[i]&0xFF);
			sb.append(".");
		}
		sb.append(tmpIp[lastIndex]&0xFF);
		return sb.toString();
	}
	
	/**
	 * Gets the primary name of the hostname
	 * @param alias The alias, in a simple case, the alias is the primary name.
	 * @return the primary name, or the alias itself if no CNAME entry is cached for it
	 */
	private String getPrimaryNameFromAlias(String alias) {
		
		synchronized(this){
			// The cache is scanned from newest to oldest, so the most recent matching CNAME wins.
			// The recursion follows chains of aliases.
			for(int i = this.DNSEntriesPtr+1; --i >= 0; ) {// look for the info in the cache 
				DNSEntry entry = this.DNSEntries[i];
				if(entry.errorCode == DNSConstants.NO_DNS_ERROR && entry.type == TYPE_CNAME &&entry.alias.equalsIgnoreCase(alias)){
					return getPrimaryNameFromAlias(entry.hostname);
				}
			}
		}

		return alias;
	}
	
	/**
	 * Try to find info in the cache to return If it was found the return the array of ip for the specified host.
	 * @param host the hostname or the alias
	 * @return the array of the IP or null if the host wasn't found
	 */
	private byte[][] ipResolutionFromCache(String host){
		int ipsPtr = -1;
		// The result starts empty and grows by exactly one slot per match. Entries come out newest
		// first.
		byte[][] ips =new byte[0][];
		synchronized(this){
			for(int i = this.DNSEntriesPtr+1; --i >= 0; ) {// look for the info in the cache 
				DNSEntry entry = this.DNSEntries[i];
				if(entry.errorCode == DNSConstants.NO_DNS_ERROR && entry.type == TYPE_A && entry.hostname.equalsIgnoreCase(host)){
					try{
						ips[++ipsPtr] = entry.ip;
					}catch(ArrayIndexOutOfBoundsException e){
						byte[][] tmpIps = new byte[ipsPtr+1][];
						// ipsPtr already points at the new slot, so the ipsPtr existing entries
						// are copied and the new one is stored at index ipsPtr.
						System.arraycopy(ips, 0, tmpIps, 0, ipsPtr);
						ips = tmpIps; // replace with complete table
						ips[ipsPtr] = entry.ip;
					}
				}
			}
			
			// No match gives null, never an empty array.
			if(ips.length == 0) return null;
		}
		return ips;
	}
	
	
	/**
	 * Try to find an hostname for the specified IP in the cache.
	 * @param ip the given IP
	 * @return the hostname or null if nothing was found.
	 */
	private String hostnameResolutionFromCache(byte[] ip){
		synchronized(this){
			for(int i = this.DNSEntriesPtr+1; --i >= 0; ) {// look for the info in the cache 
				DNSEntry entry = this.DNSEntries[i];
				// Both A and PTR entries can answer a reverse lookup. Only the newest match is
				// returned.
				if(entry.errorCode == DNSConstants.NO_DNS_ERROR && (entry.type == TYPE_A || entry.type == TYPE_PTR) && rawIPsEquals(entry.ip,ip)){
					return entry.hostname;
				}
			}
		}
		return null;
	}
	
	/**
	 * Initialize the DNS servers and the cache.
	 * @param DNSServerIPs, the list of the DNS servers.
	 * @param DNSPorts, the DNS port for each DNS servers.
	 */
	protected void initialize(ArrayList<byte[]> DNSServerIPs, int[] DNSPorts){
		// Mismatched lengths are rejected before any cache or connection is created.
		if(DNSServerIPs.size()!=DNSPorts.length) throw new IllegalArgumentException("DNS server IPs and DNS server ports length are mismatching");
		DNSEntries = new DNSEntry[DNS_ENTRIES_DEFAULT_SIZE];
		setDNSConnections(DNSServerIPs,DNSPorts);
		startConnections();
	}
	
	/**
	 * Starts the connections to the DNS servers
	 */
	protected void startConnections(){
		// not actually starting any connections !
	}

	/**
	 * Add a DNSEntry in the cache.
	 * @param entry the DNSEntry to add to the cache
	 */
	protected void addDNSEntry(DNSEntry entry){
		synchronized(this){
			try{
				// The pointer is incremented before the store. On overflow it already holds the
				// old length, and the array doubles. For example, when full at 10 entries, a
				// 20-slot array is made, entries 0 to 9 are copied, and the new entry goes to
				// index 10. Because the cache starts at DNS_ENTRIES_DEFAULT_SIZE, the doubled size
				// is never zero.
				DNSEntries[++DNSEntriesPtr] = entry;
			}catch(ArrayIndexOutOfBoundsException e){ // if we have to increase the size of the DNSEntries 
				// increase the size to 2*DNSEntriesPtr
				DNSEntry[] tmpEntries = new DNSEntry[DNSEntriesPtr*2];
				System.arraycopy(DNSEntries, 0, tmpEntries, 0, DNSEntriesPtr);
				DNSEntries = tmpEntries; // replace with complete table
				DNSEntries[DNSEntriesPtr] = entry; // add entry
			}
		}
	}
	
	/**
	 * Adds a DNS connection to the connections array.
	 * @param connection the DNS connection
	 */
	protected void addDNSConnection(DNSConnection connection){
		// There is no bound check. setDNSConnections sizes the array to the server count and
		// resets the pointer to -1 before adding.
		DNSConnections[++DNSConnectionsPtr] = connection;
	}
	
	/**
	 * Prints out to the standard output, the cache of DNS entries.
	 */
	public void printDNSEntries(){
		System.out.println("**************************************");
		for(int i=this.DNSEntriesPtr+1;--i>=0;){
			DNSEntry entry = DNSEntries[i];
			System.out.println("DNS Entry #"+i+" (requestId = "+entry.requestID+")");
			if(entry.errorCode==NO_DNS_ERROR){
				System.out.print("Type: ");
					switch(entry.type){
					case TYPE_A:
						System.out.println("A");
						System.out.println("Hostname : "+entry.hostname);
						System.out.println("IP : "+buildIPAddress(entry.ip,false));
						break;
					case TYPE_CNAME:
						System.out.println("CNAME");
						System.out.println("Alias : "+entry.alias);
						System.out.println("Primary Name : "+entry.hostname);
						break;
					case TYPE_PTR:
						System.out.println("PTR");
						break;
					case TYPE_MX:
						System.out.println("MX");
						break;
					default:
						System.out.println("Unknown Type "+entry.type);
				}
			}else{
				System.out.print("ERROR Code : ");
				System.out.println(entry.errorCode);
			}
			System.out.println("**************************************");
		}
	}
	
	/**
	 * Sets the DNS connection array with the given DNS servers.
	 * Close the previous connections, so any request that is not fulfilled yet all be stopped.
	 * 
	 * @param DNSServerIPs the list of DNS servers.
	 */
	public synchronized void setDNSConnections(ArrayList<byte[]> DNSServerIPs){
		int[] DNSPorts = new int[DNSServerIPs.size()];
		for(int i=DNSPorts.length;--i>=0;) DNSPorts[i] = DEFAULT_PORT;
		setDNSConnections(DNSServerIPs,DNSPorts);
	}

	/**
	 * Sets the DNS connection array with the given DNS servers and their ports.
	 */
	private synchronized void setDNSConnections(ArrayList<byte[]> DNSServerIPs, int[] DNSPorts){
		// On the first call from initialize there are no connections to close.
		int length = DNSConnections==null?0:DNSConnections.length; // the number of dns servers
		for(int i=-1;++i<length;){ // close all dns connection
			DNSConnections[i].close();
		}
		length = DNSServerIPs.size();
		this.DNSConnections = new DNSConnection[length]; // replace dns connections
		this.DNSConnectionsPtr = -1; // restart the cursor at 0
		
		// Replacing the servers also empties the cache.
		this.DNSEntries = new DNSEntry[DNS_ENTRIES_DEFAULT_SIZE];
		this.DNSEntriesPtr = -1; // the cache is empty again
		this.DNSServerIPs = DNSServerIPs;
		// Only the first server in the list is flagged as primary.
		boolean isPrimaryConnection = true;
		for(int i=-1;++i<length;){
			byte[] DNSServerIP = DNSServerIPs.get(i);
			int DNSPort = DNSPorts[i];
			addDNSConnection(new DNSConnection(this,DNSServerIP,DNSPort,isPrimaryConnection));
			if(isPrimaryConnection) isPrimaryConnection = false;
		}
	}
	

	/**
	 * Check if raw IP are equals
	 * @param IP1 the first raw IP
	 * @param IP2 the second raw IP
	 * @return true if both raw IPs have the same bytes
	 */
	private boolean rawIPsEquals(byte[] IP1, byte[] IP2){
		// Arrays of different lengths are never equal.
		final int IP1Len = IP1.length;
		final int IP2Len = IP2.length;
		if(IP1Len != IP2Len) return false;
		for(int i=-1;++i<IP1Len;){
			if(IP1[i] != IP2[i]) return false;
		}
		return true;
	}


}
