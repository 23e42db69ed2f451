package oracle.eclipse.tools.rest.runtime.restapi;

/**
 * Thrown when a request cannot be sent or its response cannot be converted.
 */
public class RequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
