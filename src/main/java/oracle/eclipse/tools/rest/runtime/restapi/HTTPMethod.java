package oracle.eclipse.tools.rest.runtime.restapi;

/**
 * HTTPMethod specifies type of REST call for the {@link Action}.
 * <p>
 * 
 *
 */

public enum HTTPMethod
{
            /**
             * The order of the constants fixes their ordinal() values; reordering them changes
             * those values.
             */
            GET, POST, PUT, DELETE, PATCH;
}
