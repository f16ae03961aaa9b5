/*
 * Stand-in for the device's UDP socket: a DatagramSocketImpl over the host's java.net.DatagramSocket. It does the
 * work that DatagramSocketImplConnection asks for (create, connect, send, receive, SO_TIMEOUT, close); the other
 * members are there only because DatagramSocketImpl declares them.
 */
package com.fenreren.support.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;

public class HostDatagramSocketImpl extends DatagramSocketImpl {

	private DatagramSocket socket;

	@Override
	protected void create() throws SocketException {
		this.socket = new DatagramSocket();
	}

	@Override
	protected void connect(InetAddress address, int port) throws SocketException {
		this.socket.connect(address, port);
	}

	@Override
	protected void send(DatagramPacket p) throws IOException {
		this.socket.send(p);
	}

	@Override
	protected void receive(DatagramPacket p) throws IOException {
		this.socket.receive(p);
	}

	@Override
	public void setOption(int optID, Object value) throws SocketException {
		if (optID != SO_TIMEOUT) {
			throw unsupported();
		}
		this.socket.setSoTimeout(((Integer) value).intValue());
	}

	@Override
	public Object getOption(int optID) throws SocketException {
		if (optID != SO_TIMEOUT) {
			throw unsupported();
		}
		return Integer.valueOf(this.socket.getSoTimeout());
	}

	@Override
	protected void close() {
		this.socket.close();
	}

	private static SocketException unsupported() {
		return new SocketException("Not supported by the host socket stand-in");
	}

	@Override
	protected void bind(int lport, InetAddress laddr) throws SocketException {
		throw unsupported();
	}

	@Override
	protected int peek(InetAddress i) throws IOException {
		throw unsupported();
	}

	@Override
	protected int peekData(DatagramPacket p) throws IOException {
		throw unsupported();
	}

	@Override
	@Deprecated
	protected void setTTL(byte ttl) throws IOException {
		throw unsupported();
	}

	@Override
	@Deprecated
	protected byte getTTL() throws IOException {
		throw unsupported();
	}

	@Override
	protected void setTimeToLive(int ttl) throws IOException {
		throw unsupported();
	}

	@Override
	protected int getTimeToLive() throws IOException {
		throw unsupported();
	}

	@Override
	protected void join(InetAddress inetaddr) throws IOException {
		throw unsupported();
	}

	@Override
	protected void leave(InetAddress inetaddr) throws IOException {
		throw unsupported();
	}

	@Override
	protected void joinGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException {
		throw unsupported();
	}

	@Override
	protected void leaveGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException {
		throw unsupported();
	}
}
