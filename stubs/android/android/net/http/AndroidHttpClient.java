/*
 * Stand-in for the framework's android.net.http.AndroidHttpClient, which Android 15 no longer
 * carries and no served package provides. Only the member the app calls is here.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/**
	 * The entity's content, gunzipped when its Content-Encoding says gzip; null without an entity.
	 */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		// A null entity gives null in this stub; the framework method throws NullPointerException
		// instead.
		if (entity == null) {
			return null;
		}
		InputStream content = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (content != null && encoding != null && encoding.getValue().contains("gzip")) {
			return new GZIPInputStream(content);
		}
		return content;
	}
}
