/*
 * Holds the outcome of one HTTP request as a mutable response: status, headers, media type and
 * charset, entity, location and a keyed map of extra data. Callers fill it through setters and the
 * static header merger, then read it through the ResponseObject getters. Several getters derive a
 * value when none was set. The header map and the data map are created only when first needed, so
 * an unused object holds neither.
 */
package oracle.eclipse.tools.impl.rest.runtime.client;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.eclipse.tools.rest.runtime.client.ResponseObject;
import oracle.eclipse.tools.rest.runtime.restapi.HTTPMethod;
import oracle.eclipse.tools.rest.runtime.util.RuntimeUtil;
import oracle.eclipse.tools.rest.runtime.util.StringUtil;

public class BasicResponseObject implements ResponseObject {

	public BasicResponseObject() {

	}

	/**
	 * Merges header entries into the response's header map, appending to any list already held
	 * under the same name. Null or empty keys are skipped, but a null value still creates an empty
	 * list for its key. Values other than String are added once via toString().
	 */
	public static void putHeaders(final BasicResponseObject responseObject, final Map<String, ?> headers) {
		if (responseObject != null && headers != null && !headers.isEmpty()) {
			final Map<String, List<String>> responseHeaders = responseObject.getHeaders();
			for (Map.Entry<String, ?> entry : headers.entrySet()) {
				if (StringUtil.isNotEmpty(entry.getKey())) {
					List<String> headerValue = responseHeaders.get(entry.getKey());
					if (headerValue == null) {
						headerValue = new LinkedList<>();
						responseHeaders.put(entry.getKey(), headerValue);
					}
					if (entry.getValue() != null) {
						final String stringValue = entry.getValue().toString();
						boolean done = false;
						// A non-empty String is split on commas without trimming, so "gzip, br"
						// yields "gzip" and " br".
						if (entry.getValue() instanceof String && !stringValue.isEmpty()) {
							final String[] split = stringValue.split(",");
							// A value of only commas splits to no elements (",".split(",") is
							// empty), so the whole "," is added as one entry.
							if (split.length > 0) {
								headerValue.addAll(Arrays.asList(split));
								done = true;
							}
						}
						if (!done) {
							headerValue.add(stringValue);
						}
					}
				}
			}
		}
	}

	private final static Logger LOGGER = Logger.getLogger(BasicResponseObject.class.getName());

	private Map<String, Object> dataMap;
	private URI requestURI;
	private HTTPMethod requestMethod;
	private int statusCode;
	private String statusReason;
	private Map<String, List<String>> headers;
	private String[] mediaType;
	private Charset charset;
	private Boolean hasEntity;
	private boolean bufferedEntity;
	private Object entity;
	private Object rawEntity;
	private URI location;

	@Override
	public void setData(final String key, final Object data) {
		// A null key is ignored. A null value removes the key, and the map is dropped once its
		// last entry goes. Either way, getData returns null for a key it does not hold.
		if (key != null)
			if (data != null) {
				if (dataMap == null)
					dataMap = new HashMap<String, Object>();
				dataMap.put(key, data);
			} else if (dataMap != null) {
				if (dataMap.remove(key) != null && dataMap.isEmpty())
					dataMap = null;
			}
	}

