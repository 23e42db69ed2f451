/*
 * Builds dynamic proxies for interfaces marked with RequestAccessor and turns each call on such a
 * proxy into an HTTP request. The first time an interface array is seen, handleType scans its
 * public methods and, for every method that declares RequestException and carries an Action,
 * records a MethodInfo built from its Header, QueryParameter, Body, Representation and Output
 * annotations. Each later call goes through RequestHandler.invoke, which looks up that MethodInfo,
 * fills a RequestObject, sends it through the context prepared from the path and converts the
 * response. The two maps are shared by all proxies of the singleton and are emptied by doDispose.
 */
package oracle.eclipse.tools.rest.runtime.restapi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import oracle.eclipse.tools.impl.rest.runtime.client.InternalClientContext;
import oracle.eclipse.tools.rest.runtime.BaseFactory;
import oracle.eclipse.tools.rest.runtime.NameValuePair;
import oracle.eclipse.tools.rest.runtime.client.ClientContext;
import oracle.eclipse.tools.rest.runtime.client.InputObject;
import oracle.eclipse.tools.rest.runtime.client.RepresentationObject;
import oracle.eclipse.tools.rest.runtime.client.RequestObject;
import oracle.eclipse.tools.rest.runtime.client.ResponseObject;
import oracle.eclipse.tools.rest.runtime.util.StringUtil;

final class RequestFactory extends BaseFactory<Object>
{
    /**
     * One handler is created per proxy and bound to a single path object, which every request made
     * through that proxy targets.
     */
    private static class RequestHandler implements InvocationHandler
    {
        private final RequestFactory requestFactory;
        /**
         * Used to prepare the client context on each call, and passed to send only when it is a
         * PathObject; otherwise send receives null.
         */
        private final Object path;

        public RequestHandler( RequestFactory requestFactory, Object path )
        {
            this.requestFactory = Objects.requireNonNull( requestFactory );
            this.path = Objects.requireNonNull( path );
        }

        @Override
        public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
        {
            // Only methods registered by handleType are found, so any other call on the proxy,
            // including toString, equals or hashCode, which Proxy also routes here, ends in the
            // exception below.
            MethodInfo methodInfo = requestFactory.getMethodInfo( method );
            if ( methodInfo == null )
            {
                throw new IllegalArgumentException( String.format( "Unknown method '%s'", method ) );
            }
            RequestObject request = new RequestObject();
            request.setMethod( methodInfo.getHTTPMethod() );
            // Annotation headers and query pairs are added before the arguments are read, so
            // per-call query arguments come after the static ones.
            if ( methodInfo.hasHeaders() )
            {
                request.getHeaders().addAll( methodInfo.getHeaderNameValuePairs() );
            }
            if ( methodInfo.hasQueryParameters() )
            {
                request.getQueryParameters().addAll( methodInfo.getQueryParameterNameValuePairs() );
            }
            try
            {
                ClientContext context = PathObjectFactory.prepare( request, path );
                InputObject[] inputObjects;
                if ( args != null && args.length > 0 )
                {
                    List<InputObject> list = new ArrayList<>();
                    for ( int i = 0; i < args.length; i++ )
                    {
                        // Index i matches because parameterInfos was built from getParameterTypes,
                        // one entry per declared parameter; args is non-empty here, so
                        // parameterInfos is not null.
                        ParameterInfo parameterInfo = methodInfo.getParameterInfo( i );
                        // For example, a parameter annotated with QueryParameter(name = "q") and
                        // passed 5 adds q=5; passed null it adds the annotation's own name and
                        // value.
                        if ( parameterInfo.isQueryParameter() )
                        {
                            request.getQueryParameters().add( parameterInfo.getQuery( args[i] ) );
                        }
                        else
                        {
                            // Any argument that is not a query parameter becomes an InputObject
                            // carrying its Body name, representation and value.
                            list.add( parameterInfo.toInputObject( args[i] ) );
                        }
                    }
                    // Null rather than an empty array when every argument went into the query
                    // string.
                    inputObjects = list.isEmpty() ? null : list.stream().toArray( sz -> new InputObject[sz] );
                }
                else
                {
                    inputObjects = null;
                }
                // Assumes the context returned by prepare is an InternalClientContext; a failing
                // cast is wrapped below like any other exception.
                ResponseObject responseObject = ((InternalClientContext)context)
                    .send( path instanceof PathObject ? (PathObject)path : null, request, inputObjects );
                // A method declared to return ResponseObject gets the raw response; classes are
                // compared by name, not identity.
                if ( methodInfo.getReturnType() != null && //
                    ResponseObject.class.getName().equals( methodInfo.getReturnType().getName() ) )
                {
                    return responseObject;
                }
                // Otherwise the response is converted using the Output representations, or the
                // return type if there are none.
                List<RepresentationObject> output = methodInfo.getOutputRepresentationObjects();
                List<?> objects = context.toObjects( responseObject, output );
                return RepresentationObject.toOutput( output, objects );
            }
            catch ( RequestException e )
            {
                // Rethrown as is so that it is not wrapped a second time by the handler below.
                throw e;
            }
            catch ( Exception e )
            {
                throw new RequestException( "An exception was thrown while sending a request", e );
            }
        }
    }

