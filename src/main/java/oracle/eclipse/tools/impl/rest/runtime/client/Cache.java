/*
 * Package-private contract for a response cache whose data is partitioned by data tokens. It can
 * return a cached response for a path and request, and can store and fetch object lists for a
 * response and its representations. Clearing works per token or for all tokens.
 */
package oracle.eclipse.tools.impl.rest.runtime.client;

import java.util.List;

import oracle.eclipse.tools.rest.runtime.client.RepresentationObject;
import oracle.eclipse.tools.rest.runtime.client.RequestObject;
import oracle.eclipse.tools.rest.runtime.client.ResponseObject;
import oracle.eclipse.tools.rest.runtime.restapi.PathObject;

interface Cache {

	void addPathToResponseObject(ResponseObject responseObject, PathObject pathObject);

	/**
	 * Clears the data of every token when allTokens is set, otherwise only the data of the given token.
	 */
	void clearCache(InternalClientContext.DataToken token, boolean allTokens);

	ResponseObject getCacheResponseObject(InternalClientContext.DataToken token, PathObject pathObject, RequestObject requestObject);

	/**
	 * Takes the same token, response and representations that getCachedObjects is given, together
	 * with the objects to store.
	 */
	void cacheObjects(InternalClientContext.DataToken token, ResponseObject response, Iterable<RepresentationObject> representations,
			List<?> objects);

	List<?> getCachedObjects(InternalClientContext.DataToken token, ResponseObject response, Iterable<RepresentationObject> representations);

}
