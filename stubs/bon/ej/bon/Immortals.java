/*
 * Stand-in for the platform's base API (ej.bon), which no registry serves. On a host JVM every object lives as
 * long as it is referenced, so the immortal allocations simply run.
 */
package ej.bon;

public class Immortals {

	/**
	 * Runs the given code; what it allocates is kept like any other object.
	 */
	public static void run(Runnable runnable) {
		runnable.run();
	}
}
