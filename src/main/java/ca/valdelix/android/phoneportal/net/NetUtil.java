/*
 * Sends JSON HTTP requests through the client from HttpClientFactory and wraps successful replies
 * in NetResponse. GET, PUT and DELETE first clear the client's cookie store, then attach the
 * customer's cookie from DataController. GET and PUT treat a 403 as an expired session: they call
 * resumeLogin once and repeat the request a single time. POST sends no cookie and never retries.
 * Any status outside 200–299 becomes an IOException subtype from getNetException, so callers only
 * ever get a NetResponse for successful replies.
 */
package ca.valdelix.android.phoneportal.net;

import android.content.Context;

import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.data.DataController;
import ca.valdelix.android.phoneportal.data.SessionException;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetUtil {

	private static final String TAG = NetUtil.class.getSimpleName();

	private static final String JSON_MIME_TYPE = "application/json";
	private static final String GZIP_ENCODING_TYPE = "gzip";

	private NetUtil() {
	}

	public static NetResponse get(Context context, String urlStr) throws IOException,
	SessionException {
		// Starts with retry allowed. The recursive call passes false, so at most two requests are
		// sent.
		return get(context, urlStr, true);

	}

	private static NetResponse get(Context context, String urlStr, final boolean retryOnHttpForbiddenError) throws IOException,
	SessionException {
		SLog.v(TAG, "GET: " + urlStr);
		HttpGet httpGet = new HttpGet(urlStr);
		httpGet.setHeader("Content-Type", JSON_MIME_TYPE);
		httpGet.setHeader("Accept", JSON_MIME_TYPE);
		// Asks for gzip; NetResponse decodes the body whether or not the server compresses it.
		httpGet.addHeader("Accept-Encoding", "gzip");

		final String cookie = getCookieAsString(context);
		httpGet.addHeader("Cookie", cookie);

		DefaultHttpClient defaultHttpClient = (DefaultHttpClient) HttpClientFactory.getHttpClient();
		// Cookies the client kept from earlier responses are cleared, so the explicit Cookie
		// header alone carries the session.
		defaultHttpClient.getCookieStore().clear();
		
		HttpResponse response = defaultHttpClient.execute(httpGet);

		final int responseStatusCode = response.getStatusLine()
		.getStatusCode();
		SLog.v(TAG, "GET Request complete - response: " + responseStatusCode);

		final NetResponse netResponse;
		
		// Example: a first 403 with resumeLogin returning true re-sends the request with retry
		// off. If that also gets 403 it throws SessionException, and so does a 403 when
		// resumeLogin returns false.
		if (isHttpForbiddenError(responseStatusCode)) {
			if (retryOnHttpForbiddenError && tryResumeLogin(context)) {
				//re-try request
				netResponse = get(context, urlStr, false);
			}
			else {
				throw new SessionException();
			}
		}
		else if (!isHttpSuccessful(responseStatusCode)) {
			// The checks run in order, 403 first and then anything outside 2xx, so a 403 never
			// reaches getNetException here.
			throw getNetException(response);
		}
		else {
			SLog.v(TAG, "GET Request succeeded");
			netResponse = new NetResponse(response);
		}
		
		return netResponse;
	}

	public static JSONObject getJSONObject(final Context context, final String urlStr) throws JSONException, IOException, SessionException {
		final NetResponse netResponse = get(context, urlStr);
		final String responseData = netResponse.getData();
		return new JSONObject(responseData);
	}

	public static JSONArray getJSONArray(final Context context, final String urlStr) throws JSONException, IOException, SessionException {
		final NetResponse netResponse = get(context, urlStr);
		final String responseData = netResponse.getData();
		return new JSONArray(responseData);
	}

	public static NetResponse put(Context context, String urlStr, final JSONObject data) throws SessionException, IOException {
		// The JSON is turned into a string once, so a retry resends exactly the same body.
		return put(context, urlStr, data.toString(), true);
	}

	private static NetResponse put(Context context, String urlStr, final String data, final boolean retryOnHttpForbiddenError) throws SessionException, IOException {
		SLog.v(TAG, "PUT: " + urlStr);
		final HttpPut putRequest = new HttpPut(urlStr);
		putRequest.setHeader("Content-Type", JSON_MIME_TYPE);
		final String cookie = getCookieAsString(context) ;
		putRequest.addHeader("Cookie", cookie);

		// We set the request body
		putRequest.setEntity(new StringEntity(data));

		// We execute the request
		final DefaultHttpClient defaultHttpClient = (DefaultHttpClient) HttpClientFactory.getHttpClient();
		defaultHttpClient.getCookieStore().clear();
		HttpResponse response = defaultHttpClient.execute(putRequest);

		final int responseStatusCode = response.getStatusLine()
		.getStatusCode();
		SLog.v(TAG, "PUT Request complete - response: " + responseStatusCode);

		final NetResponse netResponse;
		
		if (isHttpForbiddenError(responseStatusCode)) {
			if (retryOnHttpForbiddenError && tryResumeLogin(context)) {
				//re-try request
				netResponse = put(context, urlStr, data, false);
			}
			else {
				throw new SessionException();
			}
		}
		else if (!isHttpSuccessful(responseStatusCode)) {
			throw getNetException(response);
		}
		else {
			SLog.v(TAG, "PUT Request succeeded");
			netResponse = new NetResponse(response);
		}
		
		return netResponse;

		
	}

	/**
	 * Only this overload sets a JSON content type; the String overload leaves it unset. Neither
	 * overload sends a cookie, and a 403 here becomes an HttpErrorIOException.
	 */
	public static NetResponse post(String urlStr, final JSONObject data) throws IOException {
		final HttpPost postRequest = new HttpPost(urlStr);
		postRequest.setHeader("Content-Type", JSON_MIME_TYPE);
		return post(urlStr, data.toString(), postRequest);
	}

	public static NetResponse post(String urlStr, final String data) throws IOException {
		final HttpPost postRequest = new HttpPost(urlStr);
		
		return post(urlStr, data, postRequest);
	}
	
	private static NetResponse post(String urlStr, final String data, final HttpPost httpPostRequest) throws IOException {
		SLog.v(TAG, "POST: " + urlStr);

		// We set the request body
		httpPostRequest.setEntity(new StringEntity(data));

		// We execute the request
		final HttpClient httpClient = HttpClientFactory.getHttpClient();
		// Uses the plain HttpClient interface and leaves the client's cookie store untouched,
		// unlike the other verbs.
		final HttpResponse response = httpClient.execute(httpPostRequest);

		final int responseStatusCode = response.getStatusLine()
		.getStatusCode();
		SLog.v(TAG, "POST Request complete - response: " + responseStatusCode);

		if (!isHttpSuccessful(responseStatusCode)) {

			throw getNetException(response);
		}
		else {
			SLog.v(TAG, "POST Request succeeded");
		}

		return new NetResponse(response);

	}

	/**
	 * Returns true on any 2xx reply and throws otherwise. A 403 gets no session retry and becomes
	 * HttpErrorIOException. The response body is never read.
	 */
	public static boolean delete(Context context, URI uri) throws IOException,
	SessionException {
		SLog.v(TAG, "DELETE: " + uri);
		HttpDelete httpDeleteRequest = new HttpDelete(uri);

		final String cookie = getCookieAsString(context);
		httpDeleteRequest.addHeader("Cookie", cookie);

		DefaultHttpClient defaultHttpClient = (DefaultHttpClient) HttpClientFactory.getHttpClient();
		defaultHttpClient.getCookieStore().clear();
		HttpResponse response = defaultHttpClient.execute(httpDeleteRequest);

		final int responseStatusCode = response.getStatusLine()
		.getStatusCode();
		SLog.v(TAG, "DELETE Request complete - response: " + responseStatusCode);

		if (!isHttpSuccessful(responseStatusCode)) {

			throw getNetException(response);
		}
		else {
			SLog.v(TAG, "DELETE Request succeeded");
		}



		return true;
	}

	private static boolean tryResumeLogin(Context context) {
		// Both helpers fetch the customer from DataController again on each call, so a retried
		// request reads the cookie afresh after resumeLogin.
		return DataController.fetchCustomer(context).resumeLogin();
	}

	private static String getCookieAsString(Context context) {

		return DataController.fetchCustomer(context).getCookie();
	}

	private static boolean isHttpSuccessful(final int httpStatusCode) {
		// Inclusive 2xx range: 200 and 204 pass, 301 and 404 do not.
		return httpStatusCode >= HttpStatus.SC_OK && httpStatusCode <= 299;
	}
	
	private static boolean isHttpForbiddenError(final int httpStatusCode) {
		return HttpStatus.SC_FORBIDDEN == httpStatusCode;
	}
	
	private static IOException getNetException(
			final HttpResponse response) {
		int httpStatusCode = response.getStatusLine().getStatusCode();
		final IOException exception;
		// Three codes get their own types: 404, 422 and 500. Any other code, such as 503, falls to
		// the default and carries its code and reason phrase.
		switch (httpStatusCode) {
		case HttpStatus.SC_NOT_FOUND:
			exception = new InvalidRequestIOException();
			break;
		case HttpStatus.SC_UNPROCESSABLE_ENTITY:
			exception = new InvalidPayloadIOException();
			break;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			exception = new ResourceDoesNotExistIOException();
			break;
		default:
			String httpReasonPhrase = response.getStatusLine().getReasonPhrase();
			exception = new HttpErrorIOException(httpStatusCode, httpReasonPhrase);
			break;
		}
		return exception;
	}

	public static class InvalidRequestIOException extends IOException {

		private static final long serialVersionUID = 3646954144011867462L;

		public InvalidRequestIOException (){
			super("Invalid request data");
		}
	}

	public static class InvalidPayloadIOException extends IOException {

		private static final long serialVersionUID = 4571603845243583581L;

		public InvalidPayloadIOException (){
			super("Invalid payload format");
		}
	}

	public static class ResourceDoesNotExistIOException extends IOException {

		private static final long serialVersionUID = 7076238358325684076L;

		public ResourceDoesNotExistIOException (){
			super("Resource does not exist");
		}
	}

	/**
	 * The only subtype that keeps the status code, which callers read through getResponseCode.
	 */
	public static class HttpErrorIOException extends IOException {
		
		private static final long serialVersionUID = 5868731353257966129L;
		
		private final int responseCode;

		public HttpErrorIOException (int responseCode, String reasonPhrase){
			super("Response (code: " + responseCode + ") = " + reasonPhrase);
			this.responseCode = responseCode;
			
		}
		
		public int getResponseCode() {
			return this.responseCode;
		}
	}

	

}