    /**
     * The single shared instance; the maps below therefore hold data for every accessor interface
     * it has proxied.
     */
    public static final RequestFactory INSTANCE = new RequestFactory();

    private RequestFactory()
    {
        // Only an instance is needed.
    }

    /**
     * Per-parameter metadata taken from the parameter's Representation, Body and QueryParameter
     * annotations.
     */
    private static class ParameterInfo
    {
        private Class<?> type;
        private Representation representation;
        private String body;
        private NameValuePair query;

        public ParameterInfo( Class<?> type )
        {
            this.type = Objects.requireNonNull( type );
        }

        public void setRepresentation( Representation representation )
        {
            this.representation = representation;
        }

        public void setBody( String body )
        {
            this.body = body;
        }

        public void setQuery( NameValuePair query )
        {
            this.query = query;
        }

        public NameValuePair getQuery( Object input )
        {
            // The argument's toString replaces the annotation value; a null argument keeps the
            // annotation's pair, possibly with an empty value. Only called once isQueryParameter
            // is true, so query is not null.
            return input != null ? new NameValuePair( query.getName(), input.toString() ) : query;
        }

        public boolean isQueryParameter()
        {
            // handleType sets query only when the annotation's name is non-empty, so this is true
            // exactly for parameters with a named QueryParameter.
            if ( query != null && StringUtil.isNotEmpty( query.getName() ) )
            {
                return true;
            }
            return false;
        }

        public InputObject toInputObject( Object input )
        {
            InputObject inputObject = new InputObject();
            inputObject.setBody( body );
            // With no Representation annotation this falls back to a representation of the
            // parameter's declared type.
            inputObject.setRepresentationObject( toRepresentationObject( representation, type ) );
            inputObject.setInput( input );
            return inputObject;
        }
    }

    /**
     * Request metadata for one interface method, built once by handleType and reused for every
     * call.
     */
    private static class MethodInfo
    {
        private HTTPMethod httpMethod;
        private Class<?> returnType;
        private ParameterInfo[] parameterInfos;
        private Output output;
        private Header[] headers;
        private QueryParameter[] queryParameters;
        private List<NameValuePair> headerNameValuePairs;
        private List<NameValuePair> queryParameterNameValuePairs;

        public MethodInfo( HTTPMethod httpMethod, Class<?>[] parameterTypes )
        {
            this.httpMethod = Objects.requireNonNull( httpMethod );
            // A method without parameters leaves parameterInfos null; invoke never asks for a
            // ParameterInfo then, because args is null or empty.
            if ( parameterTypes != null && parameterTypes.length > 0 )
            {
                this.parameterInfos = new ParameterInfo[parameterTypes.length];
                for ( int i = 0; i < parameterTypes.length; i++ )
                {
                    this.parameterInfos[i] = new ParameterInfo( parameterTypes[i] );
                }
            }
        }

        public HTTPMethod getHTTPMethod()
        {
            return httpMethod;
        }

        public void setReturnType( Class<?> returnType )
        {
            // Void is stored as null so that invoke skips the ResponseObject check and
            // toRepresentationObjects adds no fallback type.
            this.returnType = returnType == void.class ? null : returnType;
        }

        public Class<?> getReturnType()
        {
            return returnType;
        }

        public void setOutput( Output output )
        {
            this.output = output;
        }

        public void setHeaders( Header[] headers )
        {
            this.headers = headers;
        }

        public void setQueryParameters( QueryParameter[] parameters )
        {
            this.queryParameters = parameters;
        }

        public boolean hasHeaders()
        {
            if ( this.headers != null && this.headers.length > 0 )
            {
                return true;
            }
            return false;
        }

        public boolean hasQueryParameters()
        {
            if ( this.queryParameters != null && this.queryParameters.length > 0 )
            {
                return true;
            }
            return false;
        }

