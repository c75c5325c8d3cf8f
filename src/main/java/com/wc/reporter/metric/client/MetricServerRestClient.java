package com.wc.reporter.metric.client;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.json.JSONObject;

/**
 * The JSON calls that the node and metric clients make to the metric server.
 */
public abstract class MetricServerRestClient implements Closeable {
	private final RestClient client;

	MetricServerRestClient(List<HttpHost> hosts, int timeout) {
		this.client = RestClient.builder(hosts.toArray(new HttpHost[0]))
				.setRequestConfigCallback(c -> c.setConnectTimeout(timeout).setSocketTimeout(timeout)).build();
	}

	/**
	 * Runs the request; a status of 400 or more is thrown as a ResponseException.
	 */
	JSONObject call(String method, String path, JSONObject body) throws IOException {
		Request request = new Request(method, path);
		if (body != null) {
			request.setEntity(new NStringEntity(body.toString(), ContentType.APPLICATION_JSON));
		}
		return new JSONObject(EntityUtils.toString(client.performRequest(request).getEntity(), StandardCharsets.UTF_8));
	}

	@Override
	public void close() throws IOException {
		client.close();
	}

	/**
	 * Collects the servers and the timeout of a client.
	 */
	public abstract static class Builder<T> {
		final List<HttpHost> hosts = new ArrayList<>();
		int timeout = 30_000;

		public Builder<T> addMasterMetric(String host, int port, String scheme) {
			hosts.add(new HttpHost(host, port, scheme));
			return this;
		}

		/**
		 * Connect and socket timeout in milliseconds.
		 */
		public Builder<T> setTimeout(int timeout) {
			this.timeout = timeout;
			return this;
		}

		public abstract T build();
	}
}
