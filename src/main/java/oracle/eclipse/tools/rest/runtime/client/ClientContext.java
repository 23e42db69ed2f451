/*
 * Defines the contract for running REST calls. A context is derived through the monitor or
 * interceptor methods, and object type factories are registered on it. send turns a RequestObject
 * plus InputObject values into a ResponseObject, and toObjects converts that response according to
 * RepresentationObject descriptions. As an AutoCloseable whose close may throw ClientException, it
 * fits a try-with-resources block and must be closed when finished. The nested Monitor receives
 * begin and end notices for the SEND and TO_OBJECTS tasks and reports cancellation, while the two
 * interceptors let callers rewrite the outgoing request, inputs and payload or the received
 * response.
 */
package oracle.eclipse.tools.rest.runtime.client;

import java.util.List;
import java.util.Map;

import oracle.eclipse.tools.rest.runtime.datatype.ObjectType;
import oracle.eclipse.tools.rest.runtime.datatype.ObjectTypeFactory;
import oracle.eclipse.tools.rest.runtime.restapi.RequestException;

/**
 * The context for all the restful client invocation.
 *
 */
public interface ClientContext extends AutoCloseable {

    /**
     * When a client context has finished, it requires to be closed.
     */
    @Override
    public void close() throws ClientException;

    /**
     * Create a new context with the specified monitor
     *
     * @param monitor
     * @return a new context linked with the specified monitor
     * @pre monitor instanceof Monitor
     */
    public ClientContext monitor(final Monitor monitor);

    /**
     * Create a new context with the specified request interceptor
     *
     * @param interceptor
     * @return the request interceptor to be applied before the request will be sent.
     */
    public ClientContext interceptor(final RequestInterceptor interceptor);

    /**
     * Create a new context with the specified response interceptor
     *
     * @param interceptor
     * @return the response interceptor to be applied on the received response.
     */
    public ClientContext interceptor(final ResponseInterceptor interceptor);

    /**
     * @return the map of properties used for the initialization
     */
    public Map<String, Object> getInitializationProperties();

    /**
     * @return the connection path being used
     */
    public String getConnectionPath();

    /**
     * Register an {@link ObjectTypeFactory} that can be used to translate a type.
     * A factory does map an output data type to a resource entity.
     * @param dataTypeFactory
     */
    public void registerObjectFactory(ObjectTypeFactory dataTypeFactory);

    /**
     * @return the list of ObjectTypeFactory that were registered
     */
    public List<ObjectTypeFactory> objectTypeFactories();

    /**
     * Create an object type from its corresponding 
     * {@link #registerObjectFactory(ObjectTypeFactory) factory}
     * @param restClass
     * @return an instance of the proxy class for the specified REST class
     * @pre restClass != null && !restClass.isInterface()
     */
    public <T extends ObjectType> T createObjectType(final Class<T> restClass);

    /**
     * Visit all the specified object to send the corresponding request.
     *
     *@param requestObject
     *            the object model of the REST request
     * @param inputs
     *            the object contextual information for this visitor
     * listed in the request object
     * @return the response object
     * @throws RequestException 
     * @pre request != null
     */
    public ResponseObject send(final RequestObject requestObject, final InputObject... inputs)
            throws RequestException;

    /**
     * Translate the specified response corresponding to the specified expected output
     *
     * @param response
     *            the data received from the server
     * @param outputs
     *            the list of output types from which to get the outputs, the response will be extracted
     * using the contextual input
     * @return the list of element retrieved from the output types
     * @throws RequestException
     */
    public List<?> toObjects(final ResponseObject response, final Iterable<RepresentationObject> outputs)
            throws RequestException;

    /**
     * Set true to serialize null values to the server.
     */
    void setSerializeNullValues(final boolean serializeNullValues);

    /**
     * @return <code>true</code> if the context is configured to serialize null values
     * towards the server.
     */
    boolean isSerializeNullValues();

    /**
     * A monitor is used to attach listener during the invocation of a REST request.
     */
    @FunctionalInterface
    public static interface Monitor {