        public List<NameValuePair> getHeaderNameValuePairs()
        {
            // Built lazily on first use and then cached; a Header with an empty value becomes a
            // name-only pair. Returns null when there are no headers, but invoke calls it only
            // after hasHeaders.
            if ( hasHeaders() && headerNameValuePairs == null )
            {
                Function<Header, NameValuePair> function = //
                    h -> StringUtil.isEmpty( h.value() ) ? new NameValuePair( h.name() )
                        : new NameValuePair( h.name(), h.value() );
                // The list is presized to the annotation count; the combiner is needed only if the
                // stream runs in parallel.
                List<NameValuePair> list = Arrays.stream( headers )
                    .collect( () -> new ArrayList<>( headers.length ),
                        ( l, h ) -> l.add( function.apply( h ) ),
                        ( l1, l2 ) -> l1.addAll( l2 ) );
                // Unmodifiable because the same list is shared by all calls; invoke copies its
                // entries into each request.
                headerNameValuePairs = Collections.unmodifiableList( list );
            }
            return headerNameValuePairs;
        }

        public List<NameValuePair> getQueryParameterNameValuePairs()
        {
            // Same lazy caching as the headers: an empty value yields a name-only query pair.
            if ( hasQueryParameters() && queryParameterNameValuePairs == null )
            {
                Function<QueryParameter, NameValuePair> function = //
                    q -> StringUtil.isEmpty( q.value() ) ? new NameValuePair( q.name() )
                        : new NameValuePair( q.name(), q.value() );
                List<NameValuePair> list = Arrays.stream( queryParameters )
                    .collect( () -> new ArrayList<>( queryParameters.length ),
                        ( l, q ) -> l.add( function.apply( q ) ),
                        ( l1, l2 ) -> l1.addAll( l2 ) );
                queryParameterNameValuePairs = Collections.unmodifiableList( list );
            }
            return queryParameterNameValuePairs;
        }

        public List<RepresentationObject> getOutputRepresentationObjects()
        {
            // Output's representations take precedence; the return type is used only when none
            // convert.
            return toRepresentationObjects( output != null ? output.representations() : null, returnType );
        }

        public ParameterInfo getParameterInfo( int index )
        {
            return parameterInfos[index];
        }
    }

    /**
     * Converts each annotation, then, if nothing resulted and type is known, adds one plain
     * representation of type. For example, no Output and return type Foo gives a single entry of
     * type Foo; no Output and a void method gives an empty list.
     */
    static List<RepresentationObject> toRepresentationObjects( Representation[] representations, Class<?> type )
    {
        List<RepresentationObject> output = new LinkedList<>();
        if ( representations != null && representations.length > 0 )
        {
            for ( Representation representation : representations )
            {
                RepresentationObject representationObject = toRepresentationObject( representation, type );
                if ( representationObject != null )
                {
                    output.add( representationObject );
                }
            }
        }
        if ( output.isEmpty() && type != null )
        {
            RepresentationObject representationObject = new RepresentationObject();
            representationObject.setType( type );
            output.add( representationObject );
        }
        return output;
    }

    /**
     * Representation.class is the annotation's default and means no type was given, so the
     * declared type is used instead; attributes are copied in declaration order.
     */
    static RepresentationObject toRepresentationObject( Representation representation, Class<?> type )
    {
        if ( representation != null )
        {
            RepresentationObject representationObject = new RepresentationObject();
            representationObject.setMultiple( representation.multiple() );
            for ( String attribute : representation.attributes() )
            {
                representationObject.getAttributes().add( attribute );
            }
            Class<?> representationType = representation.type();
            if ( representationType == null || representationType == Representation.class )
            {
                representationType = type;
            }
            representationObject.setType( representationType );
            return representationObject;
        }
        // Without an annotation, a bare representation of the type is returned, or null if the
        // type is also unknown.
        if ( type != null )
        {
            RepresentationObject representationObject = new RepresentationObject();
            representationObject.setType( type );
            return representationObject;
        }
        return null;
    }

    /**
     * Presence of a proxy class key marks its interface array as already scanned, so handleType
     * does the reflection work only once.
     */
    private final Map<Class<?>, List<Method>> proxyClassMethodMap = new ConcurrentHashMap<>();

    /**
     * Keyed by the interface's Method objects, which are what Proxy passes to invoke; entries from
     * all scanned interfaces live here together.
     */
    private final Map<Method, MethodInfo> methodInfoMap = new ConcurrentHashMap<>();

    @Override
    protected void doDispose()
    {
        // After clearing, the next create rescans the interfaces from scratch.
        proxyClassMethodMap.clear();
        methodInfoMap.clear();
    }

    public Object create( Class<?> type, Object path )
    {
        return super.create( type, path );
    }

