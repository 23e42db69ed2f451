/*
 * Path segment text together with its matrix parameters.
 */
package oracle.eclipse.tools.rest.runtime.address;

interface PathSegment {

    String getPath();

    MultivaluedMap<String, String> getMatrixParameters();
}
