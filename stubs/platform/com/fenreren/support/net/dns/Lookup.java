/*
 * Stand-in for the platform's own call of its IDNS: a command-line lookup. For each argument it prints the
 * addresses of a name, or the name of a dotted IPv4 address, or why there is none.
 */
package com.fenreren.support.net.dns;

import ej.net.dns.DNSResolver;

import java.net.UnknownHostException;

public class Lookup {

	public static void main(String[] args) {
		SoftIPv4DNSResolver resolver = new SoftIPv4DNSResolver();
		for (String arg : args) {
			try {
				String[] bytes = arg.split("\\.");
				if (arg.matches("[0-9.]+") && bytes.length == 4) {
					byte[] ip = new byte[4];
					for (int i = 0; i < 4; i++) {
						ip[i] = (byte) Integer.parseInt(bytes[i]);
					}
					System.out.println(arg + " -> " + resolver.getHostByAddr(ip));
				} else {
					for (byte[] ip : resolver.getHostByName(arg)) {
						System.out.println(arg + " -> " + DNSResolver.buildIPAddress(ip, false));
					}
				}
			} catch (UnknownHostException e) {
				System.out.println(arg + ": " + e.getMessage());
			}
		}
	}
}