    @Override
    protected InvocationHandler createHandler( Class<?>[] types, Object... parameters )
    {
        // parameters[0] is the path given to create; null is returned when the type is not a
        // request accessor with at least one usable method.
        return handleType( types ) ? new RequestHandler( this, parameters[0] ) : null;
    }

    MethodInfo getMethodInfo( Method method )
    {
        return methodInfoMap.get( method );
    }

    private synchronized boolean handleType( Class<?>[] types )
    {
        // Proxy returns the same class for the same loader and interface array, which makes it
        // usable as the cache key.
        Class<?> proxyClass = Proxy.getProxyClass( types[0].getClassLoader(), types );
        if ( proxyClassMethodMap.containsKey( proxyClass ) )
        {
            return true;
        }
        else if ( types[0].getAnnotation( RequestAccessor.class ) != null )
        {
            Method[] methods = types[0].getMethods();
            Map<Method, MethodInfo> map = new HashMap<>( methods.length );
            for ( Method method : methods )
            {
                boolean declaresRequestException = false;
                for ( Class<?> clazz : method.getExceptionTypes() )
                {
                    // Compared by name rather than by class identity.
                    if ( clazz.getName().equals( RequestException.class.getName() ) )
                    {
                        declaresRequestException = true;
                        break;
                    }
                }
                if ( !declaresRequestException )
                {
                    // Only methods declaring RequestException are handled as requests.
                    continue;
                }
                Action action = method.getAnnotation( Action.class );
                // A method that declares RequestException but has no Action is left out and cannot
                // be called through the proxy.
                if ( action != null )
                {
                    HTTPMethod httpMethod = action.value();
                    if ( httpMethod != null )
                    {
                        MethodInfo methodInfo = new MethodInfo( httpMethod, method.getParameterTypes() );
                        Parameter[] parameters = method.getParameters();
                        if ( parameters != null && parameters.length > 0 )
                        {
                            for ( int i = 0; i < parameters.length; i++ )
                            {
                                Representation representation = parameters[i].getAnnotation( Representation.class );
                                if ( representation != null )
                                {
                                    methodInfo.getParameterInfo( i ).setRepresentation( representation );
                                }
                                Body body = parameters[i].getAnnotation( Body.class );
                                // An empty Body value is ignored, leaving the InputObject's body
                                // null.
                                if ( body != null && StringUtil.isNotEmpty( body.value() ) )
                                {
                                    methodInfo.getParameterInfo( i ).setBody( body.value() );
                                }
                                QueryParameter query = parameters[i].getAnnotation( QueryParameter.class );
                                // A parameter-level QueryParameter needs a non-empty name; its
                                // value, empty by default, is what getQuery returns for a null
                                // argument.
                                if ( query != null && StringUtil.isNotEmpty( query.name() ) )
                                {
                                    methodInfo.getParameterInfo( i )
                                        .setQuery( new NameValuePair( query.name(), query.value() ) );
                                }
                            }
                        }
                        methodInfo.setReturnType( method.getReturnType() );
                        methodInfo.setOutput( method.getAnnotation( Output.class ) );
                        // The container is checked first because a repeated Header is stored only
                        // inside Headers, and getAnnotation(Header.class) then returns null.
                        Headers headers = method.getAnnotation( Headers.class );
                        if ( headers != null )
                        {
                            if ( headers.value() != null && headers.value().length > 0 )
                            {
                                methodInfo.setHeaders( headers.value() );
                            }
                        }
                        else
                        {
                            Header header = method.getAnnotation( Header.class );
                            if ( header != null )
                            {
                                methodInfo.setHeaders( new Header[]
                                { header } );
                            }
                        }
                        // Same container-first lookup as for headers, since QueryParameter is
                        // repeatable too.
                        QueryParameters queries = method.getAnnotation( QueryParameters.class );
                        if ( queries != null )
                        {
                            if ( queries.value() != null && queries.value().length > 0 )
                            {
                                methodInfo.setQueryParameters( queries.value() );
                            }
                        }
                        else
                        {
                            QueryParameter query = method.getAnnotation( QueryParameter.class );
                            if ( query != null )
                            {
                                methodInfo.setQueryParameters( new QueryParameter[]
                                { query } );
                            }
                        }
                        map.put( method, methodInfo );
                    }
                }
            }
            // The maps change only when at least one method qualifies; otherwise false is returned
            // and the type will be scanned again on the next create.
            if ( !map.isEmpty() )
            {
                // Both maps are written inside this synchronized method, so two threads scanning
                // the same type cannot interleave their updates.
                proxyClassMethodMap.put( proxyClass, Collections.unmodifiableList( new ArrayList<>( map.keySet() ) ) );
                methodInfoMap.putAll( map );
                return true;
            }
        }
        return false;
    }
}
