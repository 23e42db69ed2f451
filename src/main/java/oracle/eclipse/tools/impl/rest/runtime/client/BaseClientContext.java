/*
 * Runs the shared request pipeline for client contexts. send passes a request and its inputs
 * through an optional request interceptor. When offline, it answers from the static cache or with
 * a placeholder 404. Otherwise it delegates to the subclass's doSend, runs the response
 * interceptor and records the path in the cache. toObjects turns a JSON response entity into
 * objects with Genson, using the registered object type factories and the attributes excluded by
 * annotation, and caches the result when caching is on. Each cache call passes the current token,
 * while the cache itself is shared by all instances. close drops the monitor, properties,
 * factories and token.
 */
package oracle.eclipse.tools.impl.rest.runtime.client;

import com.owlike.genson.Genson;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import oracle.eclipse.tools.internal.rest.runtime.genson.GensonUtil;
import oracle.eclipse.tools.rest.runtime.NameValuePair;
import oracle.eclipse.tools.rest.runtime.client.ClientContext;
import oracle.eclipse.tools.rest.runtime.client.ClientException;
import oracle.eclipse.tools.rest.runtime.client.InputObject;
import oracle.eclipse.tools.rest.runtime.client.RepresentationObject;
import oracle.eclipse.tools.rest.runtime.client.RequestObject;
import oracle.eclipse.tools.rest.runtime.client.ResponseObject;
import oracle.eclipse.tools.rest.runtime.datatype.ObjectType;
import oracle.eclipse.tools.rest.runtime.datatype.ObjectTypeFactory;
import oracle.eclipse.tools.rest.runtime.datatype.ObjectTypeUtil;
import oracle.eclipse.tools.rest.runtime.restapi.ExcludedAttribute;
import oracle.eclipse.tools.rest.runtime.restapi.HTTPMethod;
import oracle.eclipse.tools.rest.runtime.restapi.PathObject;
import oracle.eclipse.tools.rest.runtime.restapi.RequestException;
import oracle.eclipse.tools.rest.runtime.util.RuntimeUtil;
import oracle.eclipse.tools.rest.runtime.util.StringUtil;

public abstract class BaseClientContext implements InternalClientContext {

	private static final Logger LOGGER = Logger.getLogger(BaseClientContext.class.getName());

	/**
	 * Static, so every instance of every subclass reads and writes the same cache; the current
	 * token is passed along on each access.
	 */
	private static final Cache CACHE = new MemoryCache();

	private String connectionName;
	private List<ObjectTypeFactory> objectFactories;
	private Map<String, Object> properties;
	private Monitor monitor;
	private RequestInterceptor requestInterceptor;
	private ResponseInterceptor responseInterceptor;
	private boolean cacheEnabled;
	private boolean offline;
	private DataToken token;

	/**
	 * Off by default; in this class it is only stored and reported, and neither send nor toObjects
	 * reads it.
	 */
	private boolean serializeNullValues = false;

	/**
	 * The finally block runs even when doClose fails, so the monitor is still told and the state
	 * is still cleared. A ClientException passes through unchanged, and any other exception is
	 * wrapped in one.
	 */
	@Override
	public final void close() throws ClientException {
		try {
			doClose();
		} catch (final ClientException exception) {
			throw exception;
		} catch (final Exception exception) {
			throw new ClientException(exception);
		} finally {
			final Monitor monitor = getMonitor();
			if (monitor != null) {
				// Errors from the monitor are swallowed so they cannot replace an exception
				// already thrown by doClose.
				RuntimeUtil.executeAndIgnoreException(monitor::closed);
				this.monitor = null;
			}
			this.properties = null;
			this.objectFactories = null;
			this.token = null;
		}
	}

	/**
	 * Hook for subclasses to release their own resources; it runs before the monitor is notified
	 * and the state is cleared.
	 */
	protected void doClose() throws Exception {
		// do nothing
	}

