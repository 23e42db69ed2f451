package oracle.eclipse.tools.rest.runtime.restapi;

import java.util.Map;

import oracle.eclipse.tools.rest.runtime.client.ClientContext;

/**
 * Marks the resolved proxy instance of the REST URI path. Proxy instances for
 * the resource and their nested relationships (sub-resources) are realized as
 * Java proxy objects implementing this interface. In addition, proxy objects
 * contain link to their parent object (resource or root of REST API) and to the
 * {@link ClientContext context} of the REST API call.
 * <p>
 * 
 *
 */

public interface PathObject
{

    /**
     * Returns factory for usage with objects implementing {@link PathObject}.
     * Factory is usually same for all objects implementing {@link PathObject}
     * for the REST API.
     * 
     * @return Factory for usage with objects implementing {@link PathObject}.
     */
    public PathObjectFactory factory();

    /**
     * Return context of the {@link PathObject}. Context allows access to the
     * {@link java.net.URI} or raw context data.
     * 
     * @return Context of the {@link PathObject} to provide REST URI and
     *         possibly raw data.
     * 
     */
    public ClientContext context();

    /**
     * Returns parent of the {@link PathObject} in hierarchy. Parent could
     * support context as well and all super locations are formatted in reverse.
     * 
     * @return Parent of the {@link PathObject} in hierarchy.
     */
    public PathObject parent();

    /**
     * Returns name-value pairs for the arguments (value is null if not
     * specified). Method should collect arguments from the current parent's and
     * this object together and set last argument value to the one provided to
     * the URI (or null).
     * 
     * @return Name-value pairs for the arguments.
     * 
     */
    public Map<String, ?> arguments();
}