	@Override
	public Object getData(final String key) {
		return dataMap != null ? dataMap.get(key) : null;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setRequestURI(URI requestURI) {
		this.requestURI = requestURI;
	}

	@Override
	public URI getRequestURI() {
		return requestURI;
	}

	public void setRequestMethod(HTTPMethod method) {
		this.requestMethod = method;
	}

	@Override
	public HTTPMethod getRequestMethod() {
		return requestMethod;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusReason(String statusReason) {
		this.statusReason = statusReason;
	}

	@Override
	public String getStatusReason() {
		return statusReason;
	}

	@Override
	public Map<String, List<String>> getHeaders() {
		// The map is created on the first call, so putHeaders and other callers can add to the
		// returned map directly. toString reads the field and shows no headers until then.
		return headers != null ? headers : (headers = new HashMap<>());
	}

	/**
	 * Stores the media type as a three-element array of full type, major part and minor part. Text
	 * after the first semicolon is taken as a charset name. For example, "text/html;
	 * charset=UTF-8" gives {"text/html", "text", "html"} and UTF-8. A parameter without '=' is
	 * used whole as the name. An unknown name is logged and the previous charset is kept.
	 */
	public void setMediaType(final String rawValue) {
		if (StringUtil.isNotEmpty(rawValue)) {
			// parse out "; charset="
			int semicolonIndex = rawValue.indexOf(';');
			String mediaType = rawValue;
			if (semicolonIndex > 0) {
				mediaType = rawValue.substring(0, semicolonIndex);
				if (semicolonIndex < rawValue.length() - 1) {
					String parameter = rawValue.substring(semicolonIndex + 1).trim();
					int equalsIndex = parameter.indexOf('=');
					String charsetName = equalsIndex >= 0 ? parameter.substring(equalsIndex + 1).trim() : parameter;
					try {
						this.charset = Charset.forName(charsetName);
					} catch (Exception e) {
						RuntimeUtil.logIgnoredException(LOGGER, e);
					}
				}
			}
			// parse out major and minor parts
			String[] mediaTypeArray = new String[] { mediaType, null, null };
			int forwardSlashIndex = mediaType.indexOf('/');
			// Major and minor stay null unless the slash has text on both sides, so "text/" keeps
			// only the full string.
			if ((forwardSlashIndex > 0) && (forwardSlashIndex < mediaType.length() - 1)) {
				mediaTypeArray[1] = mediaType.substring(0, forwardSlashIndex);
				mediaTypeArray[2] = mediaType.substring(forwardSlashIndex + 1);
			}

			this.mediaType = mediaTypeArray;
		} else
			this.mediaType = null;
	}

	public void setMediaType(final String[] mediaType) {
		// Three elements match the layout the string parser builds. An empty array is accepted and
		// reads back as no media type.
		if (mediaType != null && mediaType.length != 0 && mediaType.length != 3)
			throw new IllegalArgumentException("The argument must a string array with length 0 or 3");
		this.mediaType = mediaType;
	}

	@Override
	public String[] getMediaType() {
		// Returns a copy, so callers cannot change the stored array. An unset or empty type reads
		// as an empty array.
		return mediaType != null && mediaType.length > 0 ? Arrays.copyOf(mediaType, mediaType.length) : StringUtil.EMPTY_STRING_ARRAY;
	}

	@Override
	public Charset getCharset() {
		// When no charset was set, a "text" major type defaults to ISO-8859-1; any other type
		// returns null.
		return (charset == null && getMediaType().length > 0 && "text".equals(getMediaType()[1])) ? StandardCharsets.ISO_8859_1
				: charset;
	}

	public void setHasEntity(boolean hasEntity) {
		this.hasEntity = hasEntity;
	}

	@Override
	public boolean hasEntity() {
		// An explicit setHasEntity value wins. Otherwise the presence of an entity or a raw entity
		// decides.
		return hasEntity != null ? hasEntity : getEntity() != null;
	}

	public void setBufferedEntity(boolean bufferedEntity) {
		this.bufferedEntity = bufferedEntity;
	}

	@Override
	public boolean isBufferedEntity() {
		return bufferedEntity;
	}

	public void setEntity(Object entity, Object rawEntity) {
		this.entity = entity;
		this.rawEntity = rawEntity;
	}

	@Override
	public Object getEntity() {
		// Falls back to the raw entity when no converted entity was set.
		return entity != null ? entity : getRawEntity();
	}

	@Override
	public Object getRawEntity() {
		return rawEntity;
	}

	public void setLocation(URI location) {
		this.location = location;
	}

	@Override
	public URI getLocation() {
		return location;
	}

	@Override
	public String toString() {
		final StringBuilder stringBuilder = new StringBuilder(ResponseObject.class.getSimpleName());
		stringBuilder.append("\n\tStatus: ").append(statusCode);
		if (statusReason != null)
			stringBuilder.append(" - ").append(statusReason);
		if (headers != null && !headers.isEmpty()) {
			stringBuilder.append("\n\tHeaders: ");
			for (Map.Entry<?, ?> entry : headers.entrySet())
				stringBuilder.append("\n\t\t").append(entry.getKey()).append(" = ").append(entry.getValue());
		}
		// Prints the stored flag, which is null when never set, not the value hasEntity() derives.
		stringBuilder.append("\n\tHas Entity: ").append(hasEntity);
		stringBuilder.append("\n\tBuffered Entity: ").append(bufferedEntity);
		stringBuilder.append("\n\tLocation: ").append(location);
		return stringBuilder.toString();
	}

}
