/*
 * Builds the description of one REST call: the HTTP method, an explicit URI or a list of path
 * segments, variable arguments, headers and query parameters. Mutators return this for chaining
 * and check the frozen flag first, throwing IllegalStateException once freeze has run. freeze also
 * swaps every collection for an unmodifiable view, so lists already obtained through the getters
 * stop accepting changes. getURI derives the address from the parts through AddressUtil when no
 * URI was set. The copy constructor produces an unfrozen request with its own collections.
 */
package oracle.eclipse.tools.rest.runtime.client;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.eclipse.tools.rest.runtime.NameValuePair;
import oracle.eclipse.tools.rest.runtime.address.AddressUtil;
import oracle.eclipse.tools.rest.runtime.restapi.HTTPMethod;
import oracle.eclipse.tools.rest.runtime.util.StringUtil;

/**
 * A request object defines a REST request which can then be sent to a REST server 
 * for the corresponding HTTPMethod
 */
public final class RequestObject {

    /**
     * The HTTP method being used.
     */
    private HTTPMethod method;

    /*
     * possible uri being used, it takes precedence over the
     * path description
     */
    private URI uri;

    /*
     * The path being used for the request.
     */
    private List<String> paths;

    /*
     * replacements that can be performed to paths or queries items
     */
    private Map<String, Object> arguments;

    /*
     * The headers being used for the request.
     */
    private List<NameValuePair> headers;

    /**
     * Parameters being used in the URI if requested
     */
    private List<NameValuePair> queryParameters;

    /*
     * Once frozen, any attempt to change the request throws an IllegalStateException
     */
    private boolean frozen;

    /**
     * Create an empty object
     */
    public RequestObject() {
        // nothing to do here
    }

    /**
     * Create a Request object from the specified one
     */
    public RequestObject(final RequestObject original) {
        // A null original gives an empty request.
        if (original != null) {
            this.method = original.method;
            if (original.uri != null) //
            {
                // URI objects are immutable, so sharing the reference is enough.
                this.uri = original.uri;
            }
            if (original.paths != null) //
            {
                // Paths and arguments go into new collections, while the strings and argument
                // values themselves are shared.
                this.paths = new ArrayList<>(original.paths);
            }
            if (original.arguments != null) //
            {
                this.arguments = new HashMap<>(original.arguments);
            }
            if (original.headers != null) //
            {
                // Each header and query parameter becomes a new NameValuePair, so the copy's pairs
                // are separate from the original's; the frozen flag is not copied.
                this.headers = original.headers.stream().map(nvp -> new NameValuePair(nvp.getName(), nvp.getValue()))
                        .collect(Collectors.toList());
            }
            if (original.queryParameters != null) //
            {
                this.queryParameters = original.queryParameters.stream()
                        .map(nvp -> new NameValuePair(nvp.getName(), nvp.getValue())).collect(Collectors.toList());
            }

        }
    }

    /**
     * Freeze this request 
     */
    public void freeze() {
        // Runs once; a second call changes nothing.
        if (!this.frozen) {
            this.frozen = true;
            // Null collections become empty ones, so the getters never return null after freezing;
            // existing ones are wrapped, so getHeaders().add or getQueryParameters().add then
            // throw UnsupportedOperationException.
            this.paths = this.paths != null ? Collections.unmodifiableList(this.paths) : Collections.emptyList();
            this.arguments = this.arguments != null ? Collections.unmodifiableMap(this.arguments)
                    : Collections.emptyMap();
            this.headers = this.headers != null ? Collections.unmodifiableList(this.headers) : Collections.emptyList();
            this.queryParameters = this.queryParameters != null ? Collections.unmodifiableList(this.queryParameters)
                    : Collections.emptyList();
        }
    }

    /**
     * @return true if this RestRequest has been marked as frozen.
     * Its attributes cannot be modified once a request has been frozen
     */
    public boolean isFrozen() {
        return this.frozen;
    }

    /**
     * Throws an IllegalStateException if this request is frozen.
     */
    private void checkFrozen() throws IllegalStateException {
        // Called at the start of every mutator before any field changes, so a frozen request is
        // left intact.
        if (isFrozen()) {
            throw new IllegalStateException();
        }
    }

