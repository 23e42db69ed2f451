package oracle.eclipse.tools.impl.rest.runtime.client;

import oracle.eclipse.tools.rest.runtime.client.ClientContext;
import oracle.eclipse.tools.rest.runtime.client.InputObject;
import oracle.eclipse.tools.rest.runtime.client.RequestObject;
import oracle.eclipse.tools.rest.runtime.client.ResponseObject;
import oracle.eclipse.tools.rest.runtime.restapi.PathObject;
import oracle.eclipse.tools.rest.runtime.restapi.RequestException;

public interface InternalClientContext extends ClientContext {

	/**
	 * Key that separates cached data; implementations must define equals and hashCode so equal
	 * tokens share cache entries.
	 */
	public interface DataToken {

		/**
		 * Tells whether data under this token may be used by the given context.
		 */
		boolean appliesTo(ClientContext ctx);

		@Override
		boolean equals(Object obj);

		@Override
		int hashCode();

	}

	/**
	 * 
	 * Deletes all cached data
	 * 
	 * @param sendRequestIfNotInCache
	 *            - if set to <code>TRUE</code>, the client context to will send out a new request to the server, if the data is no longer in the
	 *            cache.
	 */
	void clearCache(boolean sendRequestIfNotInCache);

	/**
	 * Enables or disabled response caching by the client
	 * 
	 * @param enable
	 *            - if set to <code>TRUE</code> the client context will cache all response data. If set to <code>FALSE</code>, all responses will
	 *            be discarded after they are processed
	 */
	InternalClientContext cacheEnabled(boolean enable);

	boolean isCacheEnabled();

	/**
	 * Throws IllegalArgumentException when the context rejects the token.
	 */
	InternalClientContext token(DataToken token) throws IllegalArgumentException;

	/**
	 * Switches the context to work offline; the flag controls whether a second request is sent to
	 * fill the cache.
	 */
	InternalClientContext offline(boolean sendDoubleRequestForCache);

	boolean isOffline();

	ResponseObject send(PathObject path, RequestObject request, InputObject... entity) throws RequestException;

}
