package com.fenreren.support.net;

import ej.bon.Immortals;

/**
 * Lends the preallocated buffer that the network natives write into, to one caller at a time.
 */
public class NetworkResources {

	/**
	 * Size of the buffer: room for 64 IPv4 addresses.
	 */
	private static final int IO_RESOURCE_SIZE = 256;

	private static byte[] ioResource;
	private static boolean isReserved;

	static {
		// Allocates memory as immortal.
		Immortals.run(new Runnable() {
			@Override
			public void run() {
				ioResource = new byte[IO_RESOURCE_SIZE];
			}
		});
	}

	/**
	 * Reserves the buffer, waiting until it is released when another caller holds it.
	 */
	public static synchronized byte[] reserveIOResource() {
		boolean interrupted = false;
		while (isReserved) {
			try {
				NetworkResources.class.wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		isReserved = true;
		return ioResource;
	}

	/**
	 * Releases the buffer given by {@link #reserveIOResource()}.
	 */
	public static synchronized void releaseIOResource(byte[] resource) {
		if (resource == ioResource) {
			isReserved = false;
			NetworkResources.class.notifyAll();
		}
	}
}
