/*
 * Turns each RequestObject into an Apache HttpClient request and the reply into a fully buffered
 * BasicResponseObject. doSend resolves the address against the connection path, copies the headers
 * and lets the interceptor replace the body before sending. One HTTP client is created with the
 * context and shared by every request until doClose shuts it down.
 */
package oracle.eclipse.tools.impl.rest.runtime.client;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

import oracle.eclipse.tools.rest.runtime.NameValuePair;
import oracle.eclipse.tools.rest.runtime.address.AddressUtil;
import oracle.eclipse.tools.rest.runtime.client.InputObject;
import oracle.eclipse.tools.rest.runtime.client.RequestObject;
import oracle.eclipse.tools.rest.runtime.client.ResponseObject;

/**
 * Client context that sends its requests over HTTP with Apache HttpClient. Its connection name is
 * its connection path, the base address that relative request addresses are resolved against.
 */
public class BasicClientContext extends BaseClientContext {

	/**
	 * Created eagerly and reused for all requests, so it must not be used after doClose.
	 */
	private final CloseableHttpClient httpClient = HttpClients.createDefault();

	public BasicClientContext(final String connectionPath) {
		setConnectionName(connectionPath);
	}

	@Override
	protected String getConnectionPath(final String name) {
		return name;
	}

	@Override
	protected ResponseObject doSend(final RequestObject requestObject, final InputObject[] inputObjects) throws Exception {
		// A cancelled monitor stops the call before any address is built or request is sent.
		checkMonitorCanceled();
		final URI requestURI = requestObject.getURI();
		final String connectionPath = getConnectionPath();
		// A relative address is joined to the connection path with one '/'.
		final URI uri = requestURI != null && requestURI.isAbsolute() ? requestURI
				: URI.create(AddressUtil.concatenateURIParts(connectionPath == null || connectionPath.endsWith("/") ? connectionPath
						: connectionPath + '/', requestURI != null ? requestURI.toString() : null));
		final HttpUriRequestBase httpRequest = new HttpUriRequestBase(requestObject.getMethod().name(), uri);
		String contentType = null;
		// A header with a null value is sent with an empty one. If several Content-Type headers
		// are present, the value of the last one is used for the body.
		for (final NameValuePair header : requestObject.getHeaders()) {
			httpRequest.addHeader(header.getName(), header.getValue() != null ? header.getValue() : "");
			if (HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(header.getName())) {
				contentType = header.getValue();
			}
		}
		Object body = computeBody(requestObject, inputObjects);
		final RequestInterceptor requestInterceptor = getRequestInterceptor();
		if (requestInterceptor != null) {
			// A null payload from the interceptor keeps the computed body.
			final Object payload = requestInterceptor.handlePayload(requestObject,
					Collections.unmodifiableList(Arrays.asList(inputObjects)), String.class, body);
			body = payload != null ? payload : body;
		}
		// The body is sent as text through toString, typed with the Content-Type taken from the
		// request headers.
		if (body != null) {
			httpRequest.setEntity(new StringEntity(body.toString(), ContentType.parse(contentType)));
		}
		// The handler reads everything it needs before returning, since the response stream is no
		// longer usable once execute finishes.
		return httpClient.execute(httpRequest, response -> {
			final BasicResponseObject responseObject = new BasicResponseObject();
			responseObject.setRequestURI(uri);
			responseObject.setRequestMethod(requestObject.getMethod());
			responseObject.setStatusCode(response.getCode());
			responseObject.setStatusReason(response.getReasonPhrase());
			for (final Header header : response.getHeaders()) {
				// Each header is passed on its own, so repeated header names each reach the
				// response object.
				BasicResponseObject.putHeaders(responseObject, Collections.singletonMap(header.getName(), header.getValue()));
			}
			final Header contentTypeHeader = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
			responseObject.setMediaType(contentTypeHeader != null ? contentTypeHeader.getValue() : null);
			if (response.getEntity() != null) {
				// The media type is set just before, so the charset lookup can use the response's
				// Content-Type; UTF-8 applies when it gives none.
				final Charset charset = responseObject.getCharset();
				final String entity = EntityUtils.toString(response.getEntity(), charset != null ? charset : StandardCharsets.UTF_8);
				responseObject.setEntity(entity, entity);
			}
			responseObject.setHasEntity(response.getEntity() != null);
			// Marked buffered because the entity was already read fully into a string.
			responseObject.setBufferedEntity(true);
			final Header location = response.getFirstHeader(HttpHeaders.LOCATION);
			responseObject.setLocation(location != null ? uri.resolve(location.getValue()) : null);
			return responseObject;
		});
	}

	@Override
	protected void doClose() throws Exception {
		httpClient.close();
	}

}
