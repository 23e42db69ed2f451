package oracle.eclipse.tools.rest.runtime.client;

/**
 * A factory used to create a clientContext from the specified connectionPath
 */
public interface ClientContextFactory {

    /**
     * Create a client context.
     * @return a new client context
     * @throws IllegalArgumentException
     *             if the connection path is invalid 
     */
    public ClientContext create() throws IllegalArgumentException;

    /**
     * Create a client context.
     *
     * @param connectionPath
     *             the connection path for the client context
     * @return a new client context
     */
    public ClientContext create(final String connectionPath);
}
