/*
 * Checked exception that DNSConnection raises when a received DNS datagram is too short or
 * malformed to parse.
 */
package ej.net.dns;

public class DNSFormatException extends Exception {

	public DNSFormatException(String message) {
		super(message);
	}

}
