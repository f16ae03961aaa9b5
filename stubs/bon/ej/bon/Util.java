/*
 * Stand-in for the platform's base API (ej.bon), which no registry serves.
 */
package ej.bon;

public class Util {

	/**
	 * Returns the platform's clock in milliseconds: here the host's monotonic clock.
	 */
	public static long platformTimeMillis() {
		return System.nanoTime() / 1000000;
	}
}
