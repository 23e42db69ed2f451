/*
 * Gives read access to a server response: the request's URI and method, status code and reason,
 * headers, media type, charset, location and the entity in raw or converted form. getData and
 * setData provide a key-to-object store for extra data attached to the response. hasEntity and
 * isBufferedEntity tell whether getEntity can be read at all and whether it can be read more than
 * once. The only implemented method, matchMediaType, works from getMediaType.
 */
package oracle.eclipse.tools.rest.runtime.client;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.eclipse.tools.rest.runtime.restapi.HTTPMethod;

/**
 * A responseObject is a response from a server with unmarshaled data or payload.
 */
public interface ResponseObject {

    /**
     * @return the data attached to this response for the specified key.
     * @param key
     *            the identifier for the data to be retrieved
     */
    public Object getData(final String key);

    /**
     * Set the data associated to the specified key.
     */
    public void setData(final String key, final Object data);

    /**
     * @return The URI of the request endpoint for this response 
     */
    public URI getRequestURI();

    /**
     * @return The request HTTP Method used for this response
     */
    public HTTPMethod getRequestMethod();

    /**
     * @return The HTTP Status code for this response 
     */
    public int getStatusCode();

    /**
     * @return The HTTP Status Reason for this response 
     */
    public String getStatusReason();

    /**
     * @return The headers for the response
     */
    public Map<String, List<String>> getHeaders();

    /**
     * @return The mediaType or null if the response has no entity. It is encoded as follows:
     * the 3 element array has to first element being the type, the second element
     * being the subType, the third element is the associated charset (null if not available for the given mime type)
     */
    public String[] getMediaType();

    /**
     * @return the charset for the entity or null if the response has no entity
     */
    public Charset getCharset();

    /**
     * @return true if the mediaType for this entity is matching
     * the specified mediaType
     * @param mediaType
     *            a mediaType as formatted in the content type header
     */
    public default boolean matchMediaType(final String mediaType) {
        final String[] mimeType = getMediaType();
        // Only the three-element form described for getMediaType is compared; no media type or an
        // array of any other length gives false.
        if (mimeType != null && mimeType.length == 3) {
            // Objects.equals compares the first element, the type, with the argument and treats
            // two nulls as equal.
            if (Objects.equals(mimeType[0], mediaType)) {
                return true;
            }
        }
        // Any mismatch falls through to false.
        return false;
    }

    /**
     * @return <code>true</code> if this response object contains an readable entity 
     */
    public boolean hasEntity();

    /**
     * @return <code>true</code> if the entity object can be retrieved more than once.
     */
    public boolean isBufferedEntity();

    /**
     * @return the entity converted to the corresponding Java object based on the entity mime type.
     */
    public Object getEntity();

    /**
     * @return the raw entity of the response
     */
    public Object getRawEntity();

    /**
     * @return the location specified in the header or null if there is no location specified
     */
    public URI getLocation();
}
