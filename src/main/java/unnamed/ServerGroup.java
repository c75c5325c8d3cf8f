package unnamed;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Status of one listening syslog server: its port settings, its broker counters and the counters of
 * each handler registered on it.
 */
public class ServerGroup {

	/**
	 * Settings of the listening port, made through builder().
	 */
	public static final class ServerStat {
		private boolean structuredData;
		private String host;
		private int port;
		private LocalDateTime portOpened;
		private boolean ssl;
		private boolean compressed;
		private String aliveStatus;

		public static Builder builder() {
			return new Builder();
		}

		public int getPort() {
			return port;
		}

		public LocalDateTime getPortOpened() {
			return portOpened;
		}

		@Override
		public String toString() {
			return "ServerStat{host=" + host + ", port=" + port + ", structuredData=" + structuredData + ", ssl=" + ssl
					+ ", compressed=" + compressed + ", portOpened=" + portOpened + ", alive=" + aliveStatus + "}";
		}

		public static final class Builder {
			private final ServerStat stat = new ServerStat();

			public Builder setStructuredData(boolean structuredData) {
				stat.structuredData = structuredData;
				return this;
			}

			public Builder setHost(String host) {
				stat.host = host;
				return this;
			}

			public Builder setPort(int port) {
				stat.port = port;
				return this;
			}

			public Builder setPortOpened(LocalDateTime portOpened) {
				stat.portOpened = portOpened;
				return this;
			}

			public Builder setSsl(boolean ssl) {
				stat.ssl = ssl;
				return this;
			}

			public Builder setCompressed(boolean compressed) {
				stat.compressed = compressed;
				return this;
			}

			public Builder setAliveStatus(String aliveStatus) {
				stat.aliveStatus = aliveStatus;
				return this;
			}

			public ServerStat build() {
				return stat;
			}
		}
	}

	private ServerStat server;
	private SyslogMessageBroker.BrokerStats broker;
	private List<FilteringSyslogEventConsumer.SessionStats> handlers;

	public ServerStat getServer() {
		return server;
	}

	public void setServer(ServerStat server) {
		this.server = server;
	}

	public SyslogMessageBroker.BrokerStats getBroker() {
		return broker;
	}

	public void setBroker(SyslogMessageBroker.BrokerStats broker) {
		this.broker = broker;
	}

	public List<FilteringSyslogEventConsumer.SessionStats> getHandlers() {
		return handlers;
	}

	public void setHandlers(List<FilteringSyslogEventConsumer.SessionStats> handlers) {
		this.handlers = handlers;
	}
}
