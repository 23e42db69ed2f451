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
	 * Deletes cached data
	 * 
	 * @param allTokens
	 *            - if set to <code>TRUE</code>, the data of every token is deleted, otherwise only the data of this context's token.
	 */
	void clearCache(boolean allTokens);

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
	 * Switches the context to work offline, or back online; offline, no request reaches the
	 * server.
	 */
	InternalClientContext offline(boolean offline);

	boolean isOffline();

	ResponseObject send(PathObject path, RequestObject request, InputObject... entity) throws RequestException;

}