    /**
     * Set the URI to be used with this request 
     *
     * @param uri
     *             the URI to be used for this request 
     * @return this object
     */
    public RequestObject setURI(final URI uri) {
        checkFrozen();
        this.uri = uri;
        return this;
    }

    /**
     * Set the path to be used with this request.
     *
     * @param paths
     * @return this object
     */
    public RequestObject setPath(final List<String> paths) {
        checkFrozen();
        // Stores a private copy; an empty list is kept as null, so getURI treats it as no path.
        this.paths = paths != null && !paths.isEmpty() ? new ArrayList<>(paths) : null;
        return this;
    }

    /**
     * Set the arguments to be used if requested to fix the possible variables being listed in the URL
     * or the arguments of the entity.
     *
     * @param arguments
     *           the list of arguments to be used if required 
     * @return this object
     */
    public RequestObject setArguments(final Map<String, String> arguments) {
        checkFrozen();
        // Follows the same rule as setPath: a copy, or null when there are no arguments.
        this.arguments = arguments != null && !arguments.isEmpty() ? new HashMap<>(arguments) : null;
        return this;
    }

    /**
     * @return the URI being used 
     */
    public URI getURI() {
        // An explicit URI wins over the path, query and argument parts, which are then ignored.
        if (this.uri != null) //
        {
            return this.uri;
        }
        if (this.paths != null) {
            // The address is built from the path segments first; query parameters are merged in
            // next, and variable replacement runs last on the merged address.
            final String[] parsedAddress = AddressUtil.computeParsedAddress(this.paths);
            String address = AddressUtil.toAddress(parsedAddress);
            if (StringUtil.isNotEmpty(address)) //
            {
                if (this.queryParameters != null) //
                {
                    address = AddressUtil.mergeQuery(address, this.queryParameters);
                }
                if (this.arguments != null) //
                {
                    address = AddressUtil.replaceAddressVariables(address, this.arguments, null, true);
                }
                // URI.create throws IllegalArgumentException if the assembled text is not a valid
                // URI.
                return URI.create(address);
            }
        }
        // Null when neither a URI nor a non-empty path is set, or when the path yields an empty
        // address.
        return null;
    }

    /**
     * Set the HTTP method to be used to the REST server
     *
     * @param method
     *            the HTTP method that should be used to send request to the server
     * @return this object
     */
    public RequestObject setMethod(final HTTPMethod method) {
        checkFrozen();
        this.method = method;
        return this;
    }

    /**
     * @return the method
     */
    public HTTPMethod getMethod() {
        return this.method;
    }

    /**
     * Add a header without value
     * @return this object
     */
    public RequestObject addHeader(final String name) {
        // Both addHeader forms append, so the same name can be added more than once.
        checkFrozen();
        getHeaders().add(new NameValuePair(name));
        return this;
    }

    /**
     * Add a header with its value
     * @return this object
     */
    public RequestObject addHeader(final String name, final String value) {
        checkFrozen();
        getHeaders().add(new NameValuePair(name, value));
        return this;
    }

    /**
     * @return the headers to be sent to the REST server with this client context. These headers
     * must not contain parameter for path or query
     */
    public List<NameValuePair> getHeaders() {
        // Created lazily; until freeze the returned list is live, so callers may add to it
        // directly.
        if (this.headers == null) //
        {
            this.headers = new LinkedList<>();
        }
        return this.headers;
    }

    /**
     * Add a URI query parameter without value
     * @return this object
     */
    public RequestObject addQueryParameter(final String name) {
        // Query parameters are appended in call order, and getURI passes them to
        // AddressUtil.mergeQuery in that order.
        checkFrozen();
        getQueryParameters().add(new NameValuePair(name));
        return this;
    }

    /**
     * Add a URI query parameter with its value
     * @return this object
     */
    public RequestObject addQueryParameter(final String name, final String value) {
        checkFrozen();
        getQueryParameters().add(new NameValuePair(name, value));
        return this;
    }

    /**
     * @return the URI query parameters to be sent to the REST server with this client context.
     */
    public List<NameValuePair> getQueryParameters() {
        if (this.queryParameters == null) //
        {
            this.queryParameters = new LinkedList<>();
        }
        return this.queryParameters;
    }
}
