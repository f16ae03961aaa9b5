package ej.net.dns;

/**
 * Defines all of the DNS constants in one place.
 */
public interface DNSConstants {

	/**
	 * If true dns job will print many things to the shell to indicate if resolving worked or not.
	 */
	public static final boolean DEBUG = false;
	
	public static final int DEFAULT_PORT = 53;
	
	public static final int DEFAULT_TTL = 60;

	public static final String REVERSE_RESOLUTION_SUFFIX = ".IN-ADDR.ARPA";
	
	/**
	 * In the DNS header of a datagram if bit 7 is to 0 then this is a query.
	 */
	public static final int QR_QUERY = 0;
	/**
	 * In the DNS header of a datagram if bit 7 is to 1 then this is the query response.
	 */
	public static final int QR_RESPONSE = 1;
	
	/**
	 * DNS Opcode constants.
	 */
	public static final int OPCODE_STD_QUERY = 0;
	
	/**
	 * DNS Opcode constants.
	 */
	public static final int OPCODE_IQUERY = 1;
	
	/**
	 * DNS Opcode constants.
	 */
	public static final int OPCODE_STATUS_QUERY = 2;	

	public static final int DNS_HEADER_LENGTH = 12;	
	
	/**
	 * The query asks for an IP, the client is the requester.
	 */
	public static final int TYPE_A = 1;
	
	public static final int TYPE_CNAME = 5;

	public static final int TYPE_PTR = 12;

	public static final int TYPE_MX = 15;
	
	/**
	 * Most queries are of the Internet class.
	 */
	public static final int CLASS_IN = 1;
	
	/**
	 * A request failed because of a server failure.
	 */
	public static final int ERROR_SERVER_FAILURE = 2;

	/**
	 * The error code of an answer that reports no error.
	 */
	public static final int NO_DNS_ERROR = 0;
}
