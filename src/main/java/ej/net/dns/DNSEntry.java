package ej.net.dns;

/**
 * Describes a DNS entry.
 */
public class DNSEntry implements DNSConstants {
	int type;
	String alias, hostname;
	byte[] ip;
	int ttl, requestID;
	boolean comesFromAuthoritativeServer;
	int errorCode;

	/**
	 * Creates a default DNSEntry.
	 */
	public DNSEntry(int type, String hostname, int ttl, int requestID, boolean comesFromAuthoritativeServer){
		this.type = type;
		this.hostname = hostname;
		this.ttl = ttl;
		this.requestID = requestID;
		this.comesFromAuthoritativeServer = comesFromAuthoritativeServer;
	}
	
	/**
	 * Sets the IP address for this entry.
	 */
	public void setIP(final byte[] ip){
		this.ip = ip;
	}
	
	/**
	 * Sets the aliases for this entry.
	 */
	public void setAlias(final String alias,final String primaryHostName){
		this.alias = alias;
		this.hostname = primaryHostName;
	}
	
	/**
	 * Sets the error code for this entry.
	 */
	public void setErrorCode(final int errorCode){
		this.errorCode = errorCode;
	}
	
}
