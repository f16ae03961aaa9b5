/*
 * Adapts a DatagramSocketImpl from an injected factory to IDatagramConnection, so DNS code can use
 * it. The socket is created in the constructor. connect records the target address and port, and
 * send stamps that target on every outgoing packet, so connect should run before send.
 */
package java.net;

import com.fenreren.support.DependencyInjectionHelper;
import com.fenreren.support.net.IDatagramSocketImplFactory;

import ej.net.dns.IDatagramConnection;

import java.io.IOException;

/**
 * Implements {@link IDatagramConnection} abstract connection from LLN as a {@link DatagramSocketImpl}.
 */
public class DatagramSocketImplConnection implements IDatagramConnection {

	/**
	 * The factory is looked up once per instance through DependencyInjectionHelper and cast to
	 * IDatagramSocketImplFactory.
	 */
	private final IDatagramSocketImplFactory factory = (IDatagramSocketImplFactory) DependencyInjectionHelper
			.getImplementation(IDatagramSocketImplFactory.class);
	private final DatagramSocketImpl impl = this.factory.createDatagramSocketImpl(false);
	private InetAddress host;
	private int port;

	/**
	 * Creates a new DatagramSocketImplConnection.
	 * 
	 * @throws SocketException
	 */
	public DatagramSocketImplConnection() throws SocketException {
		// create allocates the underlying socket before any connect, send or receive reaches impl.
		this.impl.create();
	}

	@Override
	public void close() throws Exception {
		this.impl.close();
	}

	@Override
	public void connect(InetAddress addr, int port) throws SocketException {
		this.impl.connect(addr, port);
		this.host = addr;
		this.port = port;
	}

	@Override
	public void send(DatagramPacket p) throws IOException {
		// Any address already set on the packet is overwritten with the stored connect target.
		p.setSocketAddress(new InetSocketAddress(this.host, this.port));
		this.impl.send(p);
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		this.impl.setOption(SocketOptions.SO_TIMEOUT, timeout);
	}

	@Override
	public void receive(DatagramPacket p) throws IOException {
		this.impl.receive(p);
	}
}