	@Override
	public final ClientContext monitor(final Monitor monitor) {
		this.monitor = monitor;
		return this;
	}

	@Override
	public final ClientContext interceptor(final RequestInterceptor interceptor) {
		this.requestInterceptor = interceptor;
		return this;
	}

	public final RequestInterceptor getRequestInterceptor() {
		return requestInterceptor;
	}

	@Override
	public final ClientContext interceptor(final ResponseInterceptor interceptor) {
		this.responseInterceptor = interceptor;
		return this;
	}

	@Override
	public void clearCache(boolean allTokens) {
		CACHE.clearCache(getToken(), allTokens);
	}

	/**
	 * XOR is true only when the new value differs from the old, so the hook runs only on a real
	 * change: false to true calls it, true to true does not.
	 */
	@Override
	public final InternalClientContext cacheEnabled(final boolean enable) {
		final boolean changed = this.cacheEnabled ^ enable;
		this.cacheEnabled = enable;
		if (changed) {
			handleCacheObjectsChange();
		}
		return this;
	}

	@Override
	public final boolean isCacheEnabled() {
		return cacheEnabled;
	}

	protected void handleCacheObjectsChange() {
		// do nothing
	}

	@Override
	public void setSerializeNullValues(boolean serializeNullValues) {
		this.serializeNullValues = serializeNullValues;
	}

	@Override
	public boolean isSerializeNullValues() {
		return serializeNullValues;
	}

	/**
	 * A non-null token must accept this context, or IllegalArgumentException is thrown before any
	 * state changes; null simply clears the token. The hook runs only when equals reports a
	 * different token, which for BasicDataToken compares only the token string.
	 */
	@Override
	public final InternalClientContext token(final DataToken token) throws IllegalArgumentException {
		if (token != null && !token.appliesTo(this)) {
			throw new IllegalArgumentException();
		}
		final boolean stateChanged = !Objects.equals(this.token, token);
		this.token = token;
		if (stateChanged) {
			handleTokenChange();
		}
		return this;
	}

	protected final DataToken getToken() {
		return token;
	}

	protected void handleTokenChange() {
		// do nothing
	}

	@Override
	public final InternalClientContext offline(final boolean offline) {
		final boolean changed = this.offline ^ offline;
		this.offline = offline;
		if (changed) {
			handleOfflineChange();
		}
		return this;
	}

	@Override
	public final boolean isOffline() {
		return offline;
	}

	protected void handleOfflineChange() {
		// do nothing
	}

	public final ResponseInterceptor getResponseInterceptor() {
		return responseInterceptor;
	}

	public final Monitor getMonitor() {
		return monitor;
	}

	/**
	 * Lets long operations stop between steps; fromJSON calls it just before deserializing.
	 */
	protected final void checkMonitorCanceled() throws InterruptedException {
		final Monitor monitor = getMonitor();
		if (monitor != null && monitor.isCanceled()) {
			throw new InterruptedException();
		}
	}

	/**
	 * Created lazily and returned as the live mutable map, so callers' changes persist; after
	 * close the next call starts with a new empty map.
	 */
	@Override
	public final Map<String, Object> getInitializationProperties() {
		if (properties == null) {
			properties = new HashMap<>();
		}
		return properties;
	}

	public void setConnectionName(final String name) {
		this.connectionName = name;
	}

	public final String getConnectionName() {
		return connectionName;
	}

	/**
	 * A missing connection name and any failure in the subclass lookup both yield null, and the
	 * failure is only logged.
	 */
	@Override
	public final String getConnectionPath() {
		final String connectionName = getConnectionName();
		if (connectionName != null) {
			try {
				return getConnectionPath(connectionName);
			} catch (final Exception exception) {
				RuntimeUtil.logIgnoredException(LOGGER, exception);
				return null;
			}
		} else
			return null;
	}

	protected abstract String getConnectionPath(String name) throws Exception;

