/*
 * Wraps an HTTP response from the request helpers, reading the status, Content-Length, the API
 * request id header and the first Set-Cookie header once, when the object is built. The body is
 * read separately. getData decodes it into a UTF-8 string, handling gzip, and caches it after the
 * first success. getDataAsStream returns a new gzip-aware stream on each call. A null response, as
 * in the shared Null instance, gives status and length -1, null headers and null data.
 */
package ca.valdelix.android.phoneportal.net;

import android.net.http.AndroidHttpClient;

import ca.valdelix.android.phoneportal.SLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HTTP;

public final class NetResponse {


	private static final String TAG = NetResponse.class.getSimpleName();

	public static final String API_REQUEST_ID_HEADER_NAME = "X-ShawPhoneAPI-Request-Id";
	public static final String API_SET_COOKIE_HEADER_NAME = "Set-Cookie";
	
	public static final NetResponse Null = new NetResponse(null);


	private final HttpResponse httpResponse;

	private final int httpCode;
	/**
	 * Not final because getData fills it lazily. It stays null until a read succeeds, so a failed
	 * read is tried again on the next call.
	 */
	private String data;
	private final int contentLength;

	private final String apiRequestId;
	private final String setCookie;



	public NetResponse(final HttpResponse response) {
		this.httpResponse = response;
		if (response != null) {
			final StatusLine statusLine = response.getStatusLine();
			this.httpCode = statusLine.getStatusCode();
			final Header contentLengthHeader = response.getFirstHeader(HTTP.CONTENT_LEN);
			if (contentLengthHeader != null) {
				// Integer.valueOf throws NumberFormatException for a non-numeric header value,
				// which makes construction fail; a header of "512" gives 512.
				this.contentLength = Integer.valueOf(contentLengthHeader.getValue());
			}
			else {
				this.contentLength = -1;
			}
			
			final Header apiRequestIdHeader = response.getFirstHeader(API_REQUEST_ID_HEADER_NAME);
			if (apiRequestIdHeader != null) {
				this.apiRequestId = apiRequestIdHeader.getValue();
			}
			else {
				this.apiRequestId = null;
			}
			
			// Only the first Set-Cookie header is kept; any later ones in the same response are
			// ignored.
			final Header setCookieHeader = response.getFirstHeader(API_SET_COOKIE_HEADER_NAME);
			if (setCookieHeader != null) {
				this.setCookie = setCookieHeader.getValue();
			}
			else {
				this.setCookie = null;
			}
			
			
			
		}
		else {
			this.httpCode = -1;
			this.contentLength = -1;
			this.apiRequestId = null;
			this.setCookie = null;
		}

	}

	public int getStatusCode() {
		return this.httpCode;
	}

	public String getData() {
		if (this.data == null) {
			try {
				// An IOException is logged and swallowed and data stays null, so callers such as
				// the JSON helpers receive null.
				this.data = getUngzippedContentAsString(this.httpResponse);
			}
			catch (final IOException e) {
				SLog.e(TAG, "Error ungzipping data", e);
			}
		}
		return this.data;
	}
	
	public InputStream getDataAsStream() throws IOException {
		
		if (this.httpResponse == null) {
			return null;
		}
		else {
			final HttpEntity entity = httpResponse.getEntity();
			
			//figure out if gzip'd and uncompress if needed
			return AndroidHttpClient.getUngzippedContent(entity);
		}
		
	}

	/**
	 * Returns null for a null response. Otherwise the finally block closes the reader, which also
	 * closes the decompressed stream beneath it.
	 */
	private static String getUngzippedContentAsString(final HttpResponse response) throws IOException {
		String result = null;
		if (response == null) {
			return result;
		}

		//figure out if gzip'd and uncompress if needed
		final InputStream uncompressedInputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
		//now stringify
		final InputStreamReader in = new InputStreamReader(uncompressedInputStream, "UTF-8");

		try {

			result = inputStreamToString(in);
		}
		finally { //be sure we always close the response data stream
			if (in != null) {
				in.close();
			}
			else if (uncompressedInputStream != null) {
				uncompressedInputStream.close();
			}
		}


		return result;
	}


	/**
	 * Convert an InputStream to a String
	 *
	 * @param in input stream to read from
	 * @throws IOException if error reading stream
	 */
	public static String inputStreamToString(final InputStreamReader in) throws IOException {
		// Reads 1024 chars at a time until read returns nothing more. For example, 2500 chars
		// arrive as 1024, 1024 and 452, then -1 ends the loop. The reader is not closed here; the
		// caller owns it.
		int bufferSize = 1024;
		final char[] buffer = new char[bufferSize];
		int rsz;

		rsz = in.read(buffer );
		StringBuffer sb = new StringBuffer();

		while (rsz > 0) {
			sb.append(buffer, 0, rsz);
			rsz = in.read(buffer);
		}

		return sb.toString();
	}

	public int getContentLength() {
		// Logs the value on each call. Returns -1 when the header was absent or the response was
		// null.
		SLog.v(TAG, "contentLength = " + this.contentLength);
		return contentLength;
	}

	public String getApiRequestId() {
		return this.apiRequestId;
	}

	public String getSetCookie() {
		return this.setCookie;
	}

	

}
