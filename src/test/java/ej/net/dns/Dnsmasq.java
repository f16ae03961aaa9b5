package ej.net.dns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dnsmasq of a test's own on a loopback address, answering from the given records alone
 * (dnsmasq options without their leading "--", such as "host-record=alpha.test,10.0.0.1").
 */
public class Dnsmasq implements AutoCloseable {

	private final Process process;

	public Dnsmasq(String address, int port, String... records) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList("/usr/sbin/dnsmasq", "--conf-file=/dev/null",
				"--keep-in-foreground", "--log-facility=-", "--no-resolv", "--no-hosts", "--bind-interfaces",
				"--listen-address=" + address, "--port=" + port));
		for (String record : records) {
			command.add("--" + record);
		}
		this.process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// dnsmasq logs "started" once it listens.
		BufferedReader log = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
		StringBuilder seen = new StringBuilder();
		for (String line; (line = log.readLine()) != null;) {
			if (line.contains("started")) {
				return;
			}
			seen.append(line).append('\n');
		}
		throw new IOException("dnsmasq did not start: " + seen);
	}

	@Override
	public void close() throws InterruptedException {
		this.process.destroy();
		this.process.waitFor();
	}
}