	/**
	 * Created lazily with DEFAULT as its only entry; registerObjectFactory keeps DEFAULT in the
	 * last position.
	 */
	private List<ObjectTypeFactory> getObjectFactories() {
		if (objectFactories == null) {
			objectFactories = new LinkedList<>();
			objectFactories.add(ObjectTypeFactory.DEFAULT);
		}
		return objectFactories;
	}

	@Override
	public final void registerObjectFactory(ObjectTypeFactory factory) {
		factory = Objects.requireNonNull(factory);
		if (objectFactories == null) {
			objectFactories = new LinkedList<>();
			objectFactories.add(ObjectTypeFactory.DEFAULT);
		}
		// Inserting at size() - 1 puts the new factory just before DEFAULT, so registration order
		// is kept and DEFAULT stays the last fallback: [A, DEFAULT] plus B gives [A, B, DEFAULT].
		objectFactories.add(objectFactories.size() - 1, factory);
	}

	@Override
	public List<ObjectTypeFactory> objectTypeFactories() {
		return Collections.unmodifiableList(getObjectFactories());
	}

	/**
	 * The first factory in list order that returns a non-null object wins; if none can create the
	 * type, the result is null.
	 */
	@Override
	public final <T extends ObjectType> T createObjectType(final Class<T> type) {
		for (final ObjectTypeFactory factory : getObjectFactories()) {
			T object = factory.create(type);
			if (object != null) {
				return object;
			}
		}
		return null;
	}

	@Override
	public final ResponseObject send(final RequestObject requestObject, final InputObject... inputObjects) throws RequestException {
		return send(null, requestObject, inputObjects);
	}