        /**
         * The constant used for the "send" task log
         */
        public static final String SEND = "send"; //$NON-NLS-1$

        /**
         * The constant used for the "toObjects" task log
         */
        public static final String TO_OBJECTS = "toObjects"; //$NON-NLS-1$

        /**
         * Begin a task
         * @param name
         *            the non <code>null</code> name of the task
         * @param context
         *            possible context for the task 
         */
        public default void beginTask(final String name, final Object context) {
            // Builds a single message so that log receives exactly one call per task start; when a
            // context is given, the detail goes on a second line after the platform line
            // separator.
            final String message;
            if (context != null) {
                // For name "send" and context "x" this yields "Begin Task:send", a line separator,
                // then "detail:x"; the context is rendered through its toString by %s.
                message = String.format("Begin Task:%s%ndetail:%s", name, context); //$NON-NLS-1$
            } else {
                // Without a context only the task name is logged, with no trailing line separator.
                message = String.format("Begin Task:%s", name); //$NON-NLS-1$
            }
            log(message);
        }

        /**
         * End a task
         * @param name
         *            the non <code>null</code> name of the task
         * @param context
         *            possible context for the task 
         */
        public default void endTask(final String name, final Object context) {
            // Mirrors beginTask except that every variant ends with a line separator, so each
            // task's logged output is closed by a line break.
            final String message;
            if (context != null) {
                // For name "toObjects" and context "y" this yields "End Task:toObjects", a
                // separator, "detail:y" and a final separator.
                message = String.format("End Task:%s%ndetail:%s%n", name, context); //$NON-NLS-1$
            } else {
                message = String.format("End Task:%s%n", name); //$NON-NLS-1$
            }
            // The text goes to the abstract log method, which is the one method a lambda for this
            // functional interface has to supply.
            log(message);
        }

        /**
         * Log a message
         * @param message 
         *            the non <code>null</code> message to log
         */
        public void log(final String message);

        /**
         * The monitor can be closed
         */
        public default void closed() {
            // do nothing
        }

        /**
         * @return true if this context has been asked to be canceled
         */
        public default boolean isCanceled() {
            // The default reports no cancellation, so a monitor must override this to signal that
            // work should stop.
            return false;
        }
    }

    /**
     * A request interceptor can be added to a client context to add
     * some processing on the request being sent.
     */
    @FunctionalInterface
    public static interface RequestInterceptor {

        /**
         * @return the request object being used
         */
        public default RequestObject handleRequestObject(final RequestObject requestObject) {
            // Because the interface is functional, a lambda supplies only handlePayload and
            // inherits this method and handleInputObjects, both returning null.
            return null; // do nothing to use the original object
        }

        /**
         * @return the possible handled input objects
         */
        public default InputObject[] handleInputObjects(final List<InputObject> inputObjects) {
            // The inputs arrive as a List, but a replacement is returned as an InputObject array,
            // matching the varargs form of send.
            return null; // do nothing to use the original objects
        }

        /**
         * Handle the specified payload.
         * @param requestObject
         *             the request object being used
         * @param inputObjects
         *              the input objects being sent
         * @param payloadType
         *              the type of the payload being sent to the server
         * @param payload
         *              the payload being sent to the server
         * @return the possible handled payload
         */
        public Object handlePayload(final RequestObject requestObject, final List<InputObject> inputObjects,
                final Class<?> payloadType, final Object payload) throws InterruptedException;
    }

    /**
     * A response interceptor can be added to a client context to add
     * some processing on the response received from the REST server.
     */
    @FunctionalInterface
    public static interface ResponseInterceptor {

        /**
         * Handle the reponse object.
         * @param response
         *             the response object being used
         * @param headers
         *              the list of headers being updated with the headers 
         *              that are sent  to the REST server 
         * @return the possible handled response
         */
        public ResponseObject handleResponseObject(final ResponseObject response, final List<String[]> headers);

    }
}
