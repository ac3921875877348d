/*
 * Lazily builds one pooled HTTP client under a class lock and attaches two behaviours to it: a
 * response interceptor that buffers non-audio bodies, and, when a server override is configured, a
 * route planner that sends every request along one fixed route.
 */
package ca.valdelix.android.phoneportal.net;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Hands out the one client the app shares. While the system property portal.server is set (for
 * example http://127.0.0.1:8642), every request goes to that server over plain HTTP, its Host
 * header unchanged. Bodies other than audio are read in full as they arrive, so that a response the
 * caller never reads still hands its connection back to the pool.
 */
public final class HttpClientFactory {

	private static DefaultHttpClient httpClient;

	private HttpClientFactory() {
	}

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			// The pooling manager lets requests from several threads share the one client.
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
			httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
				public void process(HttpResponse response, HttpContext context) throws IOException {
					final HttpEntity entity = response.getEntity();
					// getContentType may be null; String.valueOf then gives "null", so a body
					// without a content type is buffered as well. Audio bodies stay streamed and
					// hold their connection until they are read or closed.
					if (entity != null && !String.valueOf(entity.getContentType()).contains("audio/")) {
						response.setEntity(new BufferedHttpEntity(entity));
					}
				}
			});
			// Read only when the client is first built; setting the property afterwards has no
			// effect in this process.
			final String server = System.getProperty("portal.server");
			if (server != null) {
				final HttpRoute route = new HttpRoute(HttpHost.create(server));
				httpClient.setRoutePlanner(new HttpRoutePlanner() {
					public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) {
						return route;
					}
				});
			}
		}
		return httpClient;
	}
}