	@Override
	public final ResponseObject send(
			PathObject pathObject, final RequestObject requestObject, InputObject... inputObjects) throws RequestException {
		try {
			RequestObject newRequestObject = requestObject;
			// Null varargs become an empty array, so neither the interceptor nor doSend ever gets
			// a null array.
			InputObject[] newInputObjectArray = inputObjects == null ? new InputObject[0] : inputObjects;
			final Monitor monitor = getMonitor();
			final RequestInterceptor requestInterceptor = getRequestInterceptor();
			// The interceptor may return null to keep the current request or inputs. The inputs
			// reach it as an unmodifiable list, so it must return a new array to change them.
			if (requestInterceptor != null) {
				RequestObject interceptedRequestObject = requestInterceptor.handleRequestObject(newRequestObject);
				if (interceptedRequestObject != null) {
					newRequestObject = interceptedRequestObject;
					logInfo(monitor, "RequestInterceptor::handleRequestObject"); //$NON-NLS-1$
				}
				InputObject[] interceptedInputObjects = requestInterceptor.handleInputObjects(
						Collections.unmodifiableList(Arrays.asList(newInputObjectArray)));
				if (interceptedInputObjects != null) {
					newInputObjectArray = interceptedInputObjects;
					logInfo(monitor, "RequestInterceptor::handleInputObjects"); //$NON-NLS-1$
				}
			}
			// A null request is still allowed through; the monitor then starts the SEND task with
			// a null URI.
			if (newRequestObject != null) {
				final URI uri = newRequestObject.getURI();
				if (uri != null) {
					LOGGER.info(uri::toString);
				}
				final HTTPMethod method = newRequestObject.getMethod();
				if (method != null) {
					LOGGER.info(method::toString);
				}
				if (monitor != null) {
					RuntimeUtil.executeAndIgnoreException(() -> monitor.beginTask(Monitor.SEND, uri));
					if (method != null) {
						RuntimeUtil.executeAndIgnoreException(() -> monitor.log(method.toString()));
					}
				}
			} else if (monitor != null) {
				RuntimeUtil.executeAndIgnoreException(() -> monitor.beginTask(Monitor.SEND, null));
			}
			// Offline mode never calls doSend. With caching on, a GET that has a cached response
			// returns it. Every other case gets a 404 placeholder that copies the request method
			// when there is one.
			if (isOffline()) {
				logInfo(monitor, "offine"); //$NON-NLS-1$
				if (isCacheEnabled()) {
					logInfo(monitor, "cache enabled"); //$NON-NLS-1$
					// A null request object gets no cached response.
					final ResponseObject cacheResponseObject = getCacheResponseObject(pathObject, newRequestObject);
					if (cacheResponseObject != null) {
						logInfo(monitor, "offline: cache response object"); //$NON-NLS-1$
						return cacheResponseObject;
					}
				} else {
					logInfo(monitor, "cache disabled"); //$NON-NLS-1$
				}
				logInfo(monitor, "offline: default response object"); //$NON-NLS-1$
				final BasicResponseObject responseObject = new BasicResponseObject();
				if (newRequestObject != null) {
					responseObject.setRequestMethod(newRequestObject.getMethod());
				}
				responseObject.setStatusCode(404);
				responseObject.setStatusReason("The client context is set to 'offline"); //$NON-NLS-1$
				return responseObject;
			}
			// On the online path, the response interceptor is given the supported media types. The
			// cache only records the path against the response here; the converted objects are
			// stored later by toObjects.
			ResponseObject responseObject = doSend(newRequestObject, newInputObjectArray);
			final ResponseInterceptor responseInterceptor = getResponseInterceptor();
			if (responseInterceptor != null) {
				final ResponseObject interceptedResponseObject = responseInterceptor.handleResponseObject(responseObject, getSupportedMediaTypes());
				if (interceptedResponseObject != null) {
					responseObject = interceptedResponseObject;
					logInfo(monitor, "ResponseInterceptor::handleResponseObject"); //$NON-NLS-1$
				}
			}
			if (isCacheEnabled()) {
				CACHE.addPathToResponseObject(responseObject, pathObject);
			}
			if (monitor != null) {
				final ResponseObject sentResponseObject = responseObject;
				RuntimeUtil.executeAndIgnoreException(() -> monitor.endTask(Monitor.SEND, sentResponseObject));
			}
			return responseObject;
		} catch (final Exception exception) {
			throw new RequestException("An exception has been thrown while sending a request", exception); //$NON-NLS-1$
		}
	}

