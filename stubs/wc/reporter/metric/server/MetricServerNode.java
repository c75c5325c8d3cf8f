/*
 * Stand-in: the metric server host. Starts one in-process Elasticsearch 7.17 node (the real server
 * jar with its Netty transport and reindex modules, and the painless stand-in of this folder) on a
 * loopback port, with its data in a temporary folder. Used by the tests and the start script.
 */
package wc.reporter.metric.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.reindex.ReindexPlugin;
import org.elasticsearch.transport.Netty4Plugin;

public class MetricServerNode extends Node {
	private static MetricServerNode shared;

	private final int port;
	private final Path home;
	private final boolean temporary;

	private MetricServerNode(Settings settings, int port, Path home, boolean temporary) {
		super(InternalSettingsPreparer.prepareEnvironment(settings, java.util.Map.of(), null, () -> "metric"),
				List.of(Netty4Plugin.class, ReindexPlugin.class, PainlessStandInPlugin.class), true);
		this.port = port;
		this.home = home;
		this.temporary = temporary;
	}

	/**
	 * Starts a node on 127.0.0.1:port (0 picks a free port) with its data under home (null makes a
	 * temporary folder that is removed on close).
	 */
	public static MetricServerNode start(int port, Path home) throws Exception {
		// The program's own Netty may have set the processor count first in this JVM.
		System.setProperty("es.set.netty.runtime.available.processors", "false");
		boolean temporary = home == null;
		if (temporary) {
			home = Files.createTempDirectory("metric-server");
		}
		if (port == 0) {
			port = freePort();
		}
		Settings settings = Settings.builder()
				.put("path.home", home.toString())
				.put("path.data", home.resolve("data").toString())
				.put("path.logs", home.resolve("logs").toString())
				.put("node.name", "metric")
				.put("cluster.name", "metric")
				.put("network.host", "127.0.0.1")
				.put("http.port", port)
				.put("transport.port", freePort())
				.put("discovery.type", "single-node")
				.put("cluster.routing.allocation.disk.threshold_enabled", false)
				.build();
		LogConfigurator.configureWithoutConfig(settings);
		MetricServerNode node = new MetricServerNode(settings, port, home, temporary);
		node.start();
		return node;
	}

	/**
	 * The one node of this JVM, started on first use. The metric server settings that
	 * ServiceLocator reads point at it.
	 */
	public static synchronized MetricServerNode shared() throws Exception {
		if (shared == null) {
			shared = start(0, null);
			System.setProperty("wc.reporter.metric.esserver.name", "127.0.0.1");
			System.setProperty("wc.reporter.metric.esserver.port", Integer.toString(shared.getPort()));
			final MetricServerNode node = shared;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					node.close();
				} catch (IOException e) {
					// the folder is left behind
				}
			}));
		}
		return shared;
	}

	public int getPort() {
		return port;
	}

	@Override
	public synchronized void close() throws IOException {
		super.close();
		try {
			awaitClose(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (temporary) {
			try (Stream<Path> paths = Files.walk(home)) {
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Runs a node until the process ends. Arguments: [port (default 9200)] [data folder (default: a
	 * temporary folder)].
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
		Path home = args.length > 1 ? Path.of(args[1]) : null;
		MetricServerNode node = start(port, home);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				node.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}));
		System.out.println("Metric server listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