	/**
	 * Each entry holds the full media type followed by its type and subtype parts; subclasses may
	 * override this to widen what the response interceptor is told.
	 */
	protected List<String[]> getSupportedMediaTypes() {
		return Collections.singletonList(new String[] { "application/json", "application", "json" }); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected abstract ResponseObject doSend(RequestObject requestObject, InputObject[] inputObjects) throws Exception;

	/**
	 * Null arguments raise a RequestException that wraps an IllegalArgumentException. When offline
	 * with caching on, cached objects are tried first. Null representations are dropped, and the
	 * result is an empty list if none remain or if conversion yields null or nothing. A non-empty
	 * result is returned unmodifiable and is cached against the caller's original iterable, not
	 * the filtered list.
	 */
	@Override
	public List<?> toObjects(final ResponseObject responseObject, final Iterable<RepresentationObject> outputRepresentations)
			throws RequestException {
		if (responseObject == null || outputRepresentations == null) {
			throw new RequestException("An exception has been thrown while converting the response into objects",
					new IllegalArgumentException("The responseObject and the types must be informed")); //$NON-NLS-1$
		}
		final Monitor monitor = getMonitor();
		if (isOffline() && isCacheEnabled()) {
			final List<?> list = getCachedObjects(responseObject, outputRepresentations);
			if (list != null) {
				logInfo(monitor, "offline: cached objects"); //$NON-NLS-1$
				return list;
			}
		}
		final List<RepresentationObject> representations = new LinkedList<>();
		for (final RepresentationObject representationObject : outputRepresentations) {
			if (representationObject != null) {
				representations.add(representationObject);
			}
		}
		if (!representations.isEmpty()) {
			try {
				if (monitor != null) {
					RuntimeUtil.executeAndIgnoreException(() -> monitor.beginTask(Monitor.TO_OBJECTS, responseObject));
				}
				final List<?> objects = doToObjects(responseObject, representations);
				if (objects != null && !objects.isEmpty()) {
					final List<?> list = Collections.unmodifiableList(objects);
					if (monitor != null) {
						RuntimeUtil.executeAndIgnoreException(() -> monitor.endTask(Monitor.TO_OBJECTS, list));
					}
					if (isCacheEnabled()) {
						cacheObjects(responseObject, outputRepresentations, list);
						logInfo(monitor, "cached objects"); //$NON-NLS-1$
					}
					return list;
				}
			} catch (final RequestException exception) {
				throw exception;
			} catch (final Exception exception) {
				throw new RequestException("An exception has been thrown while converting the response into objects", exception);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Only a String entity with a JSON media type is converted; anything else gives null, which
	 * toObjects turns into an empty list. Subclasses can override this to handle other formats.
	 */
	protected List<?> doToObjects(final ResponseObject responseObject, final List<RepresentationObject> outputRepresentations)
			throws Exception {
		// Obain the JSON with the objects
		if (responseObject.getEntity() instanceof String && responseObject.matchMediaType("application/json")) { //$NON-NLS-1$
			return fromJSON(outputRepresentations, (String) responseObject.getEntity());
		}
		return null;
	}

	/**
	 * Only a single representation is handled; two or more give null. A List result is returned as
	 * is, any other Collection is copied into an ArrayList, and a single object is wrapped in a
	 * singleton list.
	 */
	private List<?> fromJSON(final List<RepresentationObject> outputRepresentations, final String content) throws Exception {
		// Obain the JSON with the objects
		if (outputRepresentations.size() == 1) {
			final RepresentationObject outputRepresentation = outputRepresentations.get(0);
			final Map<Class<?>, Set<String>> excludedAttributes = getExcludedAttributes(outputRepresentations);
			final Genson genson = GensonUtil.createGenson(this, RepresentationObject.computeAttributeMap(outputRepresentations,
					excludedAttributes, getObjectFactories()));
			checkMonitorCanceled();
			final Object object = outputRepresentation.isMultiple()
					? genson.deserialize(content, GensonUtil.createCollectionType(outputRepresentation.getType()))
					: genson.deserialize(content, outputRepresentation.getType());
			if (object != null) {
				return object instanceof List
						? (List<?>) object
						: object instanceof Collection ? new ArrayList<>((Collection<?>) object) : Collections.singletonList(object);
			}
		}
		return null;
	}

	/**
	 * JSON is chosen only when the first non-empty content-type header equals application/json,
	 * ignoring case. Any other value, including one with parameters such as a charset, uses plain
	 * concatenation. With no inputs the body is null.
	 */
	protected final String computeBody(final RequestObject requestObject, final InputObject[] inputObjects) throws Exception {
		if (inputObjects != null && inputObjects.length > 0) {
			NameValuePair contentTypeHeader = requestObject.getHeaders().stream()
				.filter(h -> "content-type".equalsIgnoreCase(h.getName())) //$NON-NLS-1$
				.filter(h -> StringUtil.isNotEmpty(h.getValue())).findFirst().orElse(null);
			if (contentTypeHeader != null && "application/json".equalsIgnoreCase(contentTypeHeader.getValue())) { //$NON-NLS-1$ 
				return toJSON(inputObjects);
			}
			return toString(inputObjects);
		}
		return null;
	}

	/**
	 * Serializes only when there is exactly one input that has both an input value and a
	 * representation; otherwise the body is null. A multiple representation is written as a
	 * collection of its type.
	 */
	private String toJSON(final InputObject[] inputObjects) throws Exception {
		if (inputObjects.length == 1) {
			final InputObject inputObject = inputObjects[0];
			if (inputObject.getInput() != null && inputObject.getRepresentationObject() != null) {
				final RepresentationObject representationObject = inputObject.getRepresentationObject();
				final Map<Class<?>, Set<String>> excludedAttributes = getExcludedAttributes(inputObjects);
				final Genson genson = GensonUtil.createGenson(this, RepresentationObject
						.computeAttributeMap(Collections.singletonList(representationObject), excludedAttributes, getObjectFactories()));
				return representationObject.isMultiple() ? genson
						.serialize(inputObject.getInput(), GensonUtil.createCollectionType(representationObject.getType()))
						: genson.serialize(inputObject.getInput());
			}
		}
		return null;
	}

	/**
	 * Keyed by the representation's class, so two inputs of the same type share a single entry.
	 */
	private Map<Class<?>, Set<String>> getExcludedAttributes(final InputObject[] inputObjects) {
		final Map<Class<?>, Set<String>> map = new HashMap<>(inputObjects.length);
		for (final InputObject input : inputObjects) {
			final Class<?> objectType = input.getRepresentationObject().getType();
			map.put(objectType, getExcludedAttributesForType(objectType));
		}
		return map;
	}

	private Map<Class<?>, Set<String>> getExcludedAttributes(final List<RepresentationObject> representations) {
		final Map<Class<?>, Set<String>> map = new HashMap<>(representations.size());
		for (final RepresentationObject representation : representations) {
			final Class<?> objectType = representation.getType();
			map.put(objectType, getExcludedAttributesForType(objectType));
		}
		return map;
	}

	/**
	 * For each public method annotated with ExcludedAttribute, the attribute name from every
	 * factory is added, so the property is excluded under whichever naming a factory derives.
	 */
	private Set<String> getExcludedAttributesForType(final Class<?> objectType) {
		final Set<String> excludedAttributes = new HashSet<>();
		for (final Method method : objectType.getMethods()) {
			if (method.getAnnotation(ExcludedAttribute.class) != null) {
				for (final ObjectTypeFactory objectFactory : getObjectFactories()) {
					final String attributeName = ObjectTypeUtil.getAttributeName(objectFactory, method);
					if (attributeName != null) {
						excludedAttributes.add(attributeName);
					}
				}
			}
		}
		return excludedAttributes;
	}

	/**
	 * Each input contributes its value's toString, or its raw body when there is no input value.
	 * An empty combined result returns null rather than an empty string.
	 */
	private String toString(final InputObject[] inputObjects) {
		final StringBuilder sb = new StringBuilder();
		for (final InputObject inputObject : inputObjects) {
			final String content = inputObject.getInput() == null ? inputObject.getBody() : inputObject.getInput().toString();
			sb.append(content);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Sends the message to the monitor, ignoring its errors, and always to the class logger.
	 */
	private void logInfo(final Monitor monitor, final String message) {
		if (monitor != null) {
			RuntimeUtil.executeAndIgnoreException(() -> monitor.log(message));
		}
		LOGGER.info(message);
	}

	/**
	 * Only GET requests can be answered from the cache; a null request or any other method gets
	 * null.
	 */
	private ResponseObject getCacheResponseObject(final PathObject path, final RequestObject requestObject) {
		return requestObject != null && requestObject.getMethod() == HTTPMethod.GET ? CACHE.getCacheResponseObject(getToken(), path, requestObject) : null;
	}

	private List<?> getCachedObjects(final ResponseObject responseObject, final Iterable<RepresentationObject> outputRepresentations) {
		return CACHE.getCachedObjects(getToken(), responseObject, outputRepresentations);
	}

	private void cacheObjects(
			final ResponseObject responseObject, final Iterable<RepresentationObject> outputRepresentations, final List<?> objects) {
		CACHE.cacheObjects(getToken(), responseObject, outputRepresentations, objects);
	}

}
